package dialog;

import android.content.DialogInterface;

/**
 * Receives the button clicks of the dialog fragments, together with the key that the caller gave
 * the dialog, so one activity can tell its dialogs apart.
 */
public interface DialogClickListener {

    void onClick(long callerKey, DialogInterface dialog, int which);
}
