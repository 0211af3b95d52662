/*
 * Checks the message codec in both directions. Requests built in code are serialised and parsed
 * back. Device-style frames assembled by frame are parsed into the class chosen by their group and
 * id bytes, with fields read at fixed payload offsets. For a bad checksum, a too-short array, an
 * unknown id or a length word that disagrees with the bytes present, parse must return null. Each
 * test builds its own bytes, so no state passes between tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class MessageCodecTest
{
    /** A received message as a device sends it: header, then payload. */
    static byte[] frame(int group, int id, int seq, byte[] payload)
    {
        // The header is written in order: a two-byte payload length, then the group, id and
        // sequence bytes, then two zero bytes. ByteBuffer writes the length big-endian.
        byte[] raw = ByteBuffer.allocate(Message.HEADER_SIZE + payload.length).putShort((short)payload.length)
            .put((byte)group).put((byte)id).put((byte)seq).put((byte)0).put((byte)0).put(payload).array();
        // The checksum is the low eight bits of the sum of every byte, taken while byte 6 is still
        // zero. For an empty payload with group 0x8d, id 0x7f and sequence 1, the signed bytes sum
        // to -115 + 127 + 1 = 13, so byte 6 becomes 13.
        int sum = 0;
        for (byte b : raw)
            sum += b;
        raw[6] = (byte)sum;
        return raw;
    }

    @Test
    void requestHeaderCarriesLengthGroupIdSequenceStateAndChecksum()
    {
        // The payload is the header int followed by the three ints as single bytes and a zero
        // byte, hence header size plus 4 plus 4. The value 128 comes back as the signed byte -128.
        ModConfigVersionRequest request = new ModConfigVersionRequest(new int[] { 0x01020304 }, 1, 2, 128);
        byte[] raw = request.getData();
        assertEquals(Message.HEADER_SIZE + 4 + 4, raw.length);
        // The length word is expected to be 4 here while eight payload bytes follow.
        assertEquals(4, ByteReader.readHeaderWord(raw));
        assertEquals(0x0d, ByteReader.readByte2(raw));
        assertEquals(0x23, ByteReader.readByte3(raw));
        assertEquals(1, ByteReader.readByte5(raw));
        assertArrayEquals(new int[] { 0x01020304 }, request.getHeader());
        assertArrayEquals(new byte[] { 1, 2, (byte)128, 0 }, request.getBytes(0, 4));

        // Parsing a clone leaves the request's own array untouched. The result must be the same
        // class, with the group number taken from the first of the three ints.
        Message parsed = Message.parse(raw.clone());
        assertTrue(parsed instanceof ModConfigVersionRequest);
        assertEquals(1, ((ModConfigVersionRequest)parsed).getGroupNumber());
    }

    @Test
    void damagedOrUnknownMessagesAreNotParsed()
    {
        byte[] raw = new CpuStatusRequest((short)0, (short)0).getData().clone();
        // Flipping one bit of the first payload byte keeps the length right, so only the checksum
        // can reject it.
        raw[Message.HEADER_SIZE] ^= 1;
        assertNull(Message.parse(raw), "checksum mismatch");
        assertNull(Message.parse(new byte[] { 0, 1, 0x0d }), "short message");
        assertNull(Message.parse(frame(0x8d, 0x7f, 1, new byte[0])), "unknown id");
        // The payload is all zeros, so dropping its last byte leaves the checksum valid; only the
        // length word of 16, against 15 bytes present, can reject it.
        byte[] cut = frame(0x8d, 0x02, 1, new byte[16]);
        assertNull(Message.parse(java.util.Arrays.copyOf(cut, cut.length - 1)), "length word disagrees");
    }

    @Test
    void factoriesFollowGroupAndId()
    {
        // Ids are looked up per group: 0x04 gives a StatusResponse in 0x8d but a DisconnectRequest
        // in 0x0d, and 0x02 has no entry in group 0x88.
        assertTrue(Message.parse(frame(0x8d, 0x02, 1, new byte[16])) instanceof CpuStatusReply, "id 0x02 shared with SETUP_IP");
        assertTrue(Message.parse(frame(0x8d, 0x04, 1, new byte[4])) instanceof StatusResponse);
        assertTrue(Message.parse(frame(0x0d, 0x04, 1, new byte[0])) instanceof DisconnectRequest);
        assertTrue(Message.parse(frame(0x8d, 0x42, 1, new byte[24])) instanceof SetupIpMcastResponse);
        assertTrue(Message.parse(frame(0x88, 0x11, 1, new byte[52])) instanceof ModuleCodeResponse, "SDT group");
        assertNull(Message.parse(frame(0x88, 0x02, 1, new byte[16])), "PCD id in the SDT group");
    }

    @Test
    void replyMatchesItsRequestOnly()
    {
        CpuStatusRequest request = new CpuStatusRequest((short)0, (short)0);
        // The reply carries the request's own sequence. Changing either the sequence or the id
        // must break the match, and a null reply is no match.
        Message reply = Message.parse(frame(0x8d, 0x02, request.getSequence(), new byte[16]));
        assertTrue(request.matchesReply(reply));
        assertFalse(request.matchesReply(Message.parse(frame(0x8d, 0x02, request.getSequence() + 1, new byte[16]))), "other sequence");
        assertFalse(request.matchesReply(Message.parse(frame(0x8d, 0x04, request.getSequence(), new byte[4]))), "other id");
        assertFalse(request.matchesReply(null));
    }

    @Test
    void setupIpMcastResponseFieldsAtTheirOffsets()
    {
        // Payload layout: ADC id int at 0, IP at 4, mask at 8, gateway at 12, MAC in bytes 16 to
        // 21, DHCP mode at 22 and connection status at 23, read signed so 0xFF gives -1.
        byte[] payload = ByteBuffer.allocate(24).putInt(0x1A2B).put(new byte[] { (byte)192, (byte)168, 1, 10 }).put(new byte[] { (byte)255, (byte)255, (byte)255, 0 })
            .put(new byte[] { (byte)192, (byte)168, 1, 1 }).put(new byte[] { 0, 0x60, 0x7A, 1, 2, 3 }).put((byte)1).put((byte)-1).array();
        SetupIpMcastResponse rsp = (SetupIpMcastResponse)Message.parse(frame(0x8d, 0x42, 5, payload));
        assertEquals(0x1A2B, rsp.getAdcId());
        // Addresses read back as dotted decimal of unsigned bytes, and the MAC as upper-case hex
        // pairs separated by spaces.
        assertEquals("192.168.1.10", rsp.getIpAddress());
        assertEquals("255.255.255.0", rsp.getSubnetMask());
        assertEquals("192.168.1.1", rsp.getGateway());
        assertEquals("00 60 7A 01 02 03", rsp.getMacAddress());
        assertEquals(1, rsp.getDhcpMode());
        assertEquals(-1, rsp.getConnStatus());
    }

    @Test
    void configVersionAndPortConfigReplies()
    {
        ModConfigVersionReply version = (ModConfigVersionReply)Message.parse(frame(0x8d, 0x23, 1,
            ByteBuffer.allocate(8).put(new byte[] { 0, 1, (byte)0xC8, 0 }).putInt(0x01030000).array()));
        // The slot byte 0xC8 at offset 2 is read signed, giving -56, and the version int follows
        // at offset 4.
        assertEquals(-56, version.getSlotNumber());
        assertEquals(0x01030000, version.getConfigVersion());

        // The four leading bytes end with port id 2. Then come a zero int, status 7 at offset 8, a
        // zero byte, the word 3, and the three config bytes.
        PortConfigReply port = (PortConfigReply)Message.parse(frame(0x8d, 0x24, 1,
            ByteBuffer.allocate(15).put(new byte[] { 0, 1, 0, 2 }).putInt(0).put((byte)7).put((byte)0).putShort((short)3).put(new byte[] { 9, 8, 7 }).array()));
        assertEquals(2, port.getPortId());
        assertEquals(7, port.getStatus());
        assertArrayEquals(new byte[] { 9, 8, 7 }, port.getConfigData());
    }

    @Test
    void moduleControlResponseChosenBySubtype()
    {
        // The short at offset 0 picks the class under group 0x88 and id 0x11: 4 gives
        // ModuleStatusResponse, 14 gives ExtendedInfoResponse and 9 gives ModuleCodeResponse. The
        // value -2 at offset 50 shows that short is read signed.
        ByteBuffer status = ByteBuffer.allocate(52).putShort((short)4);
        status.putInt(4, 0x6800FF83).putShort(50, (short)-2);
        ModuleStatusResponse rsp = (ModuleStatusResponse)Message.parse(frame(0x88, 0x11, 1, status.array()));
        assertEquals(0x6800FF83, rsp.getInt4());
        assertEquals(20, rsp.getValues().size());
        assertEquals(-2, rsp.getShort50());

        ExtendedInfoResponse ext = (ExtendedInfoResponse)Message.parse(frame(0x88, 0x11, 1, ByteBuffer.allocate(68).putShort((short)14).array()));
        assertEquals(21, ext.getValues().size());

        ModuleCodeResponse code = (ModuleCodeResponse)Message.parse(frame(0x88, 0x11, 1, ByteBuffer.allocate(4).putShort((short)9).putShort((short)33).array()));
        assertEquals(33, code.getCode());
    }

    @Test
    void deviceRecordCarriesThePortRows()
    {
        // The record is a fixed 121-byte part followed by one port row of PORT_SIZE bytes.
        // Absolute puts place each field at its offset in the zeroed buffer.
        ByteBuffer b = ByteBuffer.allocate(121 + DeviceRecord.PORT_SIZE);
        b.putInt(0, 0).putInt(12, 16777216).putInt(16, 1).putInt(24, 1).putInt(28, 2).putInt(32, 3);
        b.put(68, "CPU-A".getBytes()).put(84, "P2-550".getBytes()).put(116, new byte[] { 127, 0, 0, 2 }).put(120, (byte)1);
        // The port row holds IP, mask, gateway, six MAC bytes, a flag byte 0xC0 (printed unsigned
        // as 192), preferred DNS, then four zero bytes that print as an empty string.
        b.put(121, new byte[] { 10, 0, 0, 5, (byte)255, 0, 0, 0, 10, 0, 0, 1, 0, 0x60, 0x7A, 1, 2, 3, (byte)0xC0, 8, 8, 8, 8, 0, 0, 0, 0 });
        DeviceRecord rec = (DeviceRecord)Message.parse(frame(0x8d, 0x41, 1, b.array()));
        assertEquals("CPU-A", rec.getDisplayName());
        assertEquals("P2-550", rec.getCpuModel());
        assertEquals("127.0.0.2", rec.getNetworkIpAddress());
        assertArrayEquals(new int[] { 1, 2, 3 }, rec.getVersion());
        assertEquals("[[10.0.0.5, 255.0.0.0, 10.0.0.1, 00 60 7A 01 02 03, 192, 8.8.8.8, ]]", rec.getPortEntries().toString());
    }

    @Test
    void writeRequestsEncodeAddressesAndText()
    {
        // In the round trip through parse, DHCP byte 1 reads back as isDhcp true and 2 as the slot
        // number.
        WriteConfigRequest config = new WriteConfigRequest("192.168.1.10", "255.255.255.0", "192.168.1.1", "00 60 7A 01 02 03", (byte)1, "8.8.8.8", "", 2, 0);
        WriteConfigRequest parsed = (WriteConfigRequest)Message.parse(config.getData());
        assertEquals("192.168.1.10", parsed.getIpAddress());
        assertEquals("00 60 7A 01 02 03", parsed.getMacAddress());
        assertTrue(parsed.isDhcp());
        assertEquals(2, parsed.getSlotNumber());
        assertEquals("8.8.8.8", parsed.getPreferredDns());

        // A MAC given with colons reads back in the space-separated form.
        WriteLabelRequest label = (WriteLabelRequest)Message.parse(new WriteLabelRequest("00:60:7A:01:02:03", (byte)1, "Line 4").getData());
        assertEquals("00 60 7A 01 02 03", label.getMacAddress());
        assertEquals("Line 4", label.getText());
    }
}
