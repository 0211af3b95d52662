/*
 * Socket-based device whose DeviceRecord replies become ProjectLinks with port type 1, the
 * record's own profile index and the device name as access notes.
 */
package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class NetworkDevice
   extends SocketDeviceBase<DeviceRecord, ProjectLink>
{

   static {
      // range(1, 2) yields only index 1, so exactly one default host and port is registered, with
      // a factory that builds a NetworkDevice for each address.
      List<InetSocketAddress> addresses =
         IntStream.range(1, 2)
            .mapToObj(index -> new InetSocketAddress(Defaults.getHost(index), Defaults.getPort(index)))
            .collect(Collectors.toList());

      register(addresses, (parent, address) -> new NetworkDevice(parent, address));
   }

   private NetworkDevice(com.renlalio.comm.data.Connection parent, InetSocketAddress address) {
      super(parent, address);
   }

   @Override
   protected ProjectLink convert(DeviceRecord source) {
      return buildLink(source, 1, DeviceRecord::getProfileIndex, getName());
   }

   @Override
   protected Class<DeviceRecord> getReplyType() {
      return DeviceRecord.class;
   }
}
