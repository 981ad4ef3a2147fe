package R;

import com.eltevik.app.MainActivity;

public final class MainActivityExitRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityExitRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onCheckForUpdate(activity);
                break;
            case 1:
                MainActivity.onPendingDownloadRestored(activity);
                break;
            default:
                // Writes the field directly, on the thread that runs this Runnable.
                activity.exitArmed = false;
                break;
        }
    }
}
