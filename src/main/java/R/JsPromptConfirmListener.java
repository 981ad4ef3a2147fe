package R;

import android.content.DialogInterface;
import android.text.Editable;
import android.webkit.JsPromptResult;
import android.widget.EditText;
import android.widget.TextView;

import com.eltevik.app.MainActivity;

public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * owner holds a JsPromptResult for kind 0 and a MainActivity otherwise; kind 0 also needs
     * input to be an EditText.
     */
    public final Object owner;
    public final TextView input;

    public JsPromptConfirmListener(Object owner, TextView input, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                Editable text = ((EditText) input).getText();
                // Missing text becomes the empty string, so confirm never receives null.
                String string = text != null ? text.toString() : null;
                if (string == null) {
                    string = "";
                }
                ((JsPromptResult) owner).confirm(string);
                break;
            }
            default:
                MainActivity.onUpdateDownloadCancelled((MainActivity) owner, input, dialog, which);
                break;
        }
    }
}
