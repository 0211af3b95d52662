package unnamed;

import com.renlalio.comm.data.Connection;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.Timer;

/**
 * A device reached through a broadcast address: one request may bring answers from several
 * CPUs. Subclasses register their addresses when they load; create makes one device per address.
 */
public abstract class SocketDeviceBase<P extends Message.MessagePayload, R>
   extends DeviceBase<P, R>
{
   private static final List<Registration> registrations = new ArrayList<>();

   private final Connection parent;
   private final InetSocketAddress address;

   protected SocketDeviceBase(Connection parent, InetSocketAddress address) {
      this.parent = parent;
      this.address = address;
   }

   /**
    * Registers the addresses of a device class and the factory that makes one device on a new
    * connection for an address.
    */
   protected static synchronized void register(
      List<InetSocketAddress> addresses,
      BiFunction<Connection, InetSocketAddress, ? extends SocketDeviceBase<?, ?>> factory)
   {
      registrations.add(new Registration(addresses, factory));
   }

   /**
    * Makes one device of the class for each address the class registered. Each device gets its
    * own connection; the timer closes the devices when it fires.
    */
   public static <D extends SocketDeviceBase<?, ?>> List<D> create(Class<D> deviceClass, Timer timer) {
      List<D> devices = new ArrayList<>();
      try {
         Class.forName(deviceClass.getName(), true, deviceClass.getClassLoader());
         List<Registration> all;
         synchronized (SocketDeviceBase.class) {
            all = new ArrayList<>(registrations);
         }
         for (Registration registration : all) {
            for (InetSocketAddress address : registration.addresses) {
               SocketDeviceBase<?, ?> device = registration.factory.apply(new Connection(Defaults.getDiscoveryTimeout()), address);
               if (deviceClass.isInstance(device)) {
                  device.attachTimer(timer, false);
                  devices.add(deviceClass.cast(device));
               } else {
                  device.close();
               }
            }
         }
      } catch (Exception e) {
         AppLog.logException(e);
      }
      return devices;
   }

   @Override
   public String getName() {
      return parent.getLocalAddress();
   }

   /**
    * Sends the message to the address and returns the first answer to it, or null.
    */
   @Override
   public Message send(Message message) {
      try {
         parent.send(message.getData(), message.getLength(), address);
         Message reply;
         while ((reply = receive()) != null) {
            if (message.matchesReply(reply)) {
               return reply;
            }
         }
      } catch (Exception e) {
         AppLog.logException(e);
      }
      return null;
   }

   /**
    * Returns the next message that comes in time, or null.
    */
   @Override
   public Message receive() {
      try {
         byte[] data;
         while ((data = parent.receive(Defaults.getUdpBufferSize())) != null) {
            Message message = Message.parse(data);
            if (message != null) {
               return message;
            }
         }
      } catch (Exception e) {
         AppLog.logException(e);
      }
      return null;
   }

   @Override
   public void close() {
      parent.close();
      super.close();
   }

   @Override
   public boolean isClosed() {
      // True when closed, as for the other devices.
      return parent.isClosed();
   }

   /**
    * Sends the request once and hands every answer of the reply type to the handler, one
    * reply per CPU, until no more come.
    */
   @Override
   <Kind extends Message.MessageType> void dispatch(Kind message, ReplyHandler replyHandler) {
      Message request = (Message) message;
      Message response = send(request);
      while (response != null) {
         if (getReplyType().isInstance(response) && request.matchesReply(response)) {
            replyHandler.handleReply(this, new Reply(0, convert(getReplyType().cast(response))));
         }
         response = receive();
      }
      close();
   }

   private static class Registration {
      final List<InetSocketAddress> addresses;
      final BiFunction<Connection, InetSocketAddress, ? extends SocketDeviceBase<?, ?>> factory;

      Registration(List<InetSocketAddress> addresses, BiFunction<Connection, InetSocketAddress, ? extends SocketDeviceBase<?, ?>> factory) {
         this.addresses = addresses;
         this.factory = factory;
      }
   }
}
