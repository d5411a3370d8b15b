/*
 * Resolves and creates the app's on-device directories and offers small file, stream and bitmap
 * helpers. getExternalPackagesDir picks a base directory from the external storage state, whether
 * the storage is removable, and the card mount roots in StoragePaths.Mounts.roots. It then creates
 * the directory with a .nomedia marker. getPackagesDir caches that result, and getSubDir,
 * getDisclaimerDir and getPictureDir build on it. The static instance field must be assigned
 * before the MovieFiles wrappers are used, because each of them goes through it.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("DefaultLocale")
public class AppStorage {
    /**
     * Set to true only when getExternalPackagesDir moves a path onto a card mount root. It is
     * static, so every instance sees the same value.
     */
    public static boolean sdCardFound = false;

    public File packagesDir = null;
    public File externalPackagesDir = null;
    /**
     * The shared instance that every MovieFiles method calls. No assignment appears here, so it
     * must be set before those methods run, or they throw NullPointerException.
     */
    public static AppStorage instance;

    public final Context context;
    public File cachedPictureDir = null;

    /**
     * Resolves the directory once and caches it in packagesDir. It passes the still-null field so
     * that getExternalPackagesDir computes a fresh path under the name "packages" without
     * preferring a card.
     */
    public File getPackagesDir() {
        if (packagesDir == null)
            packagesDir = getExternalPackagesDir(packagesDir, "packages", false);
        return packagesDir;
    }

    /**
     * Returns dir unchanged when it is non-null. Otherwise it chooses a location from the storage
     * state, creates it if needed and returns it. The directory may still be missing if mkdirs
     * fails, so callers get a File either way.
     */
    public final File getExternalPackagesDir(File dir, final String packageName, boolean preferSdCard) {
        if (dir != null) {
            return dir;
        }
        File externalFilesDir;

        boolean externalStorageAvailable = false;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
        }
        // Read-only media sets the flag but fails this second MEDIA_MOUNTED check, so it falls
        // through to the internal files directory.
        if (externalStorageAvailable && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            boolean isSdCard = false;
            try {
                // Any failure here leaves isSdCard false, so the storage is then treated as
                // non-removable.
                isSdCard = Environment.isExternalStorageRemovable();
            } catch (Throwable t) {
            }
            if (!isSdCard) {
                if (preferSdCard) {
                    // move the app specific path onto a card mount point, if one is known
                    externalFilesDir = context.getExternalFilesDir(packageName);
                    if (externalFilesDir != null) {
                        String absolutePath = externalFilesDir.getAbsolutePath();
                        // Strips the first matching root prefix. For example,
                        // "/mnt/x/Android/data/p/files/packages" with root "/mnt/x" leaves
                        // "/Android/data/p/files/packages", which is then appended to a card root.
                        for (String mountPoint : StoragePaths.Mounts.roots) {
                            if (absolutePath.startsWith(mountPoint)) {
                                absolutePath = absolutePath.substring(mountPoint.length());
                                break;
                            }
                        }
                        // Uses the first root whose lower-cased name contains "ex" or "card1". If
                        // none matches, the unmodified app-specific directory is kept and
                        // sdCardFound stays false.
                        for (String mountPoint : StoragePaths.Mounts.roots) {
                            String lowerCase = mountPoint.toLowerCase();
                            if (!lowerCase.contains("ex") && !lowerCase.contains("card1")) {
                                continue;
                            }
                            externalFilesDir = new File(mountPoint, absolutePath);
                            sdCardFound = true;
                            break;
                        }
                    }
                } else {
                    externalFilesDir = new File(context.getExternalFilesDir(null), packageName);
                }
            } else {
                // Removable primary storage is used as it is, without any remapping onto another
                // root.
                externalFilesDir = new File(context.getExternalFilesDir(null), packageName);
            }
        } else {
            // External storage is not mounted read-write, so the app's internal files directory is
            // used instead.
            externalFilesDir = new File(context.getFilesDir(), packageName);
        }

        // Covers the card-preferring branch when getExternalFilesDir returned null.
        if(externalFilesDir == null) externalFilesDir = new File(context.getFilesDir(), packageName);

        if (externalFilesDir.exists()) {
            return externalFilesDir;
        }
        // On failure it only logs and still returns the path. The .nomedia marker is written only
        // into a directory created here, never into one that already existed.
        if (!externalFilesDir.mkdirs()) {
            Log.e("com.example.io.IOUtis", "Directory not created");
        } else {
            try {
                // The empty .nomedia file hides the directory's media from the media scanner. A
                // failure to create it is ignored.
                new File(externalFilesDir, ".nomedia").createNewFile();
            } catch (IOException e) {
            }
        }
        return externalFilesDir;
    }

    /**
     * Copies in 32 KiB chunks until read returns -1 and returns the byte count. Neither stream is
     * closed. A write failure logs the bytes written so far and is rethrown, while read failures
     * propagate without logging.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {

        long totalRead = 0;
        final byte[] buffer = new byte[32768];
        int read = inputStream.read(buffer, 0, buffer.length);
        while (read != -1) {
            try {
                outputStream.write(buffer, 0, read);
                totalRead += read;
            } catch (IOException e) {
                Log.e("IOUtil", "Written bytes before IOException : " + totalRead);
                throw e;
            }
            read = inputStream.read(buffer, 0, buffer.length);
        }
        return totalRead;
    }

    public AppStorage(Context context) {
        this.context = context;
    }

     public Bitmap decodeResource(int resId) {
        return decodeResourceSampled(resId, 1);
    }

    /**
     * On OutOfMemoryError it retries with the sample size doubled, so the steps go 1, 2, 4 and so
     * on, each halving the decoded width and height again.
     */
    public final Bitmap decodeResourceSampled(int resId, int sampleSize) {
        try {
            InputStream rawResource = context.getResources().openRawResource(resId);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeStream(rawResource, null, options);
        } catch (OutOfMemoryError oome) {
            return decodeResourceSampled(resId, sampleSize * 2);
        }
    }

    /**
     * Returns the named child of the packages directory. A plain file with that name is deleted so
     * that a directory can take its place. A newly made directory also gets a .nomedia marker.
     */
    public File getSubDir(String subDirName) {
        File disclaimerDir = new File(getPackagesDir(), subDirName);

        if (disclaimerDir.exists() && disclaimerDir.isDirectory()) {
            return disclaimerDir;
        } else if (disclaimerDir.exists() && !disclaimerDir.isDirectory()) {
            disclaimerDir.delete();
        }

        disclaimerDir.mkdirs();

        try {
            new File(disclaimerDir, ".nomedia").createNewFile();
        } catch (IOException e) {
        }

        return disclaimerDir;
    }

    /**
     * Deletes children depth-first, then the directory itself. A path that is not a directory is
     * left untouched.
     */
    public void deleteRecursively(File task) {
        if (task.isDirectory()) {
            String[] files = task.list();
            for (int i = 0; i < files.length; i++) {
                File file = new File(task, files[i]);
                if (file.isDirectory()) {
                    deleteRecursively(file);
                }
                file.delete();
            }
            task.delete();
        }
    }

    public File getDisclaimerDir() {
        return getSubDir("disclaimer");
    }

    /**
     * Sizes the buffer from file.length() and decodes it with the platform default charset.
     * IOExceptions are printed, and the buffer is decoded regardless.
     */
    public String readText(File file) {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            in.read(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return new String(data);
    }

    /**
     * A sibling of the packages directory. This method does not create it.
     */
    public File getPictureDir() {
        return new File(getPackagesDir().getParentFile(), "PictureService");
    }

    /**
     * Static access to the files of the shared instance.
     */
    public static class MovieFiles {
        /**
         * Resolves to the "disclaimer" subdirectory of the packages directory.
         */
        public static File getDirectory() {
            return instance.getDisclaimerDir();
        }

        /** The package's directory, without a trailing separator. */
        public static String getPackageDir(String packageName) {
            return instance.getSubDir(packageName).getAbsolutePath();
        }

        public static String readText(File file) {
            return instance.readText(file);
        }

        public static void deleteRecursively(File dir) {
            instance.deleteRecursively(dir);
        }
    }
}
