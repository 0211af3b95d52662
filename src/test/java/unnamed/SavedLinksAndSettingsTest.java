/*
 * Checks that AppSettings stores its values where a later AppSettings reads them, with user.home
 * pointed at a JUnit temporary folder for each test and restored after, so the real home folder is
 * not written.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The options, against a fresh home folder. */
class SavedLinksAndSettingsTest
{
    @TempDir
    Path home;
    private String realHome;

    @BeforeEach
    void freshHome()
    {
        realHome = System.getProperty("user.home");
        // Set before any AppSettings is made, so both instances in a test use the temporary
        // folder.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome()
    {
        System.setProperty("user.home", realHome);
    }

    @Test
    void settingsSurviveARestart()
    {
        AppSettings settings = new AppSettings();
        settings.setCommTimeout(12);
        settings.setLastBounds(new Rectangle(-20, 30, 800, 600));

        // A second instance stands for a restart: its values must come from what the setters
        // stored, the negative x included.
        AppSettings reloaded = new AppSettings();
        assertEquals(12, reloaded.getCommTimeout());
        assertEquals(new Rectangle(-20, 30, 800, 600), reloaded.getLastBounds());
    }
}
