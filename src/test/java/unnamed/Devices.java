package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.net.DatagramSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import plc.StandInPlc;

/**
 * Starts stand-in PLCs for the device tests. All tests in the run share one discovery port,
 * set before the discovery device class loads.
 */
final class Devices
{
    static final int DISCOVERY_PORT = freePort();

    static
    {
        System.setProperty("discovery.port.1", String.valueOf(DISCOVERY_PORT));
        System.setProperty("discovery.timeoutMs", "700");
    }

    private Devices()
    {
    }

    static int freePort()
    {
        try (DatagramSocket s = new DatagramSocket())
        {
            return s.getLocalPort();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A stand-in on its own loopback address, answering broadcasts on the shared port. */
    static StandInPlc start(String address, String name, String mac) throws Exception
    {
        StandInPlc plc = new StandInPlc();
        plc.bindAddress = address;
        plc.name = name;
        plc.discoveryPort = DISCOVERY_PORT;
        plc.ports.get(0).ip = address;
        plc.ports.get(0).mac = mac;
        return plc.start();
    }

    /** A saved remote link to the stand-in's address and port. */
    static ProjectLink link(StandInPlc plc)
    {
        ProjectLink link = new ProjectLink();
        link.parseLine(plc.bindAddress + "," + plc.port);
        return link;
    }

    /** Sends the request through the program's dispatcher and waits for the reply. */
    static Reply send(ProjectLink link, Command.CommandType kind, Object params) throws Exception
    {
        CompletableFuture<Reply> reply = new CompletableFuture<>();
        AppContext.getDispatcher().submit(new Request(link, kind, params, (source, r) -> reply.complete(r)));
        return reply.get(20, TimeUnit.SECONDS);
    }
}
