package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The options kept across runs, in settings.properties beside the saved links file
 * (ProjectLink.defaultFile()). Keys: window.bounds ("x,y,width,height"), comm.timeout (seconds),
 * project.directory. Every change is saved at once; saving creates the folder.
 */
public class AppSettings
{
    /** Seconds; the timeout a link uses when nothing overrides ProjectLink.getGroupCount(). */
    static final int DEFAULT_COMM_TIMEOUT = 3;

    private static AppSettings instance;
    private final Properties values = new Properties();

    public static synchronized AppSettings getInstance()
    {
        if (instance == null)
            instance = new AppSettings();
        return instance;
    }

    /** Reads the file; a missing or unreadable file leaves every value at its default. */
    AppSettings()
    {
        try (Reader in = new FileReader(file(), StandardCharsets.UTF_8))
        {
            values.load(in);
        }
        catch (IOException e)
        {
        }
    }

    /** The saved window bounds, or null when none were saved. */
    public Rectangle getLastBounds()
    {
        try
        {
            String[] v = values.getProperty("window.bounds").split(",");
            return new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    public void setLastBounds(Rectangle r)
    {
        set("window.bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
    }

    public int getCommTimeout()
    {
        try
        {
            return Integer.parseInt(values.getProperty("comm.timeout"));
        }
        catch (NumberFormatException e)
        {
            return DEFAULT_COMM_TIMEOUT;
        }
    }

    public void setCommTimeout(int seconds)
    {
        set("comm.timeout", Integer.toString(seconds));
    }

    /** The last chosen project path, or null (the file chooser then opens the home folder). */
    public String getProjectDirectory()
    {
        return values.getProperty("project.directory");
    }

    public void setProjectDirectory(String path)
    {
        set("project.directory", path);
    }

    private static File file()
    {
        return new File(ProjectLink.defaultFile().getParentFile(), "settings.properties");
    }

    private synchronized void set(String key, String value)
    {
        values.setProperty(key, value);
        File file = file();
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8))
        {
            values.store(out, "PS Loader settings");
        }
        catch (IOException e)
        {
            AppLog.logException(e);
        }
    }
}
