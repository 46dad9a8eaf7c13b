/*
 * Text-entry dialog whose title, message, initial text, length limit and input style come from
 * fragment arguments. onCreateDialog checks the host and the arguments, then builds a
 * FormatRemovingEditText set up for number, password, multi-line or plain text, and places it in
 * an AlertDialog. OK and Cancel, and the toolbar OK button in multi-line mode, all end in onClick.
 * onClick reads the field and hands the text, the pressed button and the "callerKey" argument to
 * the activity's DialogCallbackListener.
 */
package org.calnenia.android.common.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import dialog.DialogCallbackListener;

import org.calnenia.android.common.R;
import org.calnenia.android.common.widget.FormatRemovingEditText;

public class EditTextDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

    /**
     * Created in onCreateDialog and read in onClick, so onClick relies on the dialog having been
     * built first.
     */
    private EditText inputField;

    /**
     * Dismisses first, then reports the positive button exactly as if the dialog's own OK button
     * had been pressed.
     */
    private void confirmFromToolbar(final AlertDialog dialog, final View view) {
        dialog.dismiss();
        this.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        final Activity activity = this.getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        final Editable editable = this.inputField.getText();
        // A null Editable is passed on as null text, not as an empty string.
        final String textString = editable == null ? null : editable.toString();

        final Bundle args = this.getArguments();
        // Stays 0 when there are no arguments or no "callerKey" entry.
        long callerKey = 0;
        if (args != null) {
            callerKey = args.getLong("callerKey");
        }

        ((DialogCallbackListener) activity).onClick(callerKey, dialog, which, textString);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final FragmentActivity activity = this.getActivity();

        if (activity == null || activity.isFinishing()) {
            return super.onCreateDialog(savedInstanceState);
        }

        this.devLog(activity, "EditTextDialogFragment", "onCreateDialog");

        if (!(activity instanceof DialogCallbackListener)) {
            throw new IllegalStateException("Surrounding activity has to be a OnClickListenerWithKeyAndObject!");
        }

        // The base class's dialog result is discarded; the AlertDialog built below is returned
        // instead.
        super.onCreateDialog(savedInstanceState);

        final Bundle args = this.getArguments();

        if (args == null) {
            throw new IllegalStateException("getArguments() returned null");
        }

        final String titleString = args.getString("titleString");

        if (titleString == null) {
            throw new IllegalStateException("title was not set");
        }

        final String messageString = args.getString("messageString");

        if (messageString == null) {
            throw new IllegalStateException("message was not set");
        }

        final boolean passwordFlag = args.getBoolean("passwordFlag", false);
        final int inputTypeInt = args.getInt("inputType", InputType.TYPE_NULL);
        final boolean multilineFlag = args.getBoolean("multilineFlag", false);
        final String textString = args.getString("textString");
        final int maxCharsInt = args.getInt("maxCharsInt", -1);

        this.inputField = new FormatRemovingEditText(activity);

        // An explicit input type wins over both flags. Only when inputType is TYPE_NULL are the
        // password flag and then the multi-line flag checked, in that order.
        if (inputTypeInt != InputType.TYPE_NULL) {

            this.inputField.setInputType(inputTypeInt);
            // For decimal numbers the key listener accepts only digits, dot and comma, so either
            // decimal separator can be typed.
            if (inputTypeInt == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
                this.inputField.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
            }

        } else if (passwordFlag) {

            this.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        } else if (multilineFlag) {

            // Default line count; it is raised to 5 when the measured edge exceeds 1280 pixels.
            int textLines = 4;

            final WindowManager windowManager = activity.getSystemService(WindowManager.class);
            if (windowManager != null) {

                final int screenshortestEdge;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android R and later the maximum window height is used; older versions
                    // read the default display's height through getSize. Either way the value is a
                    // height in pixels.
                    screenshortestEdge = windowManager.getMaximumWindowMetrics().getBounds().height();
                } else {
                    final Display display = windowManager.getDefaultDisplay();
                    final Point size = new Point();
                    display.getSize(size);
                    screenshortestEdge = size.y;
                }

                if (screenshortestEdge > 1280) {
                    textLines = 5;
                }
            }

            this.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            this.inputField.setSingleLine(false);
            this.inputField.setLines(textLines);
            // The field opens at 4 or 5 lines and may grow to 10.
            this.inputField.setMaxLines(10);
            this.inputField.setGravity(Gravity.LEFT | Gravity.TOP);

        } else {
            this.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        }

        // Values of 0 or below, including the -1 default, mean no limit.
        if (maxCharsInt > 0) {
            ((FormatRemovingEditText) this.inputField).setMaxCharacters(maxCharsInt);
        }

        if (textString != null) {
            // Initial text longer than the limit is cut to fit; with a limit of 5, "abcdefghij"
            // becomes "abcde".
            if (maxCharsInt > 0 && textString.length() > maxCharsInt) {
                this.inputField.setText(textString.substring(0, maxCharsInt));
            } else {
                this.inputField.setText(textString);
            }
        }

        // This fragment handles both buttons, so each one routes to onClick with the matching
        // which value.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(messageString)
                .setPositiveButton(R.string.common_ok, this)
                .setNegativeButton(R.string.common_cancel, this);

        ImageButton toolbarOkButton = null;

        // In multi-line mode a toolbar with its own OK button takes the place of the plain title.
        if (multilineFlag) {

            final LayoutInflater li = this.getLayoutInflater();
            final Toolbar toolbar = (Toolbar) li.inflate(R.layout.dialog_fragment_toolbar, null, false);
            toolbarOkButton = (ImageButton) toolbar.findViewById(R.id.toolbarOkButton);
            TextView titleTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
            titleTextView.setText(titleString);
            builder.setCustomTitle(toolbar);

        } else {

            builder.setTitle(titleString);
        }

        final AlertDialog dialog = builder.create();
        // Adds 20 pixels of spacing to the left and right of the input field.
        dialog.setView(this.inputField, 20, 0, 20, 0);

        if (dialog.getWindow() != null) {
            // Asks for the soft keyboard to be shown when the dialog opens.
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        if (toolbarOkButton != null) {
            toolbarOkButton.setOnClickListener(v -> this.confirmFromToolbar(dialog, v));
        }

        return dialog;

    }

}
