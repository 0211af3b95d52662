/*
 * Exchanges messages with one USB device through the shared UsbContext, addressed by a device
 * index and an endpoint. The index also holds the open state: validateHandle sets it to -1 when
 * the context is missing or opening fails, and close does the same. Each send is a single
 * synchronous transfer; receive is unsupported.
 */
package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.util.Arrays;

import javax.swing.Timer;

public class UsbDevice extends DeviceBase<DeviceRecord, ProjectLink> {

   public static final int defaultReadTimeout = Defaults.getUsbReadTimeout();
   public static final int defaultWriteTimeout = Defaults.getUsbWriteTimeout();
   public static final int defaultInterface = Defaults.getUsbInterface();
   public static final int defaultEndpoint = Defaults.getUsbEndpoint();
   public static final int defaultPacketSize = Defaults.getUsbPacketSize();
   public static final int defaultTimeout = Defaults.getUsbTimeout();

   /**
    * -1 means closed; index 0 counts as open but is never opened or closed through the context.
    */
   private int deviceIndex = -1;
   private int endpoint = defaultEndpoint;
   private int timeoutSeconds = defaultTimeout; // seconds
   private UsbContext usbContext = null;
   private int currentTimeoutSeconds = timeoutSeconds;

   public UsbDevice(int deviceIndex, int endpoint, int timeoutSeconds) {
      this.usbContext = UsbContext.getInstance();
      this.deviceIndex = deviceIndex;
      this.endpoint = endpoint;
      this.timeoutSeconds = timeoutSeconds;
      this.currentTimeoutSeconds = timeoutSeconds;
      // Runs after endpoint is assigned, so the timeouts go to this device's endpoint.
      setTimeout(timeoutSeconds);
      validateHandle();
   }

   public UsbDevice(int deviceIndex, int endpoint, int timeoutSeconds, Timer timer, boolean keepAlive) {
      this(deviceIndex, endpoint, timeoutSeconds);
      attachTimer(timer, keepAlive);
   }

   public synchronized int getDeviceIndex() {
      return this.deviceIndex;
   }

   public int getEndpoint() {
      return this.endpoint;
   }

   public UsbContext getUsbContext() {
      return usbContext;
   }

   public void setEndpoint(int endpoint) {
      this.endpoint = endpoint;
   }

   @Override
   public synchronized Message send(Message message) {
      if (usbContext != null && this.deviceIndex >= 0) {
         int packetLength = message.getLength();
         // The same 1460-byte buffer carries the request into transfer and the reply back: a
         // positive result is the reply length, so only the first result bytes are parsed; zero or
         // less gives null.
         byte[] messageData = new byte[1460];
         System.arraycopy(message.getData(), 0, messageData, 0, packetLength);
         int result = usbContext.transfer(this.deviceIndex, this.endpoint, packetLength, messageData);
         if (result > 0) {
            return Message.parse(Arrays.copyOf(messageData, result));
         }
      }
      return null;
   }

   @Override
   public Message receive() {
      throw new UnsupportedOperationException();
   }

   protected synchronized void validateHandle() {
      // Only positive indexes are opened; no context or a negative return from openDevice marks
      // the device closed.
      if (usbContext == null || (deviceIndex > 0 && usbContext.openDevice(deviceIndex) < 0)) {
         this.deviceIndex = -1;
      }
   }

   @Override
   public synchronized void close() {
      int reference = this.deviceIndex;
      // Returns once already closed, so closeDevice runs at most once for an index.
      if (reference < 0) return;
      this.deviceIndex = -1;
      if (this.usbContext != null) {
         if (reference > 0) {
            this.usbContext.closeDevice(reference);
         }
         this.usbContext = null;
      }
      super.close();
   }

   @Override
   public synchronized boolean isClosed() {
      return this.deviceIndex < 0;
   }

   public void setTimeout(int timeoutSeconds) {
      this.currentTimeoutSeconds = timeoutSeconds;
      if (usbContext != null) {
         // The same value, in milliseconds, is given for both context timeouts: 5 seconds gives
         // 5000 for each.
         usbContext.setTimeouts(this.endpoint, timeoutSeconds * 1000, timeoutSeconds * 1000);
      }
   }

   @Override
   <Kind extends Message.MessageType> void dispatch(Kind message, ReplyHandler replyHandler) {
      handleRequest(message, replyHandler);
   }

   @Override
   protected ProjectLink convert(DeviceRecord source) {
      // Port type 0, profile index always 1 and no access notes. The USB id then replaces the 0
      // set by buildLink.
      ProjectLink payload = buildLink(source, 0, record -> 1, null);
      payload.setUsbId(deviceIndex);
      return payload;
   }

   @Override
   protected Class<DeviceRecord> getReplyType() {
      return DeviceRecord.class;
   }

   @Override
   public String toString() {
      // After close this gives usb-1.
      return "usb" + getDeviceIndex();
   }
}
