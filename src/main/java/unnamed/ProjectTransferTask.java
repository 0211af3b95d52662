package unnamed;

import com.renlalio.comm.data.PortBundle;
import com.renlalio.comm.data.ProjectFile;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.UserAccount;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Transfers project files between the PC and the CPU.
 */
public class ProjectTransferTask extends BaseTask implements EventHandler
{
	/** Current transfer session. */
	private FtpRequestData session = null;
	
	/** Transfer mode. */
	private int mode = 0;
	
	/** Timeout in seconds. */
	private int timeoutSeconds = Defaults.defaultTimeoutSeconds();
	
	/** True to emable file cache. */
	private boolean useCache = Defaults.defaultUseCache();
	
	/** True to emable file verification. */
	private boolean verifyFiles = Defaults.defaultVerifyFiles();
	
	/** Resume entry. */
	private ProjectFile resumeEntry;
	
	/**
	 * Constructor.
	 * @param session Transfer session.
	 * @param projectFiles List of project files.
	 * @param mode Transfer mode.
	 */
	public ProjectTransferTask(FtpRequestData session, Vector<ProjectFile> projectFiles,
		int mode)
	{
		// session must be non-null. Its target becomes the task's link before any setter runs.
		super(session.getTarget());
		setDispatcher(AppContext.getDispatcher());
		setSession(session);
		setFiles(projectFiles);
		setMode(mode);
		setThread(new Thread(this));
	}

	/**
	 * Constructor.
	 * @param session Transfer session.
	 * @param projectFiles List of project files.
	 * @param mode Transfer mode.
	 * @param resumeEntry Resume entry.
	 */
	public ProjectTransferTask(FtpRequestData session, Vector<ProjectFile> projectFiles,
		int mode, ProjectFile resumeEntry)
	{
		// resumeEntry is matched by identity in transferFiles, so it must be the same instance
		// held in projectFiles, not an equal copy.
		this(session, projectFiles, mode);
		this.resumeEntry = resumeEntry;
	}

	/**
	 * Getter for property mode.
	 * @return Value of property mode.
	 */
	public int getMode()
	{
		return mode;
	}
	
	/**
	 * Setter for property session.
	 * @param session New value of property session.
	 */
	public void setSession(FtpRequestData session)
	{
		this.session = session;
	}
	
	/**
	 * Setter for property mode.
	 * @param mode New value of property mode.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Task execution routine. All code that is executed in the thread
	 * is here.
	 */
	@Override
	public void run()
	{
		// Mode 0 downloads. Mode 1 checks that the files exist and then uploads. Any other mode
		// does nothing.
		if (getMode() == 0)
		{
			performDownload();
		}
		else if (getMode() == 1)
		{
			ProjectLink targetLink = session.getTarget();
			// With a root target the files are looked up directly under C:\, otherwise under
			// C:\fw_image.
			File root = new File("C:\\" + (isRootTarget() ? "" : "fw_image"));
			StatusHandler handler = (StatusHandler)session.getCallback();
			// allMatch stops at the first file whose FIND_FILE reply left a nonzero result code.
			// An empty file list matches, so the upload starts without any check.
			boolean filesOk = getFiles().stream().allMatch(projectFile ->
			{
				// Only the file name of the local path is kept, so "D:\proj\a.bin" is looked up as
				// "C:\fw_image\a.bin" for a non-root target.
				File f = new File(root, new File(projectFile.getLocalPath()).getName());
				runAfter(() -> 
					AppContext.getDispatcher().submit(new Request(targetLink,
						Command.CommandType.FIND_FILE, new Vector<>(Arrays.asList(f.getPath())),
						(s, reply) -> setResultCode(reply.getResultCode()))),
					0);
				return getResultCode() == 0;
			});
			if (filesOk)
			{
				performUpload();
			}
			else if (handler != null)
			{
				// Code 802 means at least one file was not found, and no upload is attempted.
				handler.handleStatus(targetLink,
					new StatusReport(802));
			}
		}
	}

	/**
	 * Downloads the project to the CPU.
	 */
	private void performDownload()
	{
		ProjectLink link = session.getTarget();
		StatusHandler handler =
			(StatusHandler)session.getCallback();
		String name = session.getName();
		if (name != null && name.length() > 0)
		{
			// Set the CPUVARIABLE to indicate the current project name.
			sendCpuVariable(link, name);
			if (getResultCode() != 0)
			{
				// Report exception.
				StatusReport report = new StatusReport();
				report.setCode(812);
				if (handler != null)
				{
					handler. handleStatus(link, report);
				}
				// Quit.
				return;
			}
		}

		// Start the download with the current user name.
		UserAccount user = UserAccount.currentUser();
		// With no current user the command carries length 0 and a null name.
		int length = 0;
		String userName = null;
		if (user != null)
		{
			userName = user.getUserName();
			length = userName.length();
		}
		int transferMode = session.getTransferMode();
		// Arguments go in the START_PROJECT_DOWNLOAD order: rate, flags, transfer mode, SRAM
		// option, name length, name.
		startDownload(link, session.getTransferRate(), session.getTransferFlags(),
			transferMode, session.getSramOption(), length, userName);
		if (getResultCode() != 0)
		{
			if (handler != null)
			{
				StatusReport report = new StatusReport();
				report.setCode(809);
				handler.handleStatus(link, report);
			}
			return;
		}

		// Transfer the files.
		transferFiles(link, handler);
		if (getResultCode() != 0)
		{
			if (handler != null)
			{
				StatusReport report = new StatusReport();
				report.setCode(811);
				handler.handleStatus(link, report);
			}
			return;
		}

		// Download is complete. Send done messages.
		String path = session.getPath();
		// A null path is sent as length 0. The path may hold the resume target set by
		// transferEntry.
		int value = 0;
		if (path != null)
		{
			value = path.length();
		}
		sendDownloadDone(link, session.getTransferType(), value, path);

		// 854 is reported once the done message succeeds, before any wait for the CPU task below.
		if (handler != null)
		{
			if (getResultCode() != 0)
			{
				StatusReport report = new StatusReport();
				report.setCode(810);
				handler.handleStatus(link, report);
				return;
			}
			StatusReport report = new StatusReport();
			report.setCode(854);
			handler.handleStatus(link, report);
		}

		int errorCode = 0;
		// Only links with firmware bit 2 wait for a completion event. scheduleTimeout presets 803,
		// so the result stays a failure unless an event clears it.
		if (link.hasFirmwareBit2())
		{
			// Wait for a reply from the task.
			scheduleTimeout(link, timeoutSeconds);
			errorCode = getResultCode();
		}

		// Report the final status.
		if (handler != null)
		{
			StatusReport report = new StatusReport();
			int code;
			if (errorCode == 0)
			{
				code = 0;
			}
			else
			{
				// 903 from onEvent (no event data) maps to 815, and any other nonzero code maps to
				// 810.
				code = (errorCode == 903) ? 815 :
					810;
			}
			report.setCode(code);
			handler.handleStatus(link, report);
		}
	}
	
	/**
	 * Uploads the project from the CPU.
	 */
	public void performUpload()
	{
		// One report carrying the file list is reused for every status sent from this method.
		StatusReport report = new StatusReport();
		Vector<ProjectFile> projectFiles = getFiles();
		report.setData(projectFiles);
			
		ProjectLink link = session.getTarget();
		StatusHandler handler =
			(StatusHandler)session.getCallback();

		// Start the upload with the current user name.
		UserAccount user = UserAccount.currentUser();
		int length = 0;
		String userName = null;
		if (user != null)
		{
			userName = user.getUserName();
			length = userName.length();
		}
		startUpload(link, session.getTransferRate(), session.getTransferMode(),
			length, userName);
		if (getResultCode() != 0)
		{
			if (handler != null)
			{
				// Report exception.
				report.setCode(getResultCode() == 903 ?
					903 : 809);
				handler.handleStatus(link, report);
			}
			return;
		}

		// Upload files.
		uploadFiles(link, handler);
		if (getResultCode() != 0)
		{
			// Report exception.
			if (handler != null)
			{
				// 802 is passed through, and every other upload failure collapses to 1.
				report.setCode(getResultCode() == 802 ?
					802 : 1);
				handler.handleStatus(link, report);
			}
			return;
		}
		
		// Upload is complete. Send done messages.
		String path = session.getPath();
		int len = 0;
		if (path != null)
		{
			len = path.length();
		}
		sendUploadDone(link, session.getTransferType(), len, path);

		if (handler != null)
		{
			int errorCode = getResultCode();
			int code;
			if (errorCode == 0)
			{
				code = 0;
			}
			else
			{
				code = (errorCode == 903) ? 815 :
					810;
			}
			
			// Report the final status.
			report.setCode(code);
			handler.handleStatus(link, report);
		}
	}

	/**
	 * Sets the CPUVARIABLE to indicate the current project name.
	 * @param link Communication link.
	 * @param name Project name.
	 */
	private void sendCpuVariable(ProjectLink link, String name)
	{
		Vector<Object> v = new Vector<>();
		// Parameter order is fixed: 1, the link's MAC address, then the project name.
		v.add(1);
		v.add(link.getMacAddress());
		v.add(name);

		// Send a command to the task to set the variable.
		sendCommand(Command.CommandType.SET_CPU_VARIABLE, v, this);
	}

	/**
	 * Starts download.
	 * @param link Communication link.
	 * @param rate Transfer rate.
	 * @param flags Transfer flags.
	 * @param transferMode Transfer mode.
	 * @param sramOption SRAM option.
	 * @param length Length of user name.
	 * @param userName User name.
	 */
	private void startDownload(ProjectLink link, int rate, int flags,
		int transferMode, int sramOption, int length, String userName)
	{
		Vector<Object> v = new Vector<>();
		v.add(rate);
		v.add(flags);
		v.add(transferMode);
		v.add(sramOption);
		v.add(length);
		v.add(userName);

		// Send the message to start download.
		sendCommand(Command.CommandType.START_PROJECT_DOWNLOAD, v, (device, reply) ->
		{
			// The reply holds the remote dir at 0, the local dir length at 1 and the local dir at
			// 2. A length of 0 falls back to "fw_image". handleReply runs whether or not a
			// parameter came back.
			Object param = reply.getPayload();
			if (param != null)
			{
				Vector<?> params = (Vector<?>)param;
				setRemoteDir((String)params.get(0));
				int localDirLength = (Integer)params.get(1);
				String localDir = localDirLength > 0 ? 
					(String)params.get(2) : "fw_image";
				setLocalDir(localDir);
			}
			
			handleReply(device, reply);
		});
	}

	/**
	 * Sends the DOWNLOAD_DONE message.
	 * @param link Communication link.
	 * @param transferType Transfer type.
	 * @param len Path length.
	 * @param path Path.
	 */
	private void sendDownloadDone(ProjectLink link, int transferType, 
		int len, String path)
	{
		Vector<Object> v = new Vector<>();
		v.add(transferType);
		v.add(len);
		v.add(path);

		// Send the done message.
		sendCommand(Command.CommandType.PROJECT_DOWNLOAD_DONE, v, this);
	}

	/**
	 * Copies the files to the CPU.
	 * @param link Communication link.
	 * @param handler Status handler to track the progress.
	 */
	private void transferFiles(ProjectLink link, StatusHandler handler)
	{
		// Get the files to transfer.
		Vector<ProjectFile> projectFiles = getFiles();
		StatusReport report = new StatusReport();
		report.setData(projectFiles);
		report.setCode(13);
		int result = 0;
		Set<File> allDirs = new HashSet<>();
		// One task and one directory set serve all entries, so a remote directory shared by
		// several entries is registered once.
		BaseTask task = new BaseTask(link);

		// Transfer all project files.
		for (ProjectFile pf : projectFiles)
		{
			// Transfer the file item.
			boolean resume = pf == resumeEntry;
			File file = new File(pf.getLocalPath());
			File targetDir = new File(pf.getRemotePath());
			String subDir = getTargetDir(pf);

			// The first failing entry is reported with result 1 and ends the loop. Later entries
			// get no report, and the final status is 1.
			if ((result = transferEntry(task, file, subDir, targetDir, allDirs,
				resume)) != 0)
			{
				if (handler != null)
				{
					report.setFileResult(pf, 1);
					handler.handleStatus(link, report);
				}
				result = 1;
				// Fail and quit.
				break;
			}
			if (handler != null)
			{
				report.setFileResult(pf, 854);
				handler.handleStatus(link, report);
			}
		}

		setFinalStatus(result);
	}

	/**
	 * Transfers a project file or directory.
	 * @param task Background task.
	 * @param localFile Local source file or directory.
	 * @param subDir Target subdirectory.
	 * @param remoteFile Remote target file.
	 * @param allDirs Set of directories being processed in this command.
	 * @param resume True to store the target path in the session.
	 * @return Error code.
	 */
	private int transferEntry(BaseTask task, File localFile, String subDir,
		File remoteFile, Set<File> allDirs, boolean resume)
	{
		// Stays 0 for a path that is neither a file nor a listable directory, so such an entry
		// counts as transferred.
		int result = 0;
		
		// Process the file.
		if (localFile.isFile())
		{
			// Copy the file.
			String targetDir;
			// With subDir "fw_image" and remote path "/a/b.bin", the target becomes
			// "fw_image/b.bin", using the platform separator.
			if (subDir != null)
			{
				targetDir = new File(subDir, remoteFile.getName()).getPath();
			}
			else
			{
				targetDir = remoteFile.getPath();
			}
			// Only a top-level entry can be the resume entry, because recursive calls pass false.
			if (resume)
			{
				session.setPath(targetDir);
			}
			result = transferFile(targetDir, localFile);
		}
		else if (localFile.listFiles() != null)
		{
			// Register the target directory.
			registerDirectories(task, remoteFile, allDirs);

			// Process each file in the directory recursively.
			for (File f : localFile.listFiles())
			{
				// Children keep the same subDir and are placed under remoteFile by name. The first
				// nonzero result ends the directory.
				result = transferEntry(task, f, subDir,
					new File(remoteFile, f.getName()), allDirs, false);
				if (result != 0)
				{
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Registers the directory and all its parent directories.
	 * @param task Background task.
	 * @param remoteDir Remote directory.
	 * @param allDirs Set of all directories.
	 */
	private void registerDirectories(BaseTask task, File remoteDir, Set<File> allDirs)
	{
		File parent = remoteDir.getParentFile();
		// Parents are registered first, so directories are added top-down. Recursion stops at a
		// path with no name segments, such as "C:\" or "/".
		if (parent != null && !allDirs.contains(parent)
			&& parent.toPath().getNameCount() > 0)
		{
			registerDirectories(task, parent, allDirs);
		}
		if (!allDirs.contains(remoteDir))
		{
			// Register the remote directory without its root prefix.
			AtomicReference<String> remotePath = new AtomicReference<>(remoteDir.getPath());
			Stream.of(File.listRoots()).map(e -> e.getPath())
				.filter(e -> remotePath.get().startsWith(e)).findFirst()
				.ifPresent(e -> remotePath.set(remotePath.get().substring(e.length())));
			task.addDirectory(remotePath.get());
			// The set keeps the unstripped File, so later membership checks compare full paths.
			allDirs.add(remoteDir);
		}
	}
	
	/**
	 * Starts upload.
	 * @param link Communication link.
	 * @param rate Transfer rate.
	 * @param transferMode Transfer mode.
	 * @param length Length of user name.
	 * @param userName User name.
	 */
	private void startUpload(ProjectLink link, int rate, int transferMode, 
		int length, String userName)
	{
		Vector<Object> v = new Vector<>();
		v.add(rate);
		v.add(transferMode);
		v.add(length);
		v.add(userName);

		// Send the message to start upload.
		sendCommand(Command.CommandType.START_PROJECT_UPLOAD, v, (device, reply) ->
		{
			Object param = reply.getPayload();
			if (param != null)
			{
				Vector<?> params = (Vector<?>)param;
				setRemoteDir((String)params.get(0));
				// For a root target the local dir is null. A length of 0 falls back to "fw_image".
				String localDir = (Integer)params.get(1) > 0 ?
					(isRootTarget() ? null : (String)params.get(2)) :
					"fw_image";
				setLocalDir(localDir);
			}
			
			handleReply(device, reply);
		});
	}

	/**
	 * Sends the UPLOAD_DONE message.
	 * @param link Communication link.
	 * @param transferType Transfer type.
	 * @param pathLength Path length.
	 * @param path Path.
	 */
	private void sendUploadDone(ProjectLink link, int transferType, int pathLength,
		String path)
	{
		Vector<Object> v = new Vector<>();
		v.add(transferType);
		v.add(pathLength);
		v.add(path);

		// Send the done message.
		sendCommand(Command.CommandType.PROJECT_UPLOAD_DONE, v, this);
	}
	
	/**
	 * Copies the files to the project directory.
	 * @param link Communication link.
	 * @param handler Status handler to track the progress.
	 */
	private void uploadFiles(ProjectLink link, StatusHandler handler)
	{
		// Get the files to transfer.
		StatusReport report = new StatusReport();
		Vector<ProjectFile> projectFiles = getFiles();
		report.setData(projectFiles);
		report.setCode(13);
		
		// Transfer all project files.
		int result = 0;
		for (ProjectFile pf : projectFiles)
		{
			// Decompose the path into segments.
	  		String path = pf.getLocalPath();
			File file = new File(path);
			String subDir = getTargetDir(pf);
			String fileName = file.getName();
			// Local directories are dropped: only the file name goes under subDir, or is used
			// alone when subDir is null.
			File fullPath = subDir != null ? new File(subDir, fileName) :
				new File(fileName);
			// Copy the file. The first failure stays the result of the upload.
			int fileResult = uploadFile(fullPath.getPath(), file);
			result = result != 0 ? result : fileResult;
			if (handler != null)
			{
				// The per-file result is 854 on success, otherwise the raw code from uploadFile.
				report.setFileResult(pf, fileResult == 0 ?
					854 : fileResult);
				handler.handleStatus(link, report);
			}
		}
		setFinalStatus(result);
	}
	
	/**
	 * Schedules a timeout for this task.
	 * @param link Communication link.
	 * @param timeout Timeout in seconds.
	 */
	private void scheduleTimeout(ProjectLink link, int timeout)
	{
		// Set the timeout status.
		setFinalStatus(803);

		// Find the suitable service binding.
		PortBundle bundle = RequestDispatcher.getPortBundle(link);
		// The 803 preset above stands unless onEvent later changes the result. Without a bundle or
		// timer, no listener is added.
		ReplyTimer handler = bundle != null ? bundle.getDisconnectHandler() : null;
		if (handler != null)
		{
			// Start the timer.
			handler.setTimeout(1000);
			try
			{
				// Start is delayed by the timeout in thousandths, so 30 seconds gives 30000. A
				// scheduling failure is only logged, and the listener is still added.
				runAfter(() -> handler.start(this), timeout * 1000);
			}
			catch (Exception exc)
			{
				AppLog.logException(exc);
			}
			handler.reset();
			handler.addListener(this);
		}
	}

	/**
	 * Handles an event and updates the result code.
	 * @param sender Event sender.
	 * @param event Event data, null if none.
	 */
	@Override
	public synchronized void onEvent(Object sender, EventData event)
	{
		// Synchronized so that result updates from listener calls do not interleave.
		if (event == null)
		{
			// Missing event data is treated as 903, which performDownload maps to 815.
			setResultCode(903);
		}
		else
		{
			int status = event.getEventModes();
			// With bit 31 set, the event leaves the result unchanged. Otherwise bit 29 selects
			// success (0) or 803.
			if ((status & 0x80000000) == 0)
			{
				setResultCode((status & 0x20000000) != 0 ?
					0 : 803);
			}
		}
	}
}
