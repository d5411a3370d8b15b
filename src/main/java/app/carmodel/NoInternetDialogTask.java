/*
 * Runnable that shows a no-internet dialog on a LaunchActivity. It appends the no-internet body
 * text to the message already in the dialog layout and hides the activity's progress bar before
 * showing. The dialog's button shows the progress bar again, dismisses the dialog and calls
 * checkAndLaunch to try once more.
 */
package app.carmodel;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.LaunchActivity;
import de.garvatia.gtk.fonts.PorscheNextTextView;

public class NoInternetDialogTask implements Runnable {
    public final LaunchActivity activity;

    public NoInternetDialogTask(LaunchActivity activity) {
        this.activity = activity;
    }

    public void run() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            LayoutInflater inflater = activity.getLayoutInflater();
            @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.pib_error_dialog, null);
            Button button = dialogLayout.findViewById(R.id.button);
            PorscheNextTextView tv = dialogLayout.findViewById(R.id.message);
            // Appends after the layout's own message with one space between the two texts.
            tv.setText(tv.getText() + " " + activity.getResources().getString(R.string.no_internet_body));
            // dialog parameters: custom view, not cancelable
            builder.setView(dialogLayout);
            // Not cancelable, so the dialog can only be left through the retry button.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            // The dialog reference is captured here, so the button can dismiss it before launching
            // again.
            button.setOnClickListener(v -> {
                try {
                    activity.progressBar.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                    activity.checkAndLaunch();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
            activity.progressBar.setVisibility(View.GONE);
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
