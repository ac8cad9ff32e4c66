/*
 * Replacement for the maker's licensing library (not the original): the exception thrown
 * when a licence does not allow an operation.
 */
package beldetia.license;

public class LicenseException extends RuntimeException {
}
