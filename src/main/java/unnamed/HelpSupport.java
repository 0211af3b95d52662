/*
 * Global entry point for showing help. A single registered subclass instance receives showHelp
 * calls, and the help directory comes from a system property or else a relative default path.
 * setHandler must run before showHelp, or the static handler is still null.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class HelpSupport
{
    protected static String helpDir;
    private static HashMap<String, Integer> helpIds = new HashMap<>();
    private static HelpSupport handler;

    static
    {
        helpDir = System.getProperty("com.renlalio.help.dir");
        if (helpDir == null)
            helpDir = "data" + File.separator + "help";
    }
    
    public static void showHelp(String context)
    {
        handler.showTopic(context);
    }
    
    public static void bindHelpKey(JComponent component, Action action)
    {
        // F1 fires while focus is anywhere inside the component, and is routed through the shared
        // "Help" action-map key.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "Help");
        component.getActionMap().put("Help", action);
    }
    
    protected static void setHandler(HelpSupport handler)
    {
        HelpSupport.handler = handler;
    }
    
    protected abstract String getHelpDir();
    
    protected abstract void showTopic(String context);
}
