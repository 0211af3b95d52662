/*
 * Talks to one host over a single UDP socket. send writes a datagram and waits for a matching
 * reply, resending on timeout; receive and receivePacket read a single datagram. The constructor
 * resolves the host and opens the socket before attachTimer can start an executor. close releases
 * the socket, then the executor.
 */
package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

import javax.swing.Timer;

public class UdpDevice
   extends DeviceBase<DeviceRecord, ProjectLink>
{

   /**
    * The default UDP port; it seeds the port field below.
    */
   private static int defaultPort = Defaults.getUdpPort();

   private String host = Defaults.getUdpHost();
   private int port = defaultPort;
   private InetAddress address = null;
   private String localAddress = null;
   private int localPort = 0;
   private final int timeoutMs;
   private int currentTimeoutMs;
   private int bufferSize = Defaults.getUdpBufferSize();
   private DatagramSocket socket;

   private int retryCount = 1;

   public UdpDevice(int retryCount, String host, int port, int timeoutSeconds) {
      this.host = host;
      this.port = port;
      // Seconds become milliseconds here, so 5 gives a 5000 ms wait for each receive.
      this.timeoutMs = timeoutSeconds * 1000;
      this.currentTimeoutMs = this.timeoutMs;
      this.retryCount = retryCount;
      resolveAddress();
      openSocket();
   }

   public UdpDevice(
      int retryCount,
      String host,
      int port,
      int timeoutSeconds,
      Timer timer,
      boolean persist)
   {
      this(retryCount, host, port, timeoutSeconds);
      attachTimer(timer, persist);
   }

   @Override
   public String getName() {
      return this.localAddress;
   }

   @Override
   public synchronized Message send(Message message) {
      try {
         byte[] buffer = message.getData();
         int length = message.getLength();
         byte[] receiveData = new byte[this.bufferSize];
         DatagramPacket sendPacket = new DatagramPacket(buffer, length, this.address, this.port);
         DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
         socket.send(sendPacket);
         // retryCount sets the number of timeout windows: with 3, attempts runs 2, 1, 0, giving
         // one send, two resends and three waits before null; with 0 the request is sent but no
         // reply is awaited. Non-matching datagrams are skipped without using an attempt.
         int attempts = retryCount - 1;
         while (attempts >= 0) {
            try {
               socket.receive(receivePacket);
               int receiveLength = receivePacket.getLength();
               byte[] response = new byte[receiveLength];
               System.arraycopy(receivePacket.getData(), 0, response, 0, receiveLength);
               Message reply = Message.parse(response);
               if (message.matchesReply(reply)) {
                  return reply;
               }
            } catch (SocketTimeoutException timeoutException) {
               // try again...
               if (attempts > 0) {
                  socket.send(sendPacket);
               }
               attempts--;
            }
         }
      } catch (NoRouteToHostException hostException) {
         // do nothing - the host does not currently exist
      } catch (Exception exception) {
         logError(exception);
      }
      return null;
   }

   @Override
   public Message receive() {
      byte[] data = null;
      // Copies only the received bytes, so parse never sees the unused tail of the buffer; a
      // timeout gives null.
      DatagramPacket packet = receivePacket();
      if (packet != null) {
         int packetLength = packet.getLength();
         data = new byte[packetLength];
         System.arraycopy(packet.getData(), 0, data, 0, packetLength);
      }
      if (data != null) {
         return Message.parse(data);
      }
      return null;
   }

   public synchronized DatagramPacket receivePacket() {
      byte[] receiveData = new byte[this.bufferSize];
      DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
      try {
         this.socket.receive(receivePacket);
         return receivePacket;
      } catch (SocketTimeoutException e) {
         // do nothing
      } catch (Exception e) {
         logError(e);
      }
      return null;
   }

   @Override
   public void close() {
      try {
         DatagramSocket socketReference = this.socket;
         // The field is cleared before closing so isClosed and a second close see it gone; that
         // second close returns here without reaching super.close.
         if (socketReference == null) return;
         this.socket = null;
         socketReference.close();
      } catch (Exception ex) {
         AppLog.logException(ex);
      }
      super.close();
   }

   @Override
   public boolean isClosed() {
      return socket == null || socket.isClosed();
   }

   @Override
   <Kind extends Message.MessageType> void dispatch(Kind message, ReplyHandler replyHandler) {
      handleRequest(message, replyHandler);
   }

   @Override
   protected ProjectLink convert(DeviceRecord source) {
      return buildLink(source, 1, DeviceRecord::getProfileIndex, getName());
   }

   @Override
   protected Class<DeviceRecord> getReplyType() {
      return DeviceRecord.class;
   }

   @Override
   public String toString() {
      return getName();
   }

   private void resolveAddress() {
      if (this.address == null) {
         try {
            this.address = InetAddress.getByName(this.host);
         } catch (Exception e) {
            AppLog.logException(e);
         }
      }
   }

   private void openSocket() {
      if (this.socket == null) {
         try {
            // If opening fails the socket stays null and isClosed reports true; the timeout set
            // next applies to every receive in send and receivePacket.
            this.socket = new DatagramSocket();

            // set up a receive timeout
            this.socket.setSoTimeout(this.timeoutMs);

            InetAddress address = this.socket.getLocalAddress();
            // This string is what getName and toString return, and so becomes the access notes and
            // the worker thread names.
            this.localAddress = address == null ? null : address.getHostAddress();
            this.localPort = this.socket.getLocalPort();
         } catch (Exception e) {
            AppLog.logException(e);
         }
      }
   }

   private void logError(Exception exception) {
      String message = exception != null ? exception.getMessage() : null;
      DatagramSocket reference = this.socket;
      if (reference != null && !reference.isClosed()) {
         // Errors raised once the socket is closed, or that report a closed socket, are dropped; a
         // receive blocked when another thread calls close ends that way.
         if (message != null && message.toLowerCase().contains("socket closed")) return;
         AppLog.logException(exception);
      }
   }

}
