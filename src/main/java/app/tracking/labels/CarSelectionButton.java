/*
 * Labels for car selection controls, plus KEYS for building list entry keys.
 */
package app.tracking.labels;

public enum CarSelectionButton {
    CAR_SELECTION_DOWNLOAD_BUTTON,
    CAR_SELECTION_OPEN_BUTTON,
    CAR_SELECTION_HELP_BUTTON,
    CAR_SELECTION_PICKER,
    CAR_SELECTION_PICKER_DOWN_BUTTON,
    CAR_SELECTION_PICKER_UP_BUTTON,
    CAR_SELECTION_PICKER_FILTER_INPUT,
    CAR_SELECTION_DISCLAIMER_CONTINUE_BUTTON;

    public static final CarSelectionKeys KEYS = new CarSelectionKeys();


    public static final class CarSelectionKeys {
        private CarSelectionKeys() {
        }

        public final String entryKeyForText(String wkd) {
            // For example, WKD X1 yields LIST_ENTRY_WKD X1.
            return "LIST_ENTRY_" + wkd;
        }

        public final String entryKeyForModel(CarModel model) {
            // No separator is added because each CarModel name begins with an underscore: _911
            // yields LIST_ENTRY_911.
            return "LIST_ENTRY" + model.name();
        }
    }
}
