package unnamed;

/**
 * Gives the program's request dispatcher.
 */
public class AppContext
{
    public static RequestDispatcher getDispatcher()
    {
        return SessionManager.getInstance();
    }
}
