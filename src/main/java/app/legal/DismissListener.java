/*
 * Button listener for dialogs that only dismisses the clicked dialog; it holds no state, so one
 * shared instance serves every caller.
 */
package app.legal;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
  public static final DismissListener INSTANCE = new DismissListener();

  private DismissListener() {}

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
