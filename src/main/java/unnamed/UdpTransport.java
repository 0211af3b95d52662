/*
 * Sends request datagrams to one host and port and waits for a reply that matches the request,
 * sending again after each receive timeout. The constructor resolves the address and opens a
 * socket whose receive timeout is the given seconds. exchange and receivePacket are synchronized,
 * so only one thread at a time waits on the socket. close clears the socket field before closing
 * it, so isClosed and logError treat the transport as closed from then on.
 */
package unnamed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

import javax.swing.Timer;

import com.renlalio.comm.data.Cpu;

/**
 *  Standard UDP delivery service.
 */
public class UdpTransport extends Transport<CpuQuery, Cpu>
{

	private static int	defaultPort = Config.getDefaultPort();

	private String		host        = Config.getDefaultHost();
	private int			port        = defaultPort;
	private InetAddress	address     = null;
	private String		localHost   = null;
	private int			localPort   = 0;

	/**
	 * Seconds times 1000, applied as the socket's receive timeout: 5 seconds gives 5000.
	 */
	private final int timeoutMillis;

    private int timeout;

	private int				bufferSize	= Config.getBufferSize();
	private DatagramSocket	socket;
	private int				retryCount	= 1;

    public UdpTransport(int retryCount, String host, int port, int timeoutSeconds)
    {
        this.host = host;
        this.port = port;
        timeoutMillis = timeout = timeoutSeconds * 1000;
        this.retryCount = retryCount;
        // The address is resolved before the socket opens; either failure is logged and the
        // transport is still built.
        resolveAddress();
        openSocket();
    }

    public UdpTransport(int retryCount, String host, int port, int timeoutSeconds, Timer timer, boolean isTimerForRetry)
    {
        this(retryCount, host, port, timeoutSeconds);
        attachTimer(timer, isTimerForRetry);
	}

	@Override
	public String getLocalHost()
	{
		return localHost;
	}

	@Override
	public synchronized Message exchange(Message message)
	{
		try
		{
			byte[] data = message.toBytes();
			// Only the first length bytes of data are sent.
			int length = message.getLength();
            byte[] bufIn = new byte[bufferSize];
			DatagramPacket packetOut = new DatagramPacket(data, length, address, port);
			DatagramPacket packetIn = new DatagramPacket(bufIn, bufIn.length);
			socket.send(packetOut);
            // retryCount is the total number of waits: with 3, timeoutCount runs 2, 1, 0, giving
            // one first send plus two resends. A reply that does not match is dropped without
            // using up a try.
            int timeoutCount = retryCount - 1;
            while(timeoutCount >= 0)
            {
                try
                {
                    socket.receive(packetIn);
                    int readLength = packetIn.getLength();
                    byte[] dataIn = new byte[readLength];
                    System.arraycopy(packetIn.getData(), 0, dataIn, 0, readLength);
                    Message responseMessage = Message.fromBytes(dataIn);
                    if(message.matchesReply(responseMessage))
                        return responseMessage;
                } catch(SocketTimeoutException e)
                {
                    if(timeoutCount > 0)
                        socket.send(packetOut); // try again
                    --timeoutCount;
                }
			}
		} catch(NoRouteToHostException e)
		{
			;
		} catch(Exception e)
		{
			logError(e);
		}
		return null;
	}

	@Override
	public Message receive()
	{
		byte[] buf = null;
		DatagramPacket packet = receivePacket();
		if(packet != null)
		{
			int length = packet.getLength();
			buf = new byte[length];
			// Copies only the received bytes, not the whole buffer.
			System.arraycopy(packet.getData(), 0, buf, 0, length);
		}
        if(buf != null)
            return Message.fromBytes(buf);
        else
            return null;
	}

	/**
	 * Returns null on a receive timeout without logging, and on other failures after logError.
	 */
	public synchronized DatagramPacket receivePacket()
	{
		byte[] buf = new byte[bufferSize];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try
		{
			socket.receive(packet);
			return packet;
		} catch(SocketTimeoutException e)
		{
		} catch(Exception e)
		{
			logError(e);
		}
		return null;
	}

	@Override
	public void close()
	{
		try
		{
			// Taking the socket and clearing the field first makes a second close return early.
			DatagramSocket theSocket = socket;
			if(theSocket == null)
				return;
			socket = null;
			theSocket.close();
		} catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		super.close();
	}

	@Override
	public boolean isClosed()
	{
		return socket == null || socket.isClosed();
	}

	@Override
	<Q extends Message.MessageKind> void dispatch(Q kind, ReplyHandler handler)
	{
		deliver(kind, handler);
	}

	@Override
	protected Cpu toRecord(CpuQuery query)
	{
		// Builds a Cpu record from the query's reply data, tagged with this transport's local
		// address.
		return createRecord(query, 1, reply -> reply.getData(), getLocalHost());
	}

	@Override
	protected Class<CpuQuery> getRecordClass()
	{
		return CpuQuery.class;
	}

	@Override
	public String toString()
	{
		return getLocalHost();
	}

	private void resolveAddress()
	{
		// Resolves only once; a failure leaves address null.
		if(address == null)
		{
			try
			{
				address = InetAddress.getByName(host);
			} catch(Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}

	private void openSocket()
	{
		if(socket == null)
		{
			try
			{
				socket = new DatagramSocket();
				socket.setSoTimeout(timeoutMillis);
				InetAddress localAddress = socket.getLocalAddress();
				localHost = localAddress == null ? null : localAddress.getHostAddress();
				localPort = socket.getLocalPort();
			} catch(Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Skips logging once the socket is closed or when the message mentions a closed socket, so a
	 * receive cut short by close is not logged.
	 */
	private void logError(Exception e)
	{
		String msg = e != null ? e.getMessage() : null;
		if((socket != null && !socket.isClosed()) && (msg == null || !msg.toLowerCase().contains("socket closed")))
			ErrorLogger.log(e);
	}
}
