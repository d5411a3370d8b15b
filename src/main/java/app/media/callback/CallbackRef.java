package app.media.callback;

/**
 * A holder of a controller callback, as MediaControllerCallback.CallbackHolder.
 */
public interface CallbackRef {
}
