/*
 * A dialog button listener whose click handler does nothing, so pressing the button adds no action
 * of its own.
 */
package app.carmodel;

import android.content.DialogInterface;

public class EmptyDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public EmptyDialogClickListener(CarModelDownloadFragment carModelDownloadFragment) {
    }

    @Override
    public void onClick(DialogInterface _dialog, int which) {
        // ignore this. Dialog will be dismissed!
    }
}
