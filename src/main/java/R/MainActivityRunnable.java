package R;

import com.eltevik.app.MainActivity;

public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final RemoteVersion version;

    public MainActivityRunnable(MainActivity activity, RemoteVersion version, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.version = version;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onStartInAppUpdate(activity, version);
                break;
            default:
                MainActivity.onResumePendingUpdate(activity, version);
                break;
        }
    }
}
