package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Project files. A PSLoader project (.adprx) is a zip archive that holds config.properties
 * (CPU_MODEL, SCAN_KIT) and the project files, in folders or not.
 */
public class ProjectArchive
{
    public enum ArchiveFormat
    {
        PSLOADER
    }

    /**
     * Unpacks the archive into the folder outDir. Returns 0 when done, 1 when the file is not an
     * archive of the format (not a zip, or no config.properties) or cannot be unpacked.
     */
    public static int unpack(String path, ArchiveFormat format, String outDir)
    {
        Path out = new File(outDir).toPath();
        try (ZipFile zip = new ZipFile(path))
        {
            if (zip.getEntry("config.properties") == null)
                return 1;
            for (ZipEntry entry : Collections.list(zip.entries()))
            {
                Path target = out.resolve(entry.getName());
                if (entry.isDirectory())
                    Files.createDirectories(target);
                else
                {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip.getInputStream(entry), target);
                }
            }
            return 0;
        }
        catch (IOException e)
        {
            AppLog.log(AppLog.WARNING, "Cannot unpack " + path + ": " + e.getMessage());
            return 1;
        }
    }

    /** Deletes the folder with the files unpacked into it, the deepest first. */
    public static void deleteFolder(Path folder)
    {
        try (Stream<Path> files = Files.walk(folder))
        {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        catch (IOException e)
        {
        }
    }
}
