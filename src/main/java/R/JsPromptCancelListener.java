package R;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import com.eltevik.app.MainActivity;

public final class JsPromptCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object owner;

    /**
     * Arguments come in (kind, owner) order, unlike the sibling listeners, which take the owner
     * first.
     */
    public JsPromptCancelListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                ((JsPromptResult) owner).cancel();
                break;
            }
            default:
                MainActivity.onFileChooserCancelled((MainActivity) owner, dialog);
                break;
        }
    }
}
