package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.comm.data.ProjectLink;

import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Add CPU and the options, against a fresh home folder. */
class SavedLinksAndSettingsTest
{
    @TempDir
    Path home;
    private String realHome;

    @BeforeEach
    void freshHome()
    {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome()
    {
        System.setProperty("user.home", realHome);
    }

    @Test
    void addedCpuIsSavedAndLoadsBack() throws Exception
    {
        List<ProjectLink> saved = new ArrayList<>();
        CpuPickerDialog[] dialog = new CpuPickerDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new CpuPickerDialog(null, saved, "Add CPU", -1));
        Thread modal = new Thread(() -> dialog[0].setVisible(true));
        modal.start();
        Gui.await(() -> dialog[0].isShowing() ? dialog[0] : null);
        SwingUtilities.invokeAndWait(() -> {
            Gui.find(dialog[0], IpAddressField.class, f -> true).setText("10.0.0.005");
            Gui.find(dialog[0], JTextField.class, f -> !(f instanceof IpAddressField)).setText("7705");
            Gui.find(dialog[0], JButton.class, b -> b.getText().equals("OK")).doClick();
        });
        modal.join(10000);

        saved.add(dialog[0].getSelectedCpu());
        ProjectLink.saveToFile(ProjectLink.defaultFile(), saved);
        List<ProjectLink> loaded = ProjectLink.loadFromFile(ProjectLink.defaultFile());
        assertEquals(saved, loaded);
        assertEquals("10.0.0.5,7705", loaded.get(0).toRecord());
    }

    @Test
    void settingsSurviveARestart()
    {
        AppSettings settings = new AppSettings();
        settings.setCommTimeout(12);
        settings.setLastBounds(new Rectangle(-20, 30, 800, 600));

        AppSettings reloaded = new AppSettings();
        assertEquals(12, reloaded.getCommTimeout());
        assertEquals(new Rectangle(-20, 30, 800, 600), reloaded.getLastBounds());
    }
}
