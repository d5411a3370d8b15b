package app.callback;

/**
 * Argument-free action hook with no return value.
 */
public interface Callback {
    /**
     * Call invoked when some action should triggered
     */
    void invoke();
}
