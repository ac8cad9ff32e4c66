package beldetia.marvin.util;

/**
 * A monitor that long-running operations, such as plugin calculations and
 * document source seeks, may report their progress to.
 */
public interface MProgressMonitor
{
}
