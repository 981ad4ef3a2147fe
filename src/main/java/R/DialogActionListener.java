/*
 * Routes a dialog click to a static MainActivity handler chosen by kind, handing over the
 * activity, the dialog and which.
 */
package R;

import android.content.DialogInterface;

import com.eltevik.app.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public DialogActionListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 reaches onUpdateFailedDismissed and kind 1 reaches
        // onInstallPermissionSettingsClicked; any other value falls to
        // onInstallPermissionCancelled.
        switch (kind) {
            case 0:
                MainActivity.onUpdateFailedDismissed(activity, dialog, which);
                break;
            case 1:
                MainActivity.onInstallPermissionSettingsClicked(activity, dialog, which);
                break;
            default:
                MainActivity.onInstallPermissionCancelled(activity, dialog, which);
                break;
        }
    }
}
