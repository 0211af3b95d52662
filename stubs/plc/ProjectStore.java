package plc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.FileRequest;
import unnamed.Message;
import unnamed.ProjectLoadCompleteRequest;
import unnamed.ProjectLoadStartRequest;
import unnamed.ResolvePathRequest;

/**
 * Part of the stand-in PLC (see StandInPlc): its project storage. The CPU's drive C: is a folder
 * on this machine; the files of a project download are written there (the project files under
 * fw_image), and can be read back, looked up and put in folders. A download starts only in
 * download mode; with security on, the user the start names must have the right to download (or
 * upload); retentive data (SRAM option 1) needs a configuration version above 1.2.0.0. After a
 * download the program name (the system id) is the first file stored in fw_image, and CPUs with
 * firmware mode bit 2 report the loaded project in one status a moment later.
 */
public class ProjectStore
{
    /** A file being written or read: the last chunk done, and the chunk size for reading. */
    private static class OpenFile
    {
        final File file;
        final int chunkSize;
        int chunk;

        OpenFile(File file, int chunkSize)
        {
            this.file = file;
            this.chunkSize = chunkSize;
        }
    }

    private final StandInPlc plc;
    /** The folder standing for drive C:, made in the temporary folder on first use when null. */
    public volatile File folder;
    private final Map<Integer, OpenFile> open = new ConcurrentHashMap<>();
    private final AtomicInteger handles = new AtomicInteger();
    private volatile boolean loaded;
    private volatile String firstFile;

    ProjectStore(StandInPlc plc)
    {
        this.plc = plc;
    }

    /** The event bits of the next status: bit 29 once a loaded project is to be reported, else bit 31 (no event). */
    int nextEvent()
    {
        boolean report = loaded;
        loaded = false;
        return report ? 0x20000000 : 0x80000000;
    }

    /** The answer to a project or file request, or null for another request. */
    byte[] answer(Message request)
    {
        try
        {
            if (request instanceof ProjectLoadStartRequest)
                return start((ProjectLoadStartRequest)request);
            if (request instanceof ProjectLoadCompleteRequest)
            {
                if (!((ProjectLoadCompleteRequest)request).isUpload())
                {
                    if (firstFile != null)
                        plc.programName = firstFile;
                    if ((plc.firmwareMode & 2) != 0)
                        CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(() -> loaded = true);
                }
                return ints(0);
            }
            if (request instanceof ResolvePathRequest)
            {
                File file = resolve(((ResolvePathRequest)request).getPath());
                return ints(file.exists() ? 0 : 1, file.getPath().hashCode());
            }
            return request instanceof FileRequest ? file((FileRequest)request) : null;
        }
        catch (IOException e)
        {
            return ints(1, 0, 0);
        }
    }

    private byte[] start(ProjectLoadStartRequest start)
    {
        String user = start.getString(5, start.getPayloadSize() - 5);
        int right = start.isUpload() ? 1 : 2;
        int status = !start.isUpload() && plc.systemMode != 1 ? 3
            : !plc.accounts.isEmpty() && plc.accounts.stream().map(a -> a.split(":"))
                .noneMatch(a -> a[0].equals(user) && (Integer.parseInt(a[2]) & right) != 0) ? 2
            : !start.isUpload() && start.getSramOption() == 1 && plc.configVersion.getIntValue() <= 0x01020000 ? 4 : 0;
        if (status == 0 && !start.isUpload())
            firstFile = null;
        return ByteBuffer.allocate(44).putInt(status).put(Arrays.copyOf("C:\\".getBytes(), 32)).put("fw_image".getBytes()).array();
    }

    private byte[] file(FileRequest request) throws IOException
    {
        int handle = request.getHandle(), value = request.getValue();
        OpenFile file = open.get(handle);
        switch (request.getSubCode())
        {
            case 0x16: // create a folder
                File dir = resolve(request.getPath());
                dir.mkdirs();
                return ints(dir.isDirectory() ? 0 : 1, 0, 0);
            case 0x13: // put a file: value is its size
                File target = resolve(request.getPath());
                target.getParentFile().mkdirs();
                new FileOutputStream(target).close();
                handle = handles.incrementAndGet();
                open.put(handle, new OpenFile(target, 0));
                if (firstFile == null && target.getParentFile().getName().equals("fw_image"))
                    firstFile = target.getName();
                return ints(0, handle, value);
            case 0x17: // a chunk of it; a chunk sent again is not written again
                if (file == null)
                    return ints(1, handle, value);
                byte[] data = request.getFileData();
                if (value == file.chunk + 1)
                {
                    try (FileOutputStream out = new FileOutputStream(file.file, true))
                    {
                        out.write(data);
                    }
                    file.chunk = value;
                }
                return ints(0, handle, value, data.length);
            case 0x18: // get a file: value is the chunk size
                File source = resolve(request.getPath());
                if (!source.isFile())
                    return ints(1, 0, 0);
                handle = handles.incrementAndGet();
                open.put(handle, new OpenFile(source, value));
                return ints(0, handle, (int)source.length());
            case 0x19: // read a chunk; chunk 0 with no bytes for a handle of no file
                if (file == null)
                    return ints(0, handle, 0);
                byte[] all = Files.readAllBytes(file.file.toPath());
                int from = Math.min((value - 1) * file.chunkSize, all.length);
                byte[] chunk = Arrays.copyOfRange(all, from, Math.min(from + file.chunkSize, all.length));
                return ByteBuffer.allocate(12 + chunk.length).put(ints(0, handle, value)).put(chunk).array();
            default:
                return null;
        }
    }

    /** The file of a CPU path such as C:\fw_image\a.bin (either separator, drive optional). */
    private File resolve(String path) throws IOException
    {
        if (folder == null)
            folder = Files.createTempDirectory("plc").toFile();
        return new File(folder, path.replace('\\', '/').replaceFirst("^[A-Za-z]:", "").replaceAll("^/+", ""));
    }

    private static byte[] ints(int... values)
    {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values)
            b.putInt(v);
        return b.array();
    }
}
