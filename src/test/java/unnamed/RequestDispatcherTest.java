package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.comm.data.PortKey;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.UserAccountList;
import com.renlalio.data.VersionId;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import plc.StandInPlc;

class RequestDispatcherTest
{
    StandInPlc plc;
    ProjectLink link;

    @BeforeEach
    void start() throws Exception
    {
        plc = Devices.start("127.0.0.4", "CPU-D", "00 60 7A 00 00 4D");
        plc.discoveryPort = -1;
        link = Devices.link(plc);
    }

    @AfterEach
    void stop() throws Exception
    {
        Devices.send(link, Command.CommandType.DISCONNECT, null);
        RequestDispatcher.release(link);
        plc.stop();
    }

    private Vector<?> connect() throws Exception
    {
        Reply reply = Devices.send(link, Command.CommandType.CONNECT, new Vector<>(Arrays.asList(12, 0x02050125)));
        assertEquals(0, reply.getResultCode());
        return (Vector<?>)reply.getPayload();
    }

    @Test
    void connectReturnsWhatTheConnectorReadsAndDisconnectEndsIt() throws Exception
    {
        plc.firmware = new VersionId("1.0.8.11");
        plc.firmwareMode = 2;
        Vector<?> values = connect();
        assertEquals(0x0100080B, values.get(0));
        assertEquals(0x01000000, values.get(2));
        // Index 3 carries the firmwareMode set above.
        assertEquals(2, values.get(3));
        assertArrayEquals(new int[] { 1, 1, 0 }, (int[])values.get(5));
        assertNotNull(RequestDispatcher.getPortBundle(link));

        assertEquals(0, Devices.send(link, Command.CommandType.DISCONNECT, null).getResultCode());
        RequestDispatcher.release(link);
        assertNull(RequestDispatcher.getPortBundle(link), "release closes the session");
        // Connecting again after the release must succeed with code 0.
        connect();
    }

    @Test
    void secondClientGetsTheExistingConnectionStatus() throws Exception
    {
        UdpDevice other = new UdpDevice(1, "127.0.0.4", plc.port, 2);
        try
        {
            // The other client opens its own session first, so the link's CONNECT is answered 905.
            other.send(new SessionConnectRequest(12, 0, 0));
            assertEquals(905, Devices.send(link, Command.CommandType.CONNECT, new Vector<>(Arrays.asList(12, 0))).getResultCode());
            other.send(new DisconnectRequest());
            link.setStatus(1);
            assertEquals(905, Devices.send(link, Command.CommandType.CONNECT, new Vector<>(Arrays.asList(12, 0))).getResultCode(),
                "a CPU busy at discovery is refused without asking it");
            // Put back before teardown sends its DISCONNECT through the same link.
            link.setStatus(0);
        }
        finally
        {
            other.close();
        }
    }

    @Test
    void usersOfTheCpu() throws Exception
    {
        Reply open = Devices.send(link, Command.CommandType.RETRIEVE_USERS, 11);
        assertEquals(0, open.getResultCode());
        assertFalse(UserAccountList.isProjectSecure((UserAccountList)open.getPayload()));

        // Accounts are name:password:rights, as ProjectStore splits them; rights 2 is the download
        // bit there.
        plc.accounts.add("op:secret:2");
        UserAccountList list = (UserAccountList)Devices.send(link, Command.CommandType.RETRIEVE_USERS, 11).getPayload();
        assertTrue(UserAccountList.isProjectSecure(list));
        assertTrue(list.validateUserAccount(list.getUserAccount("op"), "secret"));
    }

    @Test
    void systemIdConfigVersionResetAndDelete() throws Exception
    {
        plc.programName = "project.csv";
        connect();
        // Only the byte array at payload index 1 is checked: b[1] holds 13 and the program name's
        // 11 bytes follow from b[2].
        Reply id = Devices.send(link, Command.CommandType.GET_SYSTEM_ID_DATA,
            new Vector<>(Arrays.asList(1, new long[] { 0x5400006600000000L })));
        byte[] b = (byte[])((List<?>)id.getPayload()).get(1);
        assertEquals(13, b[1]);
        assertEquals("project.csv", new String(b, 2, 11));

        Reply version = Devices.send(link, Command.CommandType.GET_MOD_CONFIG_VERSION, new Vector<>(Arrays.asList(PortKey.getDefault())));
        assertEquals(new VersionId("1.3.0.0"), version.getPayload());

        plc.switchStop = false;
        assertEquals(1, Devices.send(link, Command.CommandType.RESET, null).getResultCode(), "RUN refuses reset");
        plc.switchStop = true;
        assertEquals(0, Devices.send(link, Command.CommandType.RESET, null).getResultCode());
        // The Request is built only so setPath lays out the path parameters; its getParams are
        // what DELETE_DATA is sent with.
        Request delete = new Request(link, Command.CommandType.DELETE_DATA, null, null);
        delete.setPath(new Vector<>(Arrays.asList(null, 23, "C:\\fw_image\\project.csv")));
        assertEquals(0, Devices.send(link, Command.CommandType.DELETE_DATA, delete.getParams()).getResultCode());
        // Deleting the project file clears the program name.
        assertEquals("", plc.programName);
    }

    @Test
    void statusPollReportsSwitchAndStateChanges() throws Exception
    {
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        PropertyChangeListener listener = e -> events.add(e.getPropertyName() + "=" + e.getNewValue());
        // The registry is one instance shared by all tests, so the listener is removed in finally
        // to keep its events out of later tests.
        ConnectionRegistry.getInstance().register(link);
        ConnectionRegistry.getInstance().addListener(listener);
        try
        {
            connect();
            // Each poll waits up to five seconds and gives null when nothing came, which fails the
            // assert. The state event comes before the switch event, and switchStop left at its
            // starting value shows as Switch=1.
            assertEquals("State=0", events.poll(5, TimeUnit.SECONDS));
            assertEquals("Switch=1", events.poll(5, TimeUnit.SECONDS));
            plc.switchStop = false;
            assertEquals("Switch=0", events.poll(5, TimeUnit.SECONDS));
            assertEquals(0, ConnectionRegistry.getInstance().getSwitchPosition());
        }
        finally
        {
            ConnectionRegistry.getInstance().removeListener(listener);
        }
    }

    @Test
    void noSessionOrRefusedDisconnect() throws Exception
    {
        ProjectLink nowhere = new ProjectLink();
        assertEquals(903, Devices.send(nowhere, Command.CommandType.RESET, null).getResultCode(), "no address, no session");
        connect();
        // the connection is held by this session; another session may not end it
        ProjectLink other = new ProjectLink();
        // A second link to the same address and port, with its own session.
        other.parseLine("127.0.0.4," + plc.port);
        other.setPortNumber(plc.port);
        // Releasing the first link's session without a disconnect leaves the CPU connection held,
        // so the other session's DISCONNECT gets 905.
        RequestDispatcher.release(link);
        assertEquals(905, Devices.send(other, Command.CommandType.DISCONNECT, null).getResultCode());
    }
}
