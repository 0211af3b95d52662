/*
 * Writes the program's messages through one shared java.util.logging logger; init adds a file
 * handler in the folder of the saved links file, and a failure there is logged rather than thrown.
 */
package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's log. It writes to the console and, after init, to psloader.log in the folder of
 * the saved links file.
 */
public class AppLog
{
    public static final Level ERROR = Level.SEVERE;
    public static final Level WARNING = Level.WARNING;

    private static final Logger logger = Logger.getLogger("psloader");

    public static void init()
    {
        try
        {
            File dir = ProjectLink.defaultFile().getParentFile();
            dir.mkdirs();
            // The true argument appends, so earlier entries are kept across runs rather than
            // replaced.
            FileHandler handler = new FileHandler(new File(dir, "psloader.log").getPath(), true);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    public static void log(Level level, String message)
    {
        logger.log(level, message);
    }

    public static void logException(Throwable e)
    {
        // String.valueOf turns a null message into the text "null", so every entry has some
        // message text alongside the stack trace.
        logger.log(ERROR, String.valueOf(e.getMessage()), e);
    }
}
