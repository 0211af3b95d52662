/*
 * Checks how ProjectLink parses saved-link lines, copies links and compares them, and how it saves
 * and loads a links file. It also covers PortKey ordering and serialization and VersionId hashing.
 */
package com.renlalio.comm.data;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.data.VersionId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectLinkTest
{
    @Test
    void parseLineReadsRemoteAndVpnLinks()
    {
        ProjectLink remote = new ProjectLink();
        // Two fields make a remote link of kind 1, and the zero padding in the address is dropped.
        remote.parseLine("192.168.001.020,7800");
        assertEquals(1, remote.getLinkKind());
        assertEquals("192.168.1.20", remote.getAccessIpAddress());
        assertEquals(7800, remote.getPortNumber());

        ProjectLink badPort = new ProjectLink();
        // A negative port falls back to the default port.
        badPort.parseLine("10.0.0.1,-4");
        assertEquals(ProjectLink.defaultPort, badPort.getPortNumber());

        ProjectLink vpn = new ProjectLink();
        // Seven fields make a VPN link of kind 2. Its label joins the fourth and sixth fields and
        // ends in a space, and the last field is the agent's source version.
        vpn.parseLine("10.1.0.7,7700,c1,Plant,a9,Line 4,2");
        assertEquals(2, vpn.getLinkKind());
        assertEquals("Plant", vpn.getCompany().getName());
        assertEquals("a9", vpn.getAgent().getPublicId());
        assertEquals(2, vpn.getAgent().getSourceVersion());
        assertEquals("VPN[Plant/Line 4] ", vpn.getVpnLabel());

        ProjectLink noAddress = new ProjectLink();
        // A host name in place of a dotted address leaves the access address empty.
        noAddress.parseLine("plc.example,7700");
        assertEquals("", noAddress.getAccessIpAddress());
    }

    @Test
    void copiesAndEqualLinksAgree()
    {
        ProjectLink link = new ProjectLink(0);
        link.setFirmwareFlags(0x01000809);
        // The copy keeps the firmware flags, which are read back as the firmware version.
        assertEquals(0x01000809, new ProjectLink(link).getFirmwareVersion());

        ProjectLink saved = new ProjectLink(0);
        saved.setLinkKind(1);
        // Links built from the same value stay equal, with equal hashes, even when only one has
        // its kind set to 1.
        assertEquals(link, saved, "USB links with the same MAC");
        assertEquals(link.hashCode(), saved.hashCode());
    }

    @Test
    void portKeysAndVersionsWorkAsKeys() throws Exception
    {
        // Writing a PortKey to an object stream fails if the key is not serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new PortKey(false, false, 0, 1, 0));
        // A 1 in the fourth field outranks 31 in the fifth.
        assertTrue(new PortKey(false, false, 0, 1, 0).compareTo(new PortKey(false, false, 0, 0, 31)) > 0);
        assertEquals(new VersionId("1.2.0.0").hashCode(), new VersionId(1, 2, 0, 0).hashCode());
    }

    @Test
    void savedLinksFileRoundTrip(@TempDir Path dir) throws Exception
    {
        ProjectLink remote = new ProjectLink();
        remote.parseLine("10.0.0.9,7701");
        ProjectLink vpn = new ProjectLink();
        vpn.parseLine("10.1.0.7,7700,c1,Plant,a9,Line 4,2");
        ProjectLink usb = new ProjectLink(0);
        File file = dir.resolve("user_ip").toFile();

        ProjectLink.saveToFile(file, Arrays.asList(remote, vpn, usb));
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(4, lines.size(), "two header lines, kind-0 link left out");

        // Loading gives back the two written links in order, each with its original record line.
        List<ProjectLink> loaded = ProjectLink.loadFromFile(file);
        assertEquals(2, loaded.size());
        assertEquals("10.0.0.9,7701", loaded.get(0).toRecord());
        assertEquals("10.1.0.7,7700,c1,Plant,a9,Line 4,2", loaded.get(1).toRecord());
        assertEquals(remote, loaded.get(0));
    }
}
