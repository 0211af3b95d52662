package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.UserAccountList;
import com.renlalio.data.VersionId;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plc.StandInPlc;

/**
 * Connecting through ModuleConnector as CpuLoaderFrame's connector does, against stand-in CPUs.
 */
class ModuleConnectorTest
{
    static StandInPlc a, b;

    @BeforeAll
    static void startPlcs() throws Exception
    {
        a = Devices.start("127.0.0.5", "CPU-E", "00 60 7A 00 00 5E");
        b = Devices.start("127.0.0.6", "CPU-F", "00 60 7A 00 00 6F");
    }

    @AfterAll
    static void stopPlcs()
    {
        a.stop();
        b.stop();
    }

    /** CpuLoaderFrame.CpuConnector's shape: the current version as connect mode, errors recorded. */
    static class Connector extends ModuleConnector
    {
        final List<Integer> errors = new Vector<>();

        @Override
        protected void showError(ProjectLink target, int errorCode)
        {
            errors.add(errorCode);
            super.showError(target, errorCode);
        }

        @Override
        protected int getConnectMode()
        {
            return VersionRegistry.getCurrentVersionId().getIntValue();
        }
    }

    /** A saved link to the stand-in, with a one-second timeout per try. */
    static ProjectLink link(StandInPlc plc)
    {
        ProjectLink link = new ModuleFinderTest.QuickLink();
        link.parseLine(plc.bindAddress + "," + plc.port);
        return link;
    }

    static ProjectLink link(StandInPlc plc, String mac)
    {
        ProjectLink link = link(plc);
        // A single port row carrying the given MAC, so the connect compares that MAC with the
        // CPU's.
        link.loadEntries(new Vector<>(List.of(new Vector<>(Arrays.asList(plc.bindAddress, "255.0.0.0", "0.0.0.0", mac, 0x80)))));
        return link;
    }

    /** Whether the stand-in reports a connection held, as discovery sees it. */
    static boolean held(StandInPlc plc)
    {
        ProjectLink probe = link(plc);
        ModuleFinder.getInstance().findModules(probe, true, false, null);
        // Discovery reports status 1 for a CPU that has a connection held.
        return probe.getStatus() == 1;
    }

    @Test
    void connectSwitchToAnotherCpuAndDisconnect()
    {
        a.accounts.add("op:secret:2");
        a.firmware = new VersionId("1.0.8.11");
        a.firmwareMode = 2;
        // Clearing the accounts first means the secure check after connecting can only pass on
        // accounts read from CPU-E.
        ConnectionRegistry.getInstance().setUserAccounts(null);
        Connector connector = new Connector();
        ProjectLink linkA = link(a), linkB = link(b);
        try
        {
            assertTrue(connector.connectModule(linkA, true));
            assertSame(linkA, ConnectionRegistry.getInstance().getConnectedModule());
            assertEquals("CPU-E", linkA.getDisplayName());
            assertEquals(0x0100080B, linkA.getFirmwareVersion());
            assertEquals(2, linkA.getFirmwareMode());
            assertTrue(UserAccountList.isProjectSecure(ConnectionRegistry.getInstance().getUserAccounts()));
            assertTrue(held(a));

            assertTrue(connector.connectModule(linkB, true));
            assertSame(linkB, ConnectionRegistry.getInstance().getConnectedModule());
            // After the switch, the first link has no port bundle left, CPU-E reports no hold, and
            // the accounts are CPU-F's, which has none.
            assertNull(RequestDispatcher.getPortBundle(linkA));
            assertFalse(held(a), "switching disconnects the first CPU");
            assertFalse(UserAccountList.isProjectSecure(ConnectionRegistry.getInstance().getUserAccounts()));

            // A null target disconnects and still returns true.
            assertTrue(connector.connectModule(null, true));
            assertNull(ConnectionRegistry.getInstance().getConnectedModule());
            assertFalse(held(b));
            assertEquals(List.of(), connector.errors);
        }
        finally
        {
            // CPU-E is used by the later tests, so its accounts and mode are put back.
            a.accounts.clear();
            a.firmwareMode = 0;
        }
    }

    @Test
    void errorsReachShowErrorWithTheirCodes() throws Exception
    {
        Connector connector = new Connector();
        // Each refused connect below is expected to add one code, matched in order by the list at
        // the end.
        a.ready = false;
        assertFalse(connector.connectModule(link(a), true));
        a.ready = true;
        a.networkKind = 0x01000001;
        assertFalse(connector.connectModule(link(a), true));
        a.networkKind = 0x01000000;

        // A link's MAC must be the CPU's, unless it is all zeros.
        assertFalse(connector.connectModule(link(a, "00 60 7A 00 00 99"), true));
        assertTrue(connector.connectModule(link(a, "00 00 00 00 00 00"), true));
        assertTrue(connector.connectModule(null, true));

        UdpDevice other = new UdpDevice(1, a.bindAddress, a.port, 2);
        try
        {
            // Another client holds a session on CPU-E, so this connector is refused. The
            // disconnect afterwards releases CPU-E for later use.
            other.send(new SessionConnectRequest(12, 0, 0));
            assertFalse(connector.connectModule(link(a), true));
            other.send(new DisconnectRequest());
        }
        finally
        {
            other.close();
        }
        // Four refused connects give four codes; the successful connect and disconnect in between
        // add none.
        assertEquals(List.of(11, 10, 600, 905), connector.errors);
        assertNull(ConnectionRegistry.getInstance().getConnectedModule());
    }

    @Test
    void connectOverUsb() throws Exception
    {
        StandInPlc usb = new StandInPlc();
        usb.discoveryPort = -1;
        usb.usbPort = 0;
        usb.start();
        try
        {
            System.setProperty("borgpc.devices", "127.0.0.1:" + usb.usbPort);
            Class.forName("com.renlalio.core.comm.AdcUsbWinWrapper");
            ProjectLink link = ModuleFinder.getInstance().findModules(null, false, true, null).get(0);
            Connector connector = new Connector();
            assertTrue(connector.connectModule(link, true));
            assertSame(link, ConnectionRegistry.getInstance().getConnectedModule());
            assertTrue(connector.connectModule(null, true));
            assertNull(ConnectionRegistry.getInstance().getConnectedModule());
            // The disconnect released the CPU, so it can be connected again.
            assertTrue(connector.connectModule(link, true));
            assertTrue(connector.connectModule(null, true));
            assertEquals(List.of(), connector.errors);
        }
        finally
        {
            System.clearProperty("borgpc.devices");
            usb.stop();
        }
    }
}
