/*
 * Root label for the my-content screen, plus KEYS that build entry keys.
 */
package app.tracking.labels;

public enum MyContentButton {
    MY_CONTENT_ROOT;

    public static final MyContentKeys KEYS = new MyContentKeys();

    public static final class MyContentKeys {
        private MyContentKeys() {
        }

        public final String entryKeyForModel(CarModel model, String wkd) {
            // For example, _911 with wkd X1 yields LIST_ENTRY_911_X1.
            return "LIST_ENTRY" + model.name() + '_' + wkd;
        }
    }
}
