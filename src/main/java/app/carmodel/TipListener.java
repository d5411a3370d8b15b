/*
 * Declares a single callback, onAction, that takes no arguments.
 */
package app.carmodel;

public interface TipListener {

    void onAction();

}
