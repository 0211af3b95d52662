/*
 * Loads images, raw streams and localized text from the classpath. Text bundles are looked up for
 * the default locale and cached by name after the first successful load; a bundle that fails to
 * load is tried again on each call. getText falls back to a fixed placeholder when the bundle or
 * key is missing, and applies MessageFormat when parameters are given.
 */
package unnamed;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class Resources
{
    private static HashMap<String, PropertyResourceBundle> bundleCache = new HashMap<>();

    public static Image loadImage(String path)
    {
        return loadImageResource(path);
    }

    public static InputStream openResource(String path)
    {
        return Resources.class.getClassLoader().getResourceAsStream(path);
    }

    public static String getText(String bundleName, String key, Object... params)
    {
        String value = "UI Text Not Found";
        try
        {
            PropertyResourceBundle rb = bundleCache.containsKey(bundleName) ? bundleCache.get(bundleName) : loadBundle(bundleName);
            if (rb != null)
                value = rb.getString(key);
        }
        catch (Exception e)
        {
        }
        // With parameters, the text is fetched again without them, and only non-empty text is
        // passed to MessageFormat, so a missing key still yields the placeholder.
        if (params.length > 0)
        {
            String val = getText(bundleName, key);
            return (val == null || val.length() == 0) ? val : MessageFormat.format(val, params);
        }
        return value;
    }

    private static Image loadImageResource(String path)
    {
        ClassLoader cl = Resources.class.getClassLoader();
        URL url = cl.getResource(path);
        return (url != null) ? loadImageFromUrl(url) : null;
    }

    private static Image loadImageFromUrl(URL url)
    {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Image img = tk.getImage(url);
        // MediaTracker needs a component, so a throwaway panel serves. waitForAll blocks until
        // loading finishes or fails; interrupts and errors are ignored and the image is returned
        // as is.
        MediaTracker mt = new MediaTracker(new JPanel());
        mt.addImage(img, 0);
        try
        {
            mt.waitForAll();
        }
        catch (Exception e)
        {
        }
        return img;
    }

    private static PropertyResourceBundle loadBundle(String bundleName)
    {
        PropertyResourceBundle rb = null;
        try
        {
            rb = (PropertyResourceBundle)ResourceBundle.getBundle(bundleName, Locale.getDefault());
            // Only a successful lookup is cached: when getBundle throws, null is returned and
            // nothing is stored.
            bundleCache.put(bundleName, rb);
        }
        catch (Exception e)
        {
        }
        return rb;
    }
}
