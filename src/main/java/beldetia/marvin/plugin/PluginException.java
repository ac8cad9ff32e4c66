package beldetia.marvin.plugin;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exceptions caused by plugin invocations will be embedded in this
 * <code>Exception</code> thrown by the plugin.
 */
public class PluginException extends Exception {

	/** The exception that caused this exception. */
    private Exception cause = null;
	/** Error level of the exception. */
    private int errorLevel = 0;

	/**
	 * Constructs a default instance of the exception.
	 */
    public PluginException() {
        // With no embedded exception, cause points to this instance, so getException() returns
        // this exception itself.
        cause = this;
    }

	/**
	 * Constructs a PluginException with a message.
	 *
	 * @param what a message describing the occurred error
	 */
    public PluginException(String what) {
		super(what);
        cause = this;
    }

	/**
	 * Constructs a PluginException with the message of an
	 * <code>Exception</code> that caused it.
	 *
     * @param cause the embedded Exception
	 */
    public PluginException(Exception cause) {
		// A null cause throws NullPointerException here.
		super(cause.getMessage());
        // This is this class's own field. The constructors never set Throwable's cause, so
        // getCause() stays null.
        this.cause = cause;
    }

	/**
	 * Constructs a PluginException with a message and an
	 * <code>Exception</code> that caused it.
	 *
	 * @param what a message describing the occurred error
     * @param cause the embedded Exception
	 */
    public PluginException(String what, Exception cause) {
		super(what);
        this.cause = cause;
    }

	/**
	 * Constructs a PluginException with a message and an error level.
	 *
	 * @param what a message describing the occurred error
	 * @param level error level
	 */
    public PluginException(String what, int level) {
		this(what);
        errorLevel = level;
    }

	/**
	 * Constructs a PluginException with the message and an error level
     * of an <code>Exception</code> that caused it.
	 *
     * @param cause the embedded Exception
	 * @param level error level
	 */
    public PluginException(Exception cause, int level) {
		this(cause);
        errorLevel = level;
    }

	/**
	 * Returns the embedded <code>Exception</code>.
	 * @return the embedded <code>Exception</code>
	 */
    public Exception getException() {
        return cause;
    }

	/**
	 * Returns the <code>PluginException</code> level.
	 */
    public int getErrorLevel() {
        return errorLevel;
    }

	/**
	 * Prints this <code>PluginException</code> and its backtrace to the
	 * specified print stream.
	 *
	 * @param s <code>PrintStream</code> to use for output
	 */
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        // "Caused by" is printed only when a separate exception is embedded, which keeps the trace
        // from printing itself twice.
        if (cause != this) {
            s.println("Caused by:");
            cause.printStackTrace(s);
        }
    }

	/**
	 * Prints this <code>PluginException</code> and its backtrace to the
	 * specified print writer.
	 *
	 * @param s <code>PrintWriter</code> to use for output
	 */
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (cause != this) {
            s.println("Caused by:");
            cause.printStackTrace(s);
        }
    }
}
