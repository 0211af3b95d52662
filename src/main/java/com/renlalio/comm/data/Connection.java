package com.renlalio.comm.data;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A UDP socket that may send to broadcast addresses and waits a fixed time for each datagram.
 */
public class Connection
{
    private final DatagramSocket socket;

    public Connection(int timeoutMs) throws SocketException
    {
        socket = new DatagramSocket();
        socket.setBroadcast(true);
        socket.setSoTimeout(timeoutMs);
    }

    public void send(byte[] data, int length, InetSocketAddress address) throws IOException
    {
        socket.send(new DatagramPacket(data, length, address));
    }

    /**
     * Returns the next datagram, or null when none came in time or the socket is closed.
     */
    public byte[] receive(int bufferSize) throws IOException
    {
        DatagramPacket packet = new DatagramPacket(new byte[bufferSize], bufferSize);
        try
        {
            socket.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
        catch (SocketTimeoutException e)
        {
            return null;
        }
        catch (SocketException e)
        {
            if (socket.isClosed())
                return null;
            throw e;
        }
    }

    public String getLocalAddress()
    {
        return socket.getLocalAddress().getHostAddress();
    }

    public boolean isClosed()
    {
        return socket.isClosed();
    }

    public void close()
    {
        socket.close();
    }
}
