package unnamed;

/**
 * The VPN client service on this machine does not answer: it is not installed or not running.
 */
public class ConnectionRefusedException extends RuntimeException
{
}
