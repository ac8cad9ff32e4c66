package beldetia.marvin.calculations;

/**
 * Display of the stereoisomers: a window of structures, laid out anew as each
 * configuration needs its own layout.
 */
public class StereoisomerPluginDisplay extends MultipleMoleculeDisplay {

    /**
     * Returns true for every result, whatever its dimension.
     */
    protected boolean isCleanNeeded() {
        return true;
    }
}
