/*
 * Static helpers that read fixed offsets of a byte array: bytes 0–1 as an unsigned big-endian
 * word, and bytes 2–6 each as a sign-extended value.
 */
package unnamed;

public class ByteReader
{
    public static int readHeaderWord(byte[] data)
    {
        return readUnsigned(data, 0, 2);
    }

    public static int readByte2(byte[] data)
    {
        return data[2];
    }

    public static int readByte3(byte[] data)
    {
        return data[3];
    }

    public static int readByte4(byte[] data)
    {
        return data[4];
    }

    public static int readByte5(byte[] data)
    {
        return data[5];
    }

    public static int readByte6(byte[] data)
    {
        return data[6];
    }

    /**
     * Reads {@code len} bytes starting at {@code start} as a big-endian unsigned value.
     */
    private static int readUnsigned(byte[] data, int start, int len)
    {
        int val = 0;
        for (int i = 0; i < len; ++i)
            val = (val << 8) + (data[start + i] & 0xff);
        return val;
    }
}
