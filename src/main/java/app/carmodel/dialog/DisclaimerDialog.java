/*
 * Shows a content package's legal page in a themed alert dialog and, once the user presses
 * continue, starts downloading that package. The package is looked up by the "uniqueName" argument
 * in the car store read at construction. Its page is loaded from a local file into a WebView that
 * serves as the dialog body. The continue handler calls the optional ContinueListener, queues the
 * download, dismisses the dialog, and passes the package name to the hosting activity when that
 * activity is an MCPActivity.
 */
package app.carmodel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.core.App;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.ContentPackageManager;
import app.carmodel.download.DownloadHelper;
import app.tracking.labels.CarSelectionButton;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MCPActivity;

import app.util.FileUtil;

public class DisclaimerDialog extends DialogFragment {
    public WebView webView;
    public ContentPackageManager appConfig;
    public ContinueListener continueListener;
    public Button continueButton;

    public DisclaimerDialog() {
        super();
        // The application context must be a GTKApp. The store is read once here, and
        // onCreateDialog looks packages up in it.
        appConfig = ((GTKApp) App.appContext).getCarStore();
    }

    public void setContinueListener(ContinueListener continueListener)
    {
        this.continueListener = continueListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);

        webView = new WebView(getContext());

        final Bundle arguments = getArguments();
        if (arguments != null) {
            final String uniqueName = arguments.getString("uniqueName");
            if (uniqueName != null) {
                final ContentPackage ContentPackage = appConfig.getPackage(uniqueName);
                builder.setView(webView);
                // After each page finishes loading, the view goes to FileUtil.pageLoaded. Any
                // failure there is printed and swallowed, so the dialog stays up.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            super.onPageFinished(view, url);
                            FileUtil.pageLoaded(view);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });
                webView.loadUrl("file:///" + ContentPackage.getLegalPagePath());

                builder.setPositiveButton(R.string.continueCap, (dialog, which1) -> {
                    try {
                        // The listener runs first, before the download is queued and before
                        // dismissal, while the fragment is still attached.
                        if (continueListener != null) {
                            continueListener.onContinue();
                        }
                        ContentPackage.enqueueDownload(DownloadHelper.DownloadType.ContentPackage, -1);
                        dismiss();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MCPActivity) {
                            ((MCPActivity) activity).showMyContentPath(ContentPackage.name);
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                });
            }
        }

            // show() both builds and displays the dialog. Its buttons exist only after this call,
            // so the styling below has to follow it.
            final AlertDialog dialog = builder.show();

            // button1 and BUTTON_POSITIVE name the same continue button. Its content description
            // is set to the enum constant's name.
            Button positiveButton = dialog.findViewById(android.R.id.button1);
            positiveButton.setContentDescription(CarSelectionButton.CAR_SELECTION_DISCLAIMER_CONTINUE_BUTTON.name());

            continueButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            continueButton.setTextColor(getResources().getColor(R.color.red));
            continueButton.setTypeface(ResourcesCompat.getFont(getContext(), R.font.porsche_next));

            return dialog;
    }

    public interface ContinueListener {
        void onContinue();
    }
}
