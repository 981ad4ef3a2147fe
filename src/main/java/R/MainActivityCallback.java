/*
 * Adapter that delivers activity results and download results to static MainActivity
 * handlers. The kind selects the activity-result branch, while invoke ignores it.
 */
package R;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import kotlin.jvm.functions.Function1;

import com.eltevik.app.MainActivity;

public final class MainActivityCallback implements Function1, ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        // Kinds 1 and 2 expect an ActivityResult; any other kind expects a Boolean permission
        // grant, and a null there fails when it is unboxed.
        switch (kind) {
            case 1:
                MainActivity.onDocumentPickerResult(activity, (ActivityResult) result);
                break;
            case 2:
                MainActivity.onPhotoCaptured(activity, (ActivityResult) result);
                break;
            default:
                boolean granted = ((Boolean) result).booleanValue();
                MainActivity.onStoragePermissionResult(activity, granted);
                break;
        }
    }

    @Override
    public Object invoke(Object result) {
        return MainActivity.onHttpsDownloadResult(activity, (DownloadResult) result);
    }
}
