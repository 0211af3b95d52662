package unnamed;

/**
 * The parts of a system whose configuration can be read.
 */
public class Hardware
{
    public enum Unit
    {
        /** the configuration as the CPU reports it */
        cpu
    }
}
