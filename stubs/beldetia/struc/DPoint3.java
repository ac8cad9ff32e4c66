/*
 * Replacement over CDK for the maker's chemistry core (not the original): a point in space.
 */
package beldetia.struc;

import java.io.Serializable;

public class DPoint3 implements Serializable {
    public double x;
    public double y;
    public double z;

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
