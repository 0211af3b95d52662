package com.renlalio.comm.data;

import com.renlalio.data.VersionId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.AppLog;

/**
 * A module firmware file (*.fw): a zip archive that holds {@code firmware.properties} and one
 * image per module. The properties name each module by its number n, from 1 on:
 * <pre>
 * format=1                      (optional; a higher format needs a newer program)
 * description=...               (optional)
 * module.n.id=0x6800FF42        the module id (module code) the image is for
 * module.n.partNumber=P2-550
 * module.n.version=1.2.0.0
 * module.n.image=p2-550.bin     the archive entry that holds the image
 * module.n.size=65536           the size of the image in bytes
 * module.n.features=1           (optional) the feature mask of the image, 0 by default
 * </pre>
 * A file is valid when it lists at least one module and every image is there with its size.
 * The file read from disk is shared by the views made for each CPU.
 */
public class FirmwareFile
{
	/** The highest format this program reads. */
	private static final int FORMAT = 1;

	private static class Image
	{
		String partNumber;
		VersionId version;
		String entry;
		int size;
		int features;
	}

	private final FirmwareFile base;
	private final File file;
	private final File imageDir;
	private final ZipFile zip;
	private final String description;
	private final Map<Integer, Image> images;
	private final boolean ready;
	private final boolean valid;
	private final boolean acceptsUnknown;
	private final List<File> extracted = new ArrayList<>();
	private volatile boolean closed;

	/**
	 * Reads a firmware file. A file that cannot be read is not valid.
	 * @param imageDir the folder the images are taken out to for a transfer; null for the
	 *            system's temporary folder
	 */
	public FirmwareFile(File file, File imageDir)
	{
		this.base = this;
		this.file = file;
		this.imageDir = imageDir;
		this.acceptsUnknown = false;
		images = new LinkedHashMap<>();
		ZipFile archive = null;
		Properties manifest = new Properties();
		boolean ok = false;
		int format = 0;
		try
		{
			archive = new ZipFile(file);
			ZipEntry entry = archive.getEntry("firmware.properties");
			try (InputStream in = archive.getInputStream(entry))
			{
				manifest.load(in);
			}
			format = Integer.parseInt(manifest.getProperty("format", "1").trim());
			for (int n = 1; manifest.containsKey("module." + n + ".id"); n++)
			{
				String key = "module." + n + ".";
				Image image = new Image();
				image.partNumber = manifest.getProperty(key + "partNumber", "");
				image.version = new VersionId(manifest.getProperty(key + "version").trim());
				image.entry = manifest.getProperty(key + "image").trim();
				image.size = Integer.parseInt(manifest.getProperty(key + "size").trim());
				image.features = Long.decode(manifest.getProperty(key + "features", "0").trim()).intValue();
				ZipEntry data = archive.getEntry(image.entry);
				if (data == null || data.getSize() != image.size)
					throw new IOException("image " + image.entry + " is missing or not of size " + image.size);
				images.put(Long.decode(manifest.getProperty(key + "id").trim()).intValue(), image);
			}
			ok = !images.isEmpty();
		}
		catch (Exception e)
		{
			// a damaged archive or manifest leaves the file not valid
		}
		zip = archive;
		description = manifest.getProperty("description");
		ready = format <= FORMAT;
		valid = ok && ready;
	}

	/**
	 * A view of a firmware file for one CPU, with its own extracted images.
	 * @param cpuVersion the firmware version of the CPU; this format sets no minimum, so it is
	 *            not checked
	 * @param acceptsUnknown true when the CPU, in service mode, may take the file's only image
	 *            for a module whose id is not known (0)
	 */
	public FirmwareFile(FirmwareFile base, VersionId cpuVersion, boolean acceptsUnknown)
	{
		this.base = base.base;
		this.file = base.file;
		this.imageDir = base.imageDir;
		this.zip = base.zip;
		this.description = base.description;
		this.images = base.images;
		this.ready = base.ready;
		this.valid = base.valid;
		this.acceptsUnknown = acceptsUnknown;
	}

	private Image image(int moduleId)
	{
		Image image = images.get(moduleId);
		return image == null && acceptsUnknown && moduleId == 0 && images.size() == 1 ? images.values().iterator().next() : image;
	}

	/** False when the file is of a format newer than this program reads. */
	public boolean isReady()
	{
		return ready;
	}

	public boolean isValid()
	{
		return valid;
	}

	/** True once the file is closed or gone from the disk. */
	public boolean isAborted()
	{
		return base.closed || !file.isFile();
	}

	/** The description of the file, or the part numbers and versions of its images. */
	public String getDescription()
	{
		return description != null ? description
			: images.values().stream().map(i -> i.partNumber + " " + i.version).collect(Collectors.joining(", "));
	}

	/** The ids of the modules the file has images for, in the order of the file. */
	public Collection<Integer> getModuleIds()
	{
		return new ArrayList<>(images.keySet());
	}

	public boolean supports(int moduleId)
	{
		return valid && image(moduleId) != null;
	}

	/** The version of the module's image, or null. */
	public VersionId getFirmwareVersion(int moduleId)
	{
		Image image = image(moduleId);
		return image == null ? null : image.version;
	}

	/** The size of the module's image in bytes, 0 without one. */
	public int getImageSize(int moduleId)
	{
		Image image = image(moduleId);
		return image == null ? 0 : image.size;
	}

	public int getFeatureMask(int moduleId)
	{
		Image image = image(moduleId);
		return image == null ? 0 : image.features;
	}

	/**
	 * The files to transfer for the module: its image, taken out to a folder of its own, which goes
	 * to the CPU under the image's name. An image that cannot be taken out gives a local file that
	 * does not exist.
	 */
	public List<ProjectFile> getPackages(int moduleId)
	{
		Image image = image(moduleId);
		if (image == null)
			return new ArrayList<>();
		File local = new File(imageDir != null ? imageDir : new File(System.getProperty("java.io.tmpdir")), new File(image.entry).getName());
		try (InputStream in = zip.getInputStream(zip.getEntry(image.entry)))
		{
			// a folder of its own keeps the image's name
			File folder = Files.createTempDirectory(local.getParentFile().toPath(), "fw").toFile();
			folder.deleteOnExit();
			local = new File(folder, local.getName());
			local.deleteOnExit();
			synchronized (extracted)
			{
				extracted.addAll(Arrays.asList(local, folder));
			}
			Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		return new ArrayList<>(Arrays.asList(new ProjectFile(local.getPath(), new File(image.entry).getName(), null, 0, false)));
	}

	/** Deletes the images this view has taken out. */
	public void release()
	{
		synchronized (extracted)
		{
			extracted.forEach(File::delete);
			extracted.clear();
		}
	}

	/** Releases the images and closes the file; the views made of it end too. */
	public void close()
	{
		release();
		closed = true;
		try
		{
			if (zip != null)
				zip.close();
		}
		catch (IOException e)
		{
			AppLog.logException(e);
		}
	}
}
