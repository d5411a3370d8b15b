/*
 * Dialog click handler that, for any button pressed, has the UnzipTask it was given clean up its
 * files.
 */
package app.carmodel.download;

import android.content.DialogInterface;

public class ClickListener implements DialogInterface.OnClickListener {

    public final UnzipTask task;

    public ClickListener(final UnzipTask task) {
        this.task = task;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        task.cleanupFiles();
    }

}
