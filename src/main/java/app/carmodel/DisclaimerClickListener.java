/*
 * Dialog button handler that, on tap, shows the disclaimer for the package captured at
 * construction, through CarModelDownloadFragment.showDisclaimerFor, which first dismisses the
 * owning dialog; failures are only logged.
 */
package app.carmodel;

import android.content.DialogInterface;

import app.carmodel.download.ContentPackage;

public class DisclaimerClickListener implements DialogInterface.OnClickListener {

    public final CarModelDownloadFragment owner;
    public final ContentPackage download;

    public DisclaimerClickListener(final CarModelDownloadFragment theOwner, final ContentPackage theDownload) {
        owner = theOwner;
        download = theDownload;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        try {
            CarModelDownloadFragment.showDisclaimerFor(owner, download);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
