package plc;

import com.google.gson.Gson;
import com.renlalio.data.ByteFormat;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;
import com.renlalio.data.VersionId;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import unnamed.CpuStatusRequest;
import unnamed.DisconnectRequest;
import unnamed.DiscoverViaEnetRequest;
import unnamed.FileRequest;
import unnamed.GetCpuVariableRequest;
import unnamed.Message;
import unnamed.ModConfigVersionRequest;
import unnamed.ModeRequest;
import unnamed.ResetRequest;
import unnamed.SessionConnectRequest;
import unnamed.UserAccountRequest;
import unnamed.WriteConfigRequest;
import unnamed.WriteLabelRequest;

/**
 * Stand-in for a PLC CPU: a small program that answers the program's UDP protocol on loopback,
 * from state it keeps in memory. It listens on its own address and port, optionally on a shared
 * discovery port (answering broadcasts) and on a second port that the stand-in USB library
 * forwards to (its USB endpoint).
 *
 * Start: {@code java plc.StandInPlc --bind 127.0.0.2 --port 7700 --discovery-port 7701 --name CPU-A}
 * (see {@link #main} for all options).
 */
public class StandInPlc
{
    /** One network port of the CPU, as its discovery answer lists it. */
    public static class Port
    {
        public String ip, mask, gateway, mac, preferredDns = "0.0.0.0", alternateDns = "0.0.0.0";
        /** 0x40 DHCP on, 0x80 DHCP supported, 0x10 hidden, 0x4 USB. */
        public int flags = 0x80;

        public Port(String ip, String mask, String gateway, String mac)
        {
            this.ip = ip;
            this.mask = mask;
            this.gateway = gateway;
            this.mac = mac;
        }
    }

    public volatile String name = "CPU";
    public volatile String model = "P2-550";
    public volatile String bindAddress = "127.0.0.1";
    public volatile int port;
    public volatile int discoveryPort;
    public volatile int usbPort = -1;
    public final List<Port> ports = new ArrayList<>();
    public volatile VersionId firmware = new VersionId("1.1.0.0");
    public volatile int firmwareMode;
    public volatile int networkKind = 0x01000000;
    public volatile int[] version = { 1, 1, 0 };
    public volatile boolean ready = true;
    /** True while the mode switch is in STOP. */
    public volatile boolean switchStop = true;
    /** 1 while the CPU is in download mode. */
    public volatile int systemMode;
    public volatile VersionId configVersion = new VersionId("1.3.0.0");
    /** The program file name the system id read gives. */
    public volatile String programName = "";
    /** Accounts as name:password:accessMode; with any, security is on. */
    public final List<String> accounts = new ArrayList<>();
    /** CPU variables written by number; variable 1 is the CPU name. */
    public final Map<Integer, String> variables = new ConcurrentHashMap<>();
    /** Project and file transfers; its folder stands for the CPU's drive C:. */
    public final ProjectStore project = new ProjectStore(this);
    /** The CPU's modules: inventory, module info, firmware download, restart. */
    public final ModuleRack rack = new ModuleRack(this);

    private final List<DatagramSocket> sockets = new ArrayList<>();
    private volatile SocketAddress client;
    private volatile long lastContact;
    private volatile int keepAliveSeconds;

    public StandInPlc()
    {
        ports.add(new Port("127.0.0.1", "255.0.0.0", "0.0.0.0", "00 60 7A 00 00 01"));
    }

    /**
     * Opens the sockets and answers on background threads. Port 0 takes a free port; a
     * discovery or USB port of -1 opens none.
     */
    public StandInPlc start() throws Exception
    {
        DatagramSocket main = open(new InetSocketAddress(bindAddress, port));
        port = main.getLocalPort();
        if (discoveryPort >= 0)
        {
            DatagramSocket discovery = open(new InetSocketAddress(discoveryPort));
            discoveryPort = discovery.getLocalPort();
        }
        if (usbPort >= 0)
            usbPort = open(new InetSocketAddress(bindAddress, usbPort)).getLocalPort();
        return this;
    }

    public void stop()
    {
        sockets.forEach(DatagramSocket::close);
    }

    private DatagramSocket open(InetSocketAddress address) throws Exception
    {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(address);
        sockets.add(socket);
        Thread thread = new Thread(() -> serve(socket), "Stand-in PLC " + name);
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private void serve(DatagramSocket socket)
    {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed())
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] raw = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                Message request = Message.parse(raw);
                byte[] payload = request == null ? null : answer(request, packet.getSocketAddress());
                if (payload != null)
                {
                    byte[] reply = frame(request, payload);
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
            catch (Exception e)
            {
                if (!socket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /** A reply to the request: its id and sequence in the response group, with the payload. */
    static byte[] frame(Message request, byte[] payload)
    {
        ByteBuffer b = ByteBuffer.allocate(Message.HEADER_SIZE + payload.length);
        b.putShort((short)payload.length).put((byte)(request.getCode() | 0x80)).put((byte)request.getSubCode())
            .put((byte)request.getSequence()).put((byte)0).put((byte)0).put(payload);
        byte[] raw = b.array();
        int sum = 0;
        for (int i = 0; i < raw.length; i++)
            if (i != 6)
                sum += raw[i];
        raw[6] = (byte)sum;
        return raw;
    }

    private static byte[] ints(int... values)
    {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values)
            b.putInt(v);
        return b.array();
    }

    /** The connection holder, or null when it has not been heard of for its keep-alive time. */
    private SocketAddress holder()
    {
        if (client != null && System.currentTimeMillis() - lastContact > keepAliveSeconds * 1000L)
            client = null;
        return client;
    }

    /**
     * The payload that answers the request, or null for no answer.
     */
    protected byte[] answer(Message request, SocketAddress from)
    {
        if (client != null && ((InetSocketAddress)from).getAddress().equals(((InetSocketAddress)client).getAddress()))
            lastContact = System.currentTimeMillis();
        if (request instanceof DiscoverViaEnetRequest)
            return deviceRecord();
        if (request instanceof CpuStatusRequest)
            return ints(ready ? 0 : 0x80000000, systemMode, 0, project.nextEvent() | (switchStop ? 0 : 0x100));
        if (request instanceof WriteConfigRequest)
            return writeConfig((WriteConfigRequest)request);
        if (request instanceof WriteLabelRequest)
        {
            WriteLabelRequest label = (WriteLabelRequest)request;
            boolean mine = ports.stream().anyMatch(p -> p.mac.equals(label.getMacAddress()));
            if (mine && label.getVariable() == 1)
                name = label.getText();
            if (mine)
                variables.put((int)label.getVariable(), label.getText());
            return new byte[] { (byte)(mine ? 1 : 0) };
        }
        if (request instanceof SessionConnectRequest)
        {
            SessionConnectRequest connect = (SessionConnectRequest)request;
            SocketAddress holder = holder();
            int result = holder == null ? 1 : holder.equals(from) ? 5 : 2;
            if (result != 2)
            {
                client = from;
                lastContact = System.currentTimeMillis();
                keepAliveSeconds = Math.max(connect.getToken(), 1);
            }
            ByteBuffer b = ByteBuffer.allocate(36).putInt(result).putInt(firmware.getIntValue()).putInt(0).putInt(networkKind)
                .putInt(firmwareMode).putInt(1).putInt(version[0]).putInt(version[1]).putInt(version[2]);
            return b.array();
        }
        if (request instanceof DisconnectRequest)
        {
            SocketAddress holder = holder();
            int result = holder == null || holder.equals(from) ? 1 : 2;
            if (result == 1)
            {
                client = null;
                systemMode = 0;
            }
            return ints(result);
        }
        if (request instanceof UserAccountRequest)
            return users(((UserAccountRequest)request).getOption());
        if (request instanceof GetCpuVariableRequest)
        {
            byte[] text = programName.getBytes(StandardCharsets.ISO_8859_1);
            return ByteBuffer.allocate(4 + 2 + text.length + 1).putInt(0).putShort((short)(2 + text.length)).put(text).array();
        }
        if (request instanceof ModConfigVersionRequest)
            return ByteBuffer.allocate(8).put(request.getBytes(0, 3)).put((byte)0).putInt(configVersion.getIntValue()).array();
        if (request instanceof ResetRequest)
            return ints(switchStop ? 0 : 1);
        if (request instanceof ModeRequest)
        {
            ModeRequest mode = (ModeRequest)request;
            if (mode.getEnterMode() == 1) // the switch takes a moment
                CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> systemMode = 1);
            else if (mode.getExitMode() == 1)
                systemMode = 0;
            return new byte[0];
        }
        if (request instanceof FileRequest && request.getSubCode() == 0x1a)
        {
            // delete a file: only in STOP
            if (switchStop && ((FileRequest)request).getPath().equalsIgnoreCase("C:\\fw_image\\project.csv"))
                programName = "";
            return ints(switchStop ? 0 : 1, 0, 0);
        }
        byte[] projectAnswer = project.answer(request);
        return projectAnswer != null ? projectAnswer : rack.answer(request);
    }

    private byte[] deviceRecord()
    {
        ByteBuffer b = ByteBuffer.allocate(121 + 27 * ports.size());
        b.putInt(holder() != null ? 1 : 0).putInt(1).putInt(1).putInt(networkKind).putInt(1).putInt(1).putInt(version[0])
            .putInt(version[1]).putInt(version[2]);
        b.put(field("Stand-in PLC", 32)).put(field(name, 16)).put(field(model, 16)).put(field(model, 16));
        try
        {
            b.put(InetAddress.getByName(bindAddress).getAddress());
        }
        catch (Exception e)
        {
            b.put(new byte[4]);
        }
        b.put((byte)ports.size());
        for (Port p : ports)
            b.put(ByteFormat.parseIp(p.ip)).put(ByteFormat.parseIp(p.mask)).put(ByteFormat.parseIp(p.gateway)).put(ByteFormat.parseBytes(p.mac, 6))
                .put((byte)p.flags).put(ByteFormat.parseIp(p.preferredDns)).put(ByteFormat.parseIp(p.alternateDns));
        return b.array();
    }

    private static byte[] field(String text, int length)
    {
        return java.util.Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), length);
    }

    /**
     * Port settings write: 0 done, -1 MAC of no port, -2 no such port, -3 DHCP not supported,
     * -5 address used by another port.
     */
    private byte[] writeConfig(WriteConfigRequest w)
    {
        int slot = w.getSlotNumber();
        Port target = slot >= 1 && slot <= ports.size() ? ports.get(slot - 1) : null;
        int status = ports.stream().noneMatch(p -> p.mac.equals(w.getMacAddress())) ? -1 : target == null ? -2
            : w.isDhcp() && (target.flags & 0x80) == 0 ? -3
            : ports.stream().anyMatch(p -> p != target && p.ip.equals(w.getIpAddress())) ? -5 : 0;
        if (status == 0)
        {
            target.ip = w.getIpAddress();
            target.mask = w.getSubnetMask();
            target.gateway = w.getGateway();
            target.flags = w.isDhcp() ? target.flags | 0x40 : target.flags & ~0x40;
            target.preferredDns = w.getPreferredDns();
            target.alternateDns = w.getAlternateDns();
        }
        Port shown = target != null ? target : ports.get(0);
        return ByteBuffer.allocate(24).putInt(0x1A2B).put(ByteFormat.parseIp(shown.ip)).put(ByteFormat.parseIp(shown.mask))
            .put(ByteFormat.parseIp(shown.gateway)).put(ByteFormat.parseBytes(shown.mac, 6)).put((byte)((shown.flags & 0x40) != 0 ? 1 : 0))
            .put((byte)status).array();
    }

    /**
     * The user list: with accounts, security is on and the passwords are stored the way a
     * converted project list stores them.
     */
    private byte[] users(short option)
    {
        UserAccountList list = new UserAccountList();
        list.setProjectVersion(0x04000000);
        list.getSecurityContext().setDownloadOption(true);
        list.getSecurityContext().setUploadOption(true);
        for (String spec : accounts)
        {
            String[] f = spec.split(":");
            UserAccount account = new UserAccount();
            account.setUserName(f[0]);
            account.setPassword(f[1]);
            account.setAccessMode(Integer.parseInt(f[2]));
            list.addUserAccount(account);
        }
        list.update();
        byte[] json = option == 2 ? new Gson().toJson(list).getBytes(StandardCharsets.UTF_8) : new byte[0];
        return ByteBuffer.allocate(12 + json.length).putShort((short)1).putShort(option).putInt(accounts.size()).putInt(0).put(json).array();
    }

    /**
     * Options: --bind ADDR, --port N, --discovery-port N, --usb-port N, --name TEXT, --model TEXT,
     * --mac 00:60:7A:00:00:01 (any separator, or none; by default 00 60 7A and the last three bytes
     * of the bind address), --ip/--mask/--gateway of port 1, --firmware 1.1.0.0,
     * --firmware-mode N, --run (switch in RUN), --not-ready, --user name:password:accessMode
     * (repeatable), --config-version 1.3.0.0, --program NAME, --project-dir DIR (drive C:), --module
     * group/base/slot:id:partNumber:version (repeatable; see ModuleRack).
     */
    public static void main(String[] args) throws Exception
    {
        StandInPlc plc = new StandInPlc();
        plc.port = 7700;
        plc.discoveryPort = -1;
        Port first = plc.ports.get(0);
        for (int i = 0; i < args.length; i++)
        {
            String option = args[i];
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (option)
            {
                case "--bind": plc.bindAddress = value; first.ip = value; i++; break;
                case "--port": plc.port = Integer.parseInt(value); i++; break;
                case "--discovery-port": plc.discoveryPort = Integer.parseInt(value); i++; break;
                case "--usb-port": plc.usbPort = Integer.parseInt(value); i++; break;
                case "--name": plc.name = value; i++; break;
                case "--model": plc.model = value; i++; break;
                case "--mac": first.mac = ByteFormat.formatBytes(ByteFormat.parseBytes(value, 6), " ", 16); i++; break;
                case "--ip": first.ip = value; i++; break;
                case "--mask": first.mask = value; i++; break;
                case "--gateway": first.gateway = value; i++; break;
                case "--firmware": plc.firmware = new VersionId(value); i++; break;
                case "--firmware-mode": plc.firmwareMode = Integer.parseInt(value); i++; break;
                case "--run": plc.switchStop = false; break;
                case "--not-ready": plc.ready = false; break;
                case "--user": plc.accounts.add(value); i++; break;
                case "--config-version": plc.configVersion = new VersionId(value); i++; break;
                case "--program": plc.programName = value; i++; break;
                case "--project-dir": plc.project.folder = new java.io.File(value); i++; break;
                case "--module": plc.rack.add(value); i++; break;
                default: throw new IllegalArgumentException("unknown option " + option);
            }
        }
        if (Arrays.asList(args).indexOf("--mac") < 0) // one MAC per bind address, as real CPUs have distinct MACs
            first.mac = "00 60 7A " + ByteFormat.formatBytes(Arrays.copyOfRange(InetAddress.getByName(plc.bindAddress).getAddress(), 1, 4), " ", 16);
        plc.start();
        System.out.println("Stand-in PLC " + plc.name + " on " + plc.bindAddress + ":" + plc.port
            + (plc.discoveryPort >= 0 ? ", discovery port " + plc.discoveryPort : "") + (plc.usbPort >= 0 ? ", USB endpoint " + plc.bindAddress + ":" + plc.usbPort : ""));
        Thread.currentThread().join();
    }
}
