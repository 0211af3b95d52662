package unnamed;

/**
 * The agent of a VPN link uses a version of the cloud platform this program cannot connect to.
 */
public class UnsupportedVersionException extends Exception
{
    /** The agent's platform version. */
    final int version;

    public UnsupportedVersionException(int version)
    {
        super("Unsupported cloud platform version " + version);
        this.version = version;
    }
}
