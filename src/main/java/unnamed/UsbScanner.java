/*
 * Lists USB channels through the context and reports one ProjectLink per channel. Plain channels
 * are queried with a short-lived UsbDevice; flagged channels only get a status code. Each link
 * goes to the handler as its own Reply, then an empty Reply marks the end and the scanner closes
 * itself.
 */
package unnamed;

import com.renlalio.comm.data.ProjectLink;

import javax.swing.Timer;

public class UsbScanner
   extends UsbDevice
{
   private Timer timer;

   public UsbScanner(int deviceIndex, int endpoint, int timeoutSeconds, Timer timer) {
      super(deviceIndex, endpoint, timeoutSeconds, timer, false);
      this.timer = timer;
   }

   public int[] getChannels() {
      int[] channels = new int[0];
      UsbContext usbContext = getUsbContext();
      if (usbContext == null) return channels;
      int[] channelBuffer = new int[128];
      // A count of 0 or less gives an empty array; otherwise the first count entries of the
      // 128-slot buffer are kept.
      int channelCount = usbContext.listDevices(channelBuffer);
      if (channelCount > 0) {
         channels = new int[channelCount];
         System.arraycopy(channelBuffer, 0, channels, 0, channels.length);
      }
      return channels;
   }

   @Override
   <Kind extends Message.MessageType> void dispatch(Kind message, ReplyHandler replyHandler) {
      int[] channels = getChannels();
      if (channels.length == 0) {
         replyHandler.handleReply(this, new Reply(0));
         return;
      }
      // isOpen stops the loop early once the scanner is closed, for example by its timer.
      for (int i = 0; isOpen() && i < channels.length; i++) {
         // Bits 0-7 hold the interface index, bit 8 the throughput flag, bits 16-31 a service id.
         // Example: 0x00010105 gives index 5, rating 1 and status 4 with no query; 0x00000003
         // gives index 3 and a real query.
         int interfaceIndex = channels[i] & 0xFF;
         int throughputRating = (channels[i] & 0x100) != 0 ? 1 : 0;
         int serviceId = channels[i] & 0xFFFF0000;
         ProjectLink projectLink;
         if (throughputRating != 0 || serviceId != 0) {
            projectLink = new ProjectLink(0);
            projectLink.setStatus(throughputRating != 0 ? 4 : 5);
         } else {
            ProjectLink[] foundLink = new ProjectLink[1];
            // Its executor is non-persistent, so handleRequest closes this device after its one
            // reply.
            UsbDevice usbDevice =
               new UsbDevice(interfaceIndex, defaultEndpoint, defaultTimeout, this.timer, false);
            // dispatch runs handleRequest on this thread, so the handler has filled foundLink
            // before it is read below.
            usbDevice.dispatch(
               message, (source, reply) -> {
                  foundLink[0] = (ProjectLink) reply.getPayload();
               }
            );
            projectLink = foundLink[0];
            // no reply was received from the device
            if (projectLink == null) {
               projectLink = new ProjectLink(0);
               projectLink.setStatus(6);
            }
         }
         projectLink.setUsbId(interfaceIndex);
         projectLink.setBandwidth(throughputRating);
         replyHandler.handleReply(this, new Reply(0, projectLink));
      }
      replyHandler.handleReply(this, new Reply(0));
      this.close();
   }
}
