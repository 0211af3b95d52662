package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

/** Finds and waits for the components of the real windows a GUI test drives. */
class Gui
{
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** Polls until the supplier gives a non-null value; fails after ten seconds. */
    static <T> T await(Supplier<T> value) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            T v = value.get();
            if (v != null)
                return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The option pane of a message dialog that is showing. */
    static JOptionPane awaitMessage() throws InterruptedException
    {
        return await(() -> Stream.of(Window.getWindows()).filter(Window::isShowing)
                .map(w -> find(w, JOptionPane.class, p -> true)).filter(p -> p != null).findFirst().orElse(null));
    }
}
