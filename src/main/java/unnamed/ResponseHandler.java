package unnamed;

/**
 * Receives the events of a firmware upgrade task.
 */
public interface ResponseHandler
{
    void onEvent(Object sender, DeviceEvent event);
}
