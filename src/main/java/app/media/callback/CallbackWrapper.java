package app.media.callback;

/**
 * Wraps a callback holder for the platform controller.
 */
public class CallbackWrapper<T extends CallbackRef> {
    public final T callbackRef;

    public CallbackWrapper(T callbackRef) {
        this.callbackRef = callbackRef;
    }
}
