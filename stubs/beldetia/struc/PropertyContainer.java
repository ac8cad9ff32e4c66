/*
 * Replacement over CDK for the maker's chemistry core (not the original): the string
 * properties of a molecule, in insertion order.
 */
package beldetia.struc;

import java.util.LinkedHashMap;

public class PropertyContainer extends LinkedHashMap {

    public String[] getKeys() {
        return (String[]) keySet().toArray(new String[size()]);
    }
}
