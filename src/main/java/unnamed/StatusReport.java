package unnamed;

import com.renlalio.comm.data.ProjectFile;

/**
 * One status of a project transfer. Code 0 is success and 854 a step done; code 13 reports one
 * file, whose result is 854 when it was transferred. Other codes are failures (802 file not
 * found, 809 start refused, 810 not completed, 811 file transfer failed, 812 name not set, 815
 * connection lost, 906 CPU mode not changed). The data is the file list of the transfer.
 */
public class StatusReport
{
    private int code;
    private Object data;
    private ProjectFile file;
    private int fileResult;

    public StatusReport()
    {
    }

    public StatusReport(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    public ProjectFile getFile()
    {
        return file;
    }

    public int getFileResult()
    {
        return fileResult;
    }

    /** Names the file this report is about and its result. */
    public void setFileResult(ProjectFile file, int result)
    {
        this.file = file;
        this.fileResult = result;
    }
}
