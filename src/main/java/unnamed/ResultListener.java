package unnamed;

import java.awt.Window;

/**
 * The result callback object.
 */
public interface ResultListener {

/**
 * Receive notice of result or input value from a modal frame or dialog.
 * @param w the originating window
 * @param data optional result data
 * @param result the result code
 */
void onResult(Window w, Object data, int result);

/**
 * Optional second result notice; does nothing by default.
 * @param w the originating window
 * @param data optional result data
 * @param result the result code
 */
default void onResultDefault(Window w, Object data, int result) {}

}
