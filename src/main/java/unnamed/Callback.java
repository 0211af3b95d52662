package unnamed;

/**
 * The callback a transfer request carries (FtpRequestData.getCallback); the transfer tasks report
 * through it as a StatusHandler.
 */
public interface Callback
{
}
