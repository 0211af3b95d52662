package unnamed;

/**
 * Interface implemented by event consumers.
 */
public
interface EventHandler {
	
/**
 * Callback on device events.
 * @param source the event source
 * @param data the event data
 */
void onEvent(Object source, EventData data);

}
