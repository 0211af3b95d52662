package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Root of all protocol messages. A message on the wire is a 7-byte header, optional connection
 * state words (4 bytes each) and the payload; every number is big-endian:
 * <pre>
 *  0-1  payload length        (ByteReader.readHeaderWord)
 *  2    message group         (ByteReader.readByte2)
 *  3    message id            (ByteReader.readByte3)
 *  4    sequence              (ByteReader.readByte4), copied into the reply
 *  5    number of state words (ByteReader.readByte5)
 *  6    checksum              (ByteReader.readByte6), the sum of all other bytes
 * </pre>
 * Offsets given to the get and set methods are payload offsets.
 */
public abstract class Message
{
    public static final int HEADER_SIZE = 7;

    /**
     * A request and response group pair with one message id, and the factories that turn
     * received bytes into messages.
     */
    public interface MessageGroup
    {
        short getRequestGroup();

        short getResponseGroup();

        short getMsgId();

        /**
         * Registers the factories for this id in the request and the response group. A null
         * factory registers nothing, so ids shared by two constants keep the other's factories.
         */
        default void registerFactories(Function<byte[], MessageRequest> request, Function<byte[], MessagePayload> response)
        {
            if (request != null)
                Registry.factories.put(key(getRequestGroup(), getMsgId()), request);
            if (response != null)
                Registry.factories.put(key(getResponseGroup(), getMsgId()), response);
        }

        static void registerGroups(short reqGroup, String reqName, short rspGroup, String rspName)
        {
            Registry.groupNames.put(reqGroup & 0xff, reqName);
            Registry.groupNames.put(rspGroup & 0xff, rspName);
        }
    }

    /** Marker of a request message. */
    public interface MessageRequest
    {
    }

    /** Marker of a request that a device dispatches. */
    public interface MessageType extends MessageRequest
    {
    }

    /** Marker of a response message. */
    public interface MessagePayload
    {
    }

    private static class Registry
    {
        static final Map<Integer, Function<byte[], ?>> factories = new HashMap<>();
        static final Map<Integer, String> groupNames = new HashMap<>();
        static final AtomicInteger sequence = new AtomicInteger();
    }

    private static int key(int group, int id)
    {
        return (group & 0xff) << 8 | (id & 0xff);
    }

    private final byte[] data;

    /**
     * Wraps received bytes.
     */
    protected Message(MessageGroup type, byte[] raw)
    {
        data = raw;
    }

    /**
     * Builds an outgoing request of the given type with a payload of size bytes.
     */
    protected Message(MessageGroup type, int size)
    {
        this(new int[0], type, size);
    }

    /**
     * Builds an outgoing request that carries the connection state words before its payload.
     */
    protected Message(int[] header, MessageGroup type, int size)
    {
        data = new byte[HEADER_SIZE + 4 * header.length + size];
        data[0] = (byte)(size >> 8);
        data[1] = (byte)size;
        data[2] = (byte)type.getRequestGroup();
        data[3] = (byte)type.getMsgId();
        data[4] = (byte)Registry.sequence.incrementAndGet();
        data[5] = (byte)header.length;
        for (int i = 0; i < header.length; i++)
            putInt(HEADER_SIZE + 4 * i, header[i]);
        updateChecksum();
    }

    /**
     * Turns received bytes into the message registered for their group and id. Returns null for
     * a short or damaged message or an unknown group and id.
     */
    public static Message parse(byte[] raw)
    {
        // the enums register their factories when they are initialized
        MessageCode.values();
        ModuleControlType.values();
        if (raw == null || raw.length < HEADER_SIZE
            || raw.length != HEADER_SIZE + 4 * (raw[5] & 0xff) + ByteReader.readHeaderWord(raw)
            || (byte)checksum(raw) != ByteReader.readByte6(raw))
            return null;
        Function<byte[], ?> factory = Registry.factories.get(key(ByteReader.readByte2(raw), ByteReader.readByte3(raw)));
        return factory == null ? null : (Message)factory.apply(raw);
    }

    private static int checksum(byte[] raw)
    {
        int sum = 0;
        for (int i = 0; i < raw.length; i++)
            if (i != 6)
                sum += raw[i];
        return sum & 0xff;
    }

    /**
     * Writes the checksum; call it after the last field is set.
     */
    protected void updateChecksum()
    {
        data[6] = (byte)checksum(data);
    }

    /**
     * A reply answers this request when it is in the response group, with the same id and
     * sequence. The group is read from the bytes, since ModuleCodeResponse.getCode is its code.
     */
    public boolean matchesReply(Message reply)
    {
        return reply != null && (reply.data[2] & 0xff) == (getCode() | 0x80) && reply.getSubCode() == getSubCode()
            && reply.getSequence() == getSequence();
    }

    /** The whole message as sent. */
    public byte[] getData()
    {
        return data;
    }

    public int getLength()
    {
        return data.length;
    }

    /** The message group. */
    public int getCode()
    {
        return data[2] & 0xff;
    }

    /** The message id within the group. */
    public int getSubCode()
    {
        return data[3] & 0xff;
    }

    public int getSequence()
    {
        return data[4] & 0xff;
    }

    /** The connection state words sent before the payload. */
    public int[] getHeader()
    {
        int[] words = new int[data[5] & 0xff];
        for (int i = 0; i < words.length; i++)
            words[i] = readInt(HEADER_SIZE + 4 * i);
        return words;
    }

    public int getPayloadSize()
    {
        return data.length - payloadStart();
    }

    private int payloadStart()
    {
        return HEADER_SIZE + 4 * (data[5] & 0xff);
    }

    public byte getByte(int offset)
    {
        return data[payloadStart() + offset];
    }

    public int getShort(int offset)
    {
        int at = payloadStart() + offset;
        return (short)((data[at] & 0xff) << 8 | data[at + 1] & 0xff);
    }

    public int getInt(int offset)
    {
        return readInt(payloadStart() + offset);
    }

    public long getLong(int offset)
    {
        return (long)getInt(offset) << 32 | getInt(offset + 4) & 0xffffffffL;
    }

    public byte[] getBytes(int offset, int length)
    {
        byte[] out = new byte[length];
        System.arraycopy(data, payloadStart() + offset, out, 0, length);
        return out;
    }

    /**
     * Reads an ASCII text of at most length bytes that ends at the first 0 byte.
     */
    public String getString(int offset, int length)
    {
        byte[] text = getBytes(offset, length);
        int end = 0;
        while (end < text.length && text[end] != 0)
            end++;
        return new String(text, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public void setByte(int offset, byte value)
    {
        data[payloadStart() + offset] = value;
    }

    public void setShort(int offset, int value)
    {
        int at = payloadStart() + offset;
        data[at] = (byte)(value >> 8);
        data[at + 1] = (byte)value;
    }

    public void setInt(int offset, int value)
    {
        putInt(payloadStart() + offset, value);
    }

    public void setLong(int offset, long value)
    {
        setInt(offset, (int)(value >> 32));
        setInt(offset + 4, (int)value);
    }

    public void setBytes(int offset, byte[] bytes)
    {
        System.arraycopy(bytes, 0, data, payloadStart() + offset, bytes.length);
    }

    /**
     * Writes text as ASCII into a field of length bytes; the rest of the field stays 0.
     */
    public void setString(int offset, String text, int length)
    {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, data, payloadStart() + offset, Math.min(bytes.length, length));
    }

    private int readInt(int at)
    {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }

    private void putInt(int at, int value)
    {
        data[at] = (byte)(value >> 24);
        data[at + 1] = (byte)(value >> 16);
        data[at + 2] = (byte)(value >> 8);
        data[at + 3] = (byte)value;
    }

    @Override
    public String toString()
    {
        String group = Registry.groupNames.get(getCode());
        return getClass().getSimpleName() + ": group=" + (group != null ? group : "0x" + Integer.toHexString(getCode())) + ", id=0x"
            + Integer.toHexString(getSubCode()) + ", seq=" + getSequence() + ", length=" + getPayloadSize();
    }
}
