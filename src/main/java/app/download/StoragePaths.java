package app.download;

/**
 * Known storage mount points.
 */
public class StoragePaths {
    public static class Mounts {
        /** Primary storage roots first, then the roots that removable cards are mounted at. */
        public static String[] roots = {
                "/storage/emulated/0",
                "/storage/sdcard0",
                "/mnt/sdcard",
                "/sdcard",
                "/storage/sdcard1",
                "/storage/extSdCard",
                "/mnt/extSdCard",
                "/mnt/external_sd",
        };
    }
}
