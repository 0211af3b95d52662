package plc;

import com.renlalio.data.VersionId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.BlockRequest;
import unnamed.ConfigureRequest;
import unnamed.FirmwareLoadStartRequest;
import unnamed.IoConfigCommand;
import unnamed.ListDeviceRequest;
import unnamed.Message;
import unnamed.ModuleCodes;
import unnamed.ModuleControlRequest;
import unnamed.ModuleInfoCommand;
import unnamed.SetModuleRequest;
import unnamed.SystemDiscoveryCommand;

/**
 * Stand-in for the modules of a PLC system, part of the stand-in PLC: the CPU (from the PLC's
 * model and firmware) and the modules added to it, each at a group, base and slot with a module
 * id, part number and firmware version. It answers the I/O configuration read, module info and
 * interface module version reads, the system discovery of older CPUs, a firmware download per
 * module (after which the module reports the new version) and module restarts.
 *
 * Slots are positions in a base's module list as the I/O configuration gives it: 2 is the base's
 * controller (the CPU at group 0, base 1, or a remote slave), 0 and 1 the base's own positions,
 * 3 and up the I/O slots 1 and up. The image itself goes to the CPU as a file; the rack takes
 * the version it gets from the download start and sets it once the download is done.
 */
public class ModuleRack
{
    /** One module of the system. */
    public static class Module
    {
        public final int group, base, slot, id;
        public final String partNumber;
        public volatile VersionId version;

        public Module(int group, int base, int slot, int id, String partNumber, VersionId version)
        {
            this.group = group;
            this.base = base;
            this.slot = slot;
            this.id = id;
            this.partNumber = partNumber;
            this.version = version;
        }

        /** The group, base and slot the program's messages address the module at. */
        int[] address()
        {
            return new int[] { group, base, slot == 0 ? 0 : slot == 1 ? 64 : slot == 2 ? 128 : slot - 2 };
        }
    }

    /** The modules besides the CPU. */
    public final List<Module> modules = new CopyOnWriteArrayList<>();
    /** The groups restarted, in order (0 is the CPU). */
    public final List<Integer> restarts = new CopyOnWriteArrayList<>();
    /** How many status polls the system discovery of an older CPU takes to end. */
    public volatile int discoveryPolls;

    private final StandInPlc plc;
    private final Map<List<Integer>, VersionId> announced = new ConcurrentHashMap<>();
    private final Map<List<Integer>, VersionId> flashing = new ConcurrentHashMap<>();
    private volatile int discoveryLeft;

    ModuleRack(StandInPlc plc)
    {
        this.plc = plc;
    }

    /** Adds a module given as group/base/slot:id:partNumber:version, e.g. 1/1/2:0x70000042:P2-RS:1.0.0.0. */
    public Module add(String spec)
    {
        String[] f = spec.split(":");
        String[] place = f[0].split("/");
        Module module = new Module(Integer.parseInt(place[0]), Integer.parseInt(place[1]), Integer.parseInt(place[2]),
            Long.decode(f[1]).intValue(), f[2], new VersionId(f[3]));
        modules.add(module);
        return module;
    }

    /** The CPU and the modules. */
    private List<Module> all()
    {
        List<Module> all = new ArrayList<>(modules);
        all.add(0, new Module(0, 1, 2, ModuleCodes.parseCpuCode(plc.model), plc.model, plc.firmware));
        return all;
    }

    private Module at(Message request)
    {
        int[] address = { request.getByte(0) & 0xff, request.getByte(1) & 0xff, request.getByte(2) & 0xff };
        return all().stream().filter(m -> Arrays.equals(m.address(), address)).findFirst().orElse(null);
    }

    private static List<Integer> key(Module module)
    {
        return Arrays.asList(module.group, module.base, module.slot);
    }

    /** The payload that answers the request, or null when it is not a module message. */
    byte[] answer(Message request)
    {
        if (request instanceof BlockRequest && request.getShort(0) == IoConfigCommand.IO_CONFIG_GROUP)
            return ioConfigBlock(request.getShort(2));
        if (request instanceof ModuleControlRequest)
            return moduleControl(request);
        if (request instanceof SetModuleRequest)
        {
            restarts.add(request.getByte(0) & 0xff);
            return ByteBuffer.allocate(4).putInt(0).array();
        }
        if (request instanceof FirmwareLoadStartRequest)
        {
            // the module must be there; the files go to the root folder
            Module module = at(request);
            if (module != null)
                announced.put(key(module), new VersionId(request.getInt(8)));
            return ByteBuffer.allocate(40).putInt(module != null ? 0 : 1).array();
        }
        if (request instanceof ConfigureRequest)
        {
            // the download is done: the module writes the image
            Module module = at(request);
            VersionId version = module == null ? null : announced.remove(key(module));
            if (version != null)
                flashing.put(key(module), version);
            return ByteBuffer.allocate(4).putInt(version != null ? 0 : 1).array();
        }
        if (request instanceof ListDeviceRequest)
        {
            // the image is written by the first poll
            Module module = at(request);
            VersionId version = module == null ? null : flashing.remove(key(module));
            if (version != null && module.group == 0 && module.base == 1 && module.slot == 2)
                plc.firmware = version;
            else if (version != null)
                modules.stream().filter(m -> key(m).equals(key(module))).forEach(m -> m.version = version);
            return new byte[12];
        }
        return null;
    }

    private byte[] moduleControl(Message request)
    {
        int subtype = request.getShort(0);
        if (subtype == SystemDiscoveryCommand.START || subtype == SystemDiscoveryCommand.STATUS)
        {
            if (subtype == SystemDiscoveryCommand.START)
                discoveryLeft = discoveryPolls;
            int code = subtype == SystemDiscoveryCommand.START || discoveryLeft == 0 ? 0 : discoveryLeft--;
            return ByteBuffer.allocate(4).putShort((short)subtype).putShort((short)code).array();
        }
        int[] address = { request.getByte(2) & 0xff, request.getByte(3) & 0xff, request.getByte(4) & 0xff };
        Module module = all().stream().filter(m -> Arrays.equals(m.address(), address)).findFirst().orElse(null);
        if (module == null || (subtype != ModuleInfoCommand.MODULE_STATUS && subtype != ModuleInfoCommand.IM_INFO))
            return ByteBuffer.allocate(4).putShort((short)0).putShort((short)1).array();
        return ByteBuffer.allocate(subtype == ModuleInfoCommand.IM_INFO ? 68 : 52).putShort((short)subtype).putShort((short)0).putInt(module.id).putInt(module.version.getIntValue()).array();
    }

    /** Block offset of the I/O configuration, 64 bytes a block. */
    private byte[] ioConfigBlock(int offset)
    {
        byte[] data = ioConfig();
        int from = Math.min(offset * 64, data.length), to = Math.min(from + 64, data.length);
        boolean next = to < data.length;
        return ByteBuffer.allocate(4 + to - from).put((byte)(to > from ? 1 : 0)).put((byte)(next ? 1 : 0))
            .putShort((short)(next ? offset + 1 : -1)).put(data, from, to - from).array();
    }

    /** The I/O configuration, laid out as IoConfiguration reads it. */
    private byte[] ioConfig()
    {
        Map<List<Integer>, Module[]> bases = new TreeMap<>((a, b) -> a.get(0).equals(b.get(0)) ? a.get(1) - b.get(1) : a.get(0) - b.get(0));
        for (Module m : all())
        {
            Module[] slots = bases.computeIfAbsent(Arrays.asList(m.group, m.base), k -> new Module[0]);
            if (slots.length <= m.slot)
                slots = Arrays.copyOf(slots, m.slot + 1);
            slots[m.slot] = m;
            bases.put(Arrays.asList(m.group, m.base), slots);
        }
        int groups = bases.keySet().stream().mapToInt(k -> k.get(0)).max().orElse(0) + 1;
        byte[] counts = new byte[groups];
        bases.keySet().forEach(k -> counts[k.get(0)] = (byte)Math.max(counts[k.get(0)], k.get(1)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeByte(groups);
            out.write(counts);
            for (Map.Entry<List<Integer>, Module[]> base : bases.entrySet())
            {
                Module[] slots = base.getValue();
                out.writeByte(base.getKey().get(0));
                out.writeByte(base.getKey().get(1));
                out.writeInt(slots.length > 2 && slots[2] != null ? slots[2].id : 0);
                out.writeByte(slots.length);
                for (Module m : slots)
                    out.writeInt(m == null ? 0 : m.id);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
