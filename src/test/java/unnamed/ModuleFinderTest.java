package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.comm.data.ProjectLink;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plc.StandInPlc;

class ModuleFinderTest
{
    static StandInPlc a, b;

    @BeforeAll
    static void startPlcs() throws Exception
    {
        a = Devices.start("127.0.0.2", "CPU-A", "00 60 7A 00 00 0A");
        b = Devices.start("127.0.0.3", "CPU-B", "00 60 7A 00 00 0B");
    }

    @AfterAll
    static void stopPlcs()
    {
        a.stop();
        b.stop();
    }

    /** A link that waits one second per try, as the table's rows do with a short timeout. */
    static class QuickLink extends ProjectLink
    {
        @Override
        public int getGroupCount()
        {
            return 1;
        }
    }

    @Test
    void ethernetDiscoveryFindsEveryCpuWithItsPorts()
    {
        List<ProjectLink> found = ModuleFinder.getInstance().findModules(null, false, false, null);
        List<String> names = found.stream().map(ProjectLink::getDisplayName).sorted().collect(Collectors.toList());
        assertEquals(List.of("CPU-A", "CPU-B"), names);
        ProjectLink cpuA = found.stream().filter(l -> l.getDisplayName().equals("CPU-A")).findFirst().get();
        assertEquals("00 60 7A 00 00 0A", cpuA.getMacAddress());
        assertEquals("127.0.0.2", cpuA.getIpAddress());
        assertEquals("127.0.0.2", cpuA.getAccessIpAddress());
        assertEquals("P2-550", cpuA.getInterfaceName());
        assertEquals(1, cpuA.getEffectiveType());
        // Status 0 here, against 1 for a held connection, 2 for no answer, and 9 for the longer
        // line form further down.
        assertEquals(0, cpuA.getStatus());
    }

    @Test
    void usbDiscoveryThroughTheNativeLibrary() throws Exception
    {
        StandInPlc c = new StandInPlc(), d = new StandInPlc();
        c.ports.get(0).mac = "00 60 7A 00 00 0C";
        d.ports.get(0).mac = "00 60 7A 00 00 0D";
        c.discoveryPort = d.discoveryPort = -1;
        c.usbPort = d.usbPort = 0;
        c.start();
        d.start();
        try
        {
            System.setProperty("borgpc.devices", "127.0.0.1:" + c.usbPort + ",127.0.0.1:" + d.usbPort);
            Class.forName("com.renlalio.core.comm.AdcUsbWinWrapper");
            List<ProjectLink> found = ModuleFinder.getInstance().findModules(null, false, true, null);
            assertEquals(2, found.size());
            assertTrue(found.get(0).isUsbPort());
            assertNotEquals(found.get(0), found.get(1), "two USB CPUs stay two rows");

            // A USB link is matched by its MAC among the USB answers.
            ProjectLink target = found.stream().filter(l -> l.getMacAddress().equals("00 60 7A 00 00 0D")).findFirst().get().copy();
            target.setDisplayName("old");
            // With a target and USB on, only the answer whose MAC matches the target's comes back.
            List<ProjectLink> match = ModuleFinder.getInstance().findModules(target, true, true, null);
            assertEquals(1, match.size());
            assertEquals("00 60 7A 00 00 0D", match.get(0).getMacAddress());
            assertEquals("CPU", target.getDisplayName(), "the link takes the answer");
        }
        finally
        {
            System.clearProperty("borgpc.devices");
            c.stop();
            d.stop();
        }
    }

    @Test
    void savedLinkKeepsItsAddressAndPortAndMissingOnesGetStatus() throws Exception
    {
        // The lookup updates the saved link in place. The name comes from the CPU, port and access
        // address stay as saved, and the link kind becomes 1.
        ProjectLink saved = Devices.link(b);
        List<ProjectLink> found = ModuleFinder.getInstance().findModules(saved, true, false, null);
        assertEquals(1, found.size());
        assertEquals("CPU-B", saved.getDisplayName());
        assertEquals(b.port, saved.getPortNumber());
        assertEquals("127.0.0.3", saved.getAccessIpAddress());
        assertEquals(1, saved.getLinkKind());

        int unused = Devices.freePort();
        ProjectLink remote = new QuickLink();
        remote.parseLine("127.0.0.9," + unused);
        assertTrue(ModuleFinder.getInstance().findModules(remote, true, false, null).isEmpty());
        assertEquals(2, remote.getStatus());
        ProjectLink vpn = new QuickLink();
        vpn.parseLine("127.0.0.9," + unused + ",c1,Plant,a9,Line 4,1");
        ModuleFinder.getInstance().findModules(vpn, true, false, null);
        assertEquals(9, vpn.getStatus());
    }

    @Test
    void cpuIsReadyOnlyWhenItsStatusSaysSo()
    {
        ProjectLink link = Devices.link(a);
        assertTrue(ModuleFinder.getInstance().isCpuReady(link));
        a.ready = false;
        try
        {
            assertFalse(ModuleFinder.getInstance().isCpuReady(link));
        }
        finally
        {
            a.ready = true;
        }
    }

    @Test
    void configWriteIsAcceptedOrRefusedWithTheCpuStatus()
    {
        ProjectLink link = Devices.link(a);
        // The lookup fills the link's port rows before the copy, so the new target row can start
        // from row 1.
        ModuleFinder.getInstance().findModules(link, true, false, null);
        ProjectLink target = link.copy();
        target.getEntries().put(1, new ProjectLink.PortEntry(link.getEntries().get(1), "127.0.0.2", "255.255.0.0", "127.0.0.1", "8.8.8.8", "", true, false));
        assertEquals(0, ModuleFinder.getInstance().writeModuleConfig(target, link, 1, 0));
        assertEquals("255.255.0.0", a.ports.get(0).mask);
        assertEquals("8.8.8.8", a.ports.get(0).preferredDns);
        assertEquals(0x40, a.ports.get(0).flags & 0x40, "DHCP on");

        // Result codes: 0 when written, -2 for a port the CPU lacks, -3 when the port flags refuse
        // DHCP, -1 when the target row's MAC matches no port of the CPU reached.
        assertEquals(-2, ModuleFinder.getInstance().writeModuleConfig(target, link, 2, 0), "no port 2");
        a.ports.get(0).flags = 0;
        assertEquals(-3, ModuleFinder.getInstance().writeModuleConfig(target, link, 1, 0), "DHCP not supported");
        a.ports.get(0).flags = 0x80;
        // The target row carries CPU-A's MAC. With CPU-B's MAC changed, the write through CPU-B's
        // link matches neither; the MAC is restored in finally.
        b.ports.get(0).mac = "00 60 7A 00 00 0F";
        try
        {
            assertEquals(-1, ModuleFinder.getInstance().writeModuleConfig(target, Devices.link(b), 1, 0), "other CPU's MAC");
        }
        finally
        {
            b.ports.get(0).mac = "00 60 7A 00 00 0B";
        }
    }

    @Test
    void nameWriteGoesToTheCpuWithTheMac()
    {
        ProjectLink link = Devices.link(b);
        ModuleFinder.getInstance().findModules(link, true, false, null);
        // The name lands on CPU-B. Once the row is replaced and CPU-B's MAC is changed, the label
        // write returns 1, where the config write gives negative codes.
        assertEquals(0, ModuleFinder.getInstance().writeModuleLabel(link, "Line 4"));
        assertEquals("Line 4", b.name);
        link.getEntries().put(1, new ProjectLink.PortEntry(link.getEntries().get(1), "127.0.0.3", "255.0.0.0", "", "", "", false, false));
        b.ports.get(0).mac = "00 60 7A 00 00 0E";
        try
        {
            assertEquals(1, ModuleFinder.getInstance().writeModuleLabel(link, "Other"), "MAC of no port");
        }
        finally
        {
            b.ports.get(0).mac = "00 60 7A 00 00 0B";
            b.name = "CPU-B";
        }
    }
}
