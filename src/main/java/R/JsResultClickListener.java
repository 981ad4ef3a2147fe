package R;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsResultClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // WebChromeDelegate passes 2 for the alert button, 0 and 1 for the confirm buttons and 3
        // for the prompt's negative button.
        switch (kind) {
            case 0: {
                result.confirm();
                break;
            }
            case 1: {
                result.cancel();
                break;
            }
            case 2: {
                result.confirm();
                break;
            }
            default: {
                result.cancel();
                break;
            }
        }
    }
}
