/*
 * Forwards a dialog button click to one of three static MainActivity update handlers. The handler
 * is picked by the kind fixed at construction, and the activity, the RemoteVersion and the click
 * arguments are passed along unchanged.
 */
package R;

import android.content.DialogInterface;

import com.eltevik.app.MainActivity;

public final class MainActivityClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final RemoteVersion version;

    public MainActivityClickListener(MainActivity activity, RemoteVersion version, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.version = version;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 goes to onUpdateFailedRetry and kind 1 to onUpdateFailedOpenInBrowser; every
        // other value, not only 2, lands on onUpdateDialogConfirmed.
        switch (kind) {
            case 0:
                MainActivity.onUpdateFailedRetry(activity, version, dialog, which);
                break;
            case 1:
                MainActivity.onUpdateFailedOpenInBrowser(activity, version, dialog, which);
                break;
            default:
                MainActivity.onUpdateDialogConfirmed(activity, version, dialog, which);
                break;
        }
    }
}
