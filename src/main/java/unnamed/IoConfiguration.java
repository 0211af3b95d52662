package unnamed;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The I/O configuration a CPU reports: how many bases each group has and, for each base, its
 * type and the module code in each of its slots. Layout (big-endian):
 * <pre>
 *  byte      number of groups G
 *  G bytes   base count of each group, from group 0 (local); negative marks a remote group
 *            that is there twice
 *  then per base: group byte, base number byte, base type int, slot count byte, one module
 *            code int per slot
 * </pre>
 * Data that ends early gives no CPU configuration.
 */
public class IoConfiguration
{
    /** Reads what the caller needs from a configuration into the reply. */
    public interface Reader
    {
        void read(IoConfiguration device, Reply reply) throws InterruptedException;
    }

    public static class CpuConfig
    {
        private final byte[] baseCounts;

        CpuConfig(byte[] baseCounts)
        {
            this.baseCounts = baseCounts;
        }

        /** The base count of each group, from group 0. */
        public byte[] getBaseCounts()
        {
            return baseCounts;
        }
    }

    public static class Base
    {
        private final int baseNumber;
        private final int baseType;
        private final int[] moduleCodes;

        Base(int baseNumber, int baseType, int[] moduleCodes)
        {
            this.baseNumber = baseNumber;
            this.baseType = baseType;
            this.moduleCodes = moduleCodes;
        }

        public int getBaseNumber()
        {
            return baseNumber;
        }

        /** The module code of the base; a CNTRL code marks a CPU backplane. */
        public int getBaseType()
        {
            return baseType;
        }

        /** The module code in each slot, 0 for an empty one. */
        public int[] getModuleCodes()
        {
            return moduleCodes;
        }
    }

    private CpuConfig config;
    private final Map<Integer, Base> bases = new HashMap<>();

    public IoConfiguration(byte[] data)
    {
        try
        {
            ByteBuffer in = ByteBuffer.wrap(data);
            byte[] counts = new byte[in.get() & 0xff];
            in.get(counts);
            while (in.hasRemaining())
            {
                int group = in.get() & 0xff, number = in.get() & 0xff, type = in.getInt();
                int[] codes = new int[in.get() & 0xff];
                for (int i = 0; i < codes.length; i++)
                    codes[i] = in.getInt();
                bases.put(group << 8 | number, new Base(number, type, codes));
            }
            config = new CpuConfig(counts);
        }
        catch (BufferUnderflowException e)
        {
            bases.clear();
        }
    }

    /** The base counts, or null when the CPU reported no configuration. */
    public CpuConfig getConfig(Hardware.Unit unit)
    {
        return config;
    }

    /** The base, or null when the configuration does not have it. */
    public Base getBase(int groupNumber, int baseNumber, Hardware.Unit unit)
    {
        return bases.get(groupNumber << 8 | baseNumber);
    }
}
