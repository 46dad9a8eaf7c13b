package dialog;

import android.content.DialogInterface;

/**
 * Receives the button clicks of the dialog fragments that hand back a value (a text, a check box
 * state, an id ...), together with the key that the caller gave the dialog.
 */
public interface DialogCallbackListener {

    void onClick(long callerKey, DialogInterface dialog, int which, Object data);
}
