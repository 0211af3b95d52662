package unnamed;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/**
 * The program's help: shows the page of a topic in one help window. A topic's page is
 * &lt;topic&gt;.html in the help folder (HelpSupport: system property com.renlalio.help.dir,
 * default data/help); no topic shows index.html. The folder is looked up on disk first, then on
 * the class path, where the default pages ship.
 */
public class AppShell extends HelpSupport
{
    private static JFrame window;
    private static JEditorPane page;

    static
    {
        setHandler(new AppShell());
    }

    /** Declared here so that the first call registers this class as the help handler. */
    public static void showHelp(String topic)
    {
        HelpSupport.showHelp(topic);
    }

    /** Closes the help window. */
    public static void shutdown()
    {
        if (window != null)
            window.dispose();
    }

    @Override
    protected String getHelpDir()
    {
        return helpDir;
    }

    @Override
    protected void showTopic(String context)
    {
        String name = (context == null ? "index" : context) + ".html";
        File file = new File(getHelpDir(), name);
        if (window == null)
        {
            page = new JEditorPane();
            page.setEditable(false);
            page.addHyperlinkListener(e -> {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                    show(e.getURL(), e.getDescription());
            });
            window = new JFrame("PS Loader Help");
            // Stays usable while a modal dialog, such as the firmware update, is open.
            window.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
            window.add(new JScrollPane(page));
            window.setSize(640, 480);
            window.setLocationByPlatform(true);
        }
        try
        {
            show(file.isFile() ? file.toURI().toURL()
                : AppShell.class.getResource("/" + getHelpDir().replace(File.separatorChar, '/') + "/" + name), name);
        }
        catch (IOException e)
        {
            AppLog.logException(e);
        }
        window.setVisible(true);
        window.toFront();
    }

    private static void show(URL url, String name)
    {
        try
        {
            page.setPage(url);
        }
        catch (IOException | RuntimeException e)
        {
            page.setContentType("text/html");
            page.setText("<html><body><p>No help page " + name + " was found.</p></body></html>");
        }
    }
}
