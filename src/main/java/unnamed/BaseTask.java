/*
 * Drives file and directory transfers for one link by building request parameter vectors and
 * passing them to sendCommand, which blocks until handleReply stores the reply's payload and
 * result code in the task's shared fields. transferFile sends PUT_FILE, takes the handle from
 * index 0 of its payload and then sends the local file in numbered chunks. uploadFile sends
 * GET_FILE, takes the handle the same way and requests numbered chunks, writing each one into the
 * local file. Because every reply lands in the same fields, each step reads getPayload and
 * getResultCode before the next send. Result 0 means success, and any other code ends the transfer
 * and is returned.
 */
package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Runs directory and file transfers as a series of blocking exchanges; each send returns only
 * after handleReply has set the result of that request.
 */
public class BaseTask extends AbstractTask implements ReplyHandler {
    /**
     * Read once when the class loads; it sizes the read buffer for outgoing chunks and is also
     * sent as the last parameter of GET_FILE.
     */
    private static int chunkSize = Defaults.getChunkSize();

    private ProjectLink context = null;
    /**
     * Set only by transferFile; uploadFile leaves it unchanged.
     */
    private File localFile;

    public BaseTask(ProjectLink context) {
        // Every send of this task goes through this dispatcher, and its stopped state is checked
        // before each outgoing chunk.
        setDispatcher(AppContext.getDispatcher());
        this.context = context;
    }

    public File getFile() {
        return localFile;
    }

    public int addDirectory(String path) {
        return sendCreateDirectoryRequest(path);
    }

    public int transferFile(String path, File file) {
        localFile = file;
        int resultCode = sendPutFileRequest(path, file);
        // A failed PUT_FILE result is returned as it is and no chunk is sent; on 0 the handle at
        // payload index 0 names the destination in every chunk request.
        if (resultCode == 0) {
            Vector response = (Vector) getPayload();
            int destinationHandle = (Integer) response.get(0);
            resultCode = sendFileChunks(file, destinationHandle);
        }
        return resultCode;
    }

    public int uploadFile(String path, File file) {
        int resultCode = sendGetFileRequest(path, file);
        // As in transferFile, a failed GET_FILE result is returned unchanged, and on 0 the
        // payload's first element is the handle used for every chunk request.
        if (resultCode == 0) {
            Vector response = (Vector) getPayload();
            int sourceHandle = (Integer) response.get(0);
            resultCode = receiveFile(file, sourceHandle);
        }
        return resultCode;
    }

    @Override
    public void run() {

    }

    private int sendCreateDirectoryRequest(String path) {
        Vector params = new Vector();
        // Every request built here leaves index 0 null and puts a string's length just before the
        // string.
        params.add(null);
        params.add(path.length());
        params.add(path);
        sendCommand(Command.CommandType.CREATE_DIRECTORY, params, this);
        return getResultCode();
    }

    private int sendPutFileRequest(String destinationPath, File sourceFile) {
        Vector params = new Vector();
        params.add(null);
        params.add((int) sourceFile.length());
        params.add(destinationPath.length());
        params.add(destinationPath);
        sendCommand(Command.CommandType.PUT_FILE, params, this);
        return getResultCode();
    }

    private int sendFileChunks(File sourceFile, int destinationHandle) {
        int resultCode = 0;
        try (FileInputStream fis = new FileInputStream(sourceFile);) {
            int bytesIn = 0;
            int chunkIndex = 0;
            boolean endOfFile = false;
            byte[] buffer = new byte[chunkSize];
            byte[] bytes = new byte[0];
            // The loop stops on the first nonzero result or after the end marker: once read
            // reports no more data, a zero-length chunk is still sent. With a chunk size of 1024
            // and reads that fill the buffer, a 2560-byte file goes out as chunks 1 to 4 carrying
            // 1024, 1024, 512 and 0 bytes; an empty file sends only chunk 1 with 0 bytes.
            while (resultCode == 0 && endOfFile == false) {
                bytesIn = fis.read(buffer, 0, chunkSize);
                if (bytesIn > 0) {
                    bytes = new byte[bytesIn];
                    // A copy of exactly bytesIn bytes is sent, so the request never carries
                    // leftover tail bytes of the reused buffer.
                    System.arraycopy(buffer, 0, bytes, 0, bytesIn);
                }
                else {
                    bytesIn = 0;
                    bytes = new byte[0];
                    endOfFile = true;
                }
                // chunks are numbered from 1
                ++chunkIndex;
                resultCode = sendChunk(destinationHandle, chunkIndex, bytesIn, bytes);
            }
        }
        catch (FileNotFoundException e) {
            // A local file that cannot be opened gives 802; any other exception is logged and
            // gives 1.
            resultCode = 802;
        }
        catch (Exception e) {
            AppLog.logException(e);
            resultCode = 1;
        }
        return resultCode;
    }

    /**
     * Results 10, 903 and 1 are returned without reading the payload, and 8 is returned unchecked. Any
     * other reply must echo the handle at index 1 (else 805) and the chunk number at index 2 (else
     * 806). On result 0 the count at index 3 is added to the total only when it equals bytesIn; a
     * different count still returns 0.
     */
    private int sendChunk(int destinationHandle, int chunkIndex, int bytesIn, byte[] bytes) {
        int resultCode;
        sendChunkRequest(destinationHandle, chunkIndex, bytesIn, bytes);
        resultCode = getResultCode();
        if (resultCode == 10 || resultCode == 903) {
            return resultCode;
        }
        else if (resultCode == 1) {
            return 1;
        }
        else if (resultCode != 8) {
            Vector response = (Vector) getPayload();
            int returnedDestination = (Integer) response.get(1);
            if (returnedDestination != destinationHandle) {
                return 805;
            }
            else {
                int returnedChunkNumber = (Integer) response.get(2);
                if (returnedChunkNumber != chunkIndex) {
                    return 806;
                }
                else if (resultCode == 0) {
                    int returnedTransferCount = (Integer) response.get(3);
                    if (returnedTransferCount == bytesIn) {
                        addTransferredBytes(bytesIn);
                        return 0;
                    }
                }
            }
        }
        return resultCode;
    }

    private void sendChunkRequest(int destinationHandle, int chunkIndex, int bytesIn, byte[] bytes) {
        // Once the dispatcher is stopped, no request is sent; setting 903 here makes sendChunk
        // return it, which ends the chunk loop.
        if (getDispatcher().isStopped()) {
            setResultCode(903);
            return;
        }
        Vector params = new Vector();
        params.add(null);
        params.add(destinationHandle);
        params.add(chunkIndex);
        params.add(bytesIn);
        params.add(bytes);
        sendCommand(Command.CommandType.SEND_A_CHUNK, params, this);
    }

    private int sendGetFileRequest(String sourcePath, File destinationFile) {
        Vector params = new Vector();
        params.add(null);
        params.add(sourcePath.length());
        params.add(sourcePath);
        params.add(chunkSize);
        sendCommand(Command.CommandType.GET_FILE, params, this);
        return getResultCode();
    }

    private int receiveFile(File destinationFile, int sourceHandle) {
        int chunkIndex = 1;
        int resultCode = 0;
        FileOutputStream fos = null;
        try {
            // createNewFile only creates a missing file; the stream opened next truncates an
            // existing one, so the file ends up holding only the received chunks.
            destinationFile.createNewFile();
            fos = new FileOutputStream(destinationFile);
            while (true) {
                // Chunks are requested from 1, and the index advances only after a non-empty chunk
                // has been written. With two data chunks the requests are 1, 2 and 3, where chunk
                // 3 arrives empty and ends the loop with 0.
                sendReceiveChunkRequest(sourceHandle, chunkIndex);
                if (getResultCode() == 0) {
                    Vector response = (Vector) getPayload();
                    int returnedDestination = (Integer) response.get(0);
                    int returnedChunkNumber = (Integer) response.get(1);
                    // This local chunkSize is the byte count from the reply and hides the static
                    // field inside the loop; the bytes at index 3 are read only when it is
                    // positive.
                    int chunkSize = (Integer) response.get(2);
                    byte[] chunkBytes = new byte[0];
                    if (chunkSize > 0) {
                        chunkBytes = (byte[]) response.get(3);
                    }
                    // A matching handle with chunk number 0 and size 0 ends the transfer with 802,
                    // and it is checked before the chunk number so it is not reported as 806.
                    if (returnedDestination == sourceHandle && returnedChunkNumber == 0 && chunkSize == 0) {
                        resultCode = 802;
                        break;
                    }
                    else if (returnedDestination != sourceHandle) {
                        // a reply for another handle is skipped and the same chunk is requested again
                        resultCode = 805;
                        continue;
                    }
                    else if (returnedChunkNumber != chunkIndex) {
                        resultCode = 806;
                        break;
                    }
                    else if (chunkSize > 0) {
                        fos.write(chunkBytes, 0, chunkSize);
                        ++chunkIndex;
                    }
                    else {
                        resultCode = 0;
                        break;
                    }
                }
                else {
                    // Any nonzero reply result is reduced to 1 here, so the specific code is not
                    // passed on.
                    resultCode = 1;
                    break;
                }
            }
        }
        catch (FileNotFoundException e) {
            resultCode = 802;
        }
        catch (Exception e) {
            AppLog.logException(e);
            resultCode = 1;
        }
        // Closing in its own try logs a close failure without changing the result already chosen.
        try {
            if (fos != null) {
                fos.close();
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return resultCode;
    }

    private void sendReceiveChunkRequest(int sourceHandle, int chunkIndex) {
        Vector params = new Vector();
        params.add(null);
        params.add(sourceHandle);
        params.add(chunkIndex);
        sendCommand(Command.CommandType.RECEIVE_A_CHUNK, params, this);
    }

    @Override
    public void handleReply(Object context, Reply reply) {
        // The payload is stored before the result, because setting it releases the waiting sender, which
        // then reads it.
        setPayload(reply.getPayload());
        setFinalStatus(reply.getResultCode());
    }

    @Override
    protected ProjectLink getContext() {
        // sendCommand takes this link for each Request it builds, so every exchange of this task
        // addresses the same link.
        return context;
    }
}
