/*
 * Base for the fragments of the add-food flow. While resumed, each fragment is registered with the
 * hosting AddFoodActivity3 as a state listener and as a config listener, and it is removed again
 * in onStop. Right after registering, it calls onChanged(false) so it renders the current state
 * without waiting for a notification. Helpers set or clear the error text of a MaterialEditText
 * found by id, and read a numeric field with -1 meaning empty.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.SharedPreferences;
import android.text.Editable;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.ui.callbacks.FoodStepsListener;

public abstract class AbstractAddFoodFragment extends AbstractCalneNiaFragment implements OnChangeListener, FoodStepsListener, SharedPreferences.OnSharedPreferenceChangeListener {

    protected static final String lineSeparator = System.lineSeparator();

    protected UnitSystem unitSystem;

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    protected String getAdMobUnitId() {
        // No ad unit id is supplied, which matches supportsAds returning false.
        return null;
    }

    protected void clearError(int textViewId) {
        // When the view or the field is missing, nothing happens and no error is raised; showError
        // below follows the same rule.
        final View fragmentView = getFragmentView();
        if (fragmentView != null) {
            MaterialEditText textView = fragmentView.findViewById(textViewId);
            if (textView != null) {
                textView.setError(null);
            }
        }
    }

    protected void showError(int textViewId, String message) {
        final View fragmentView = getFragmentView();
        if (fragmentView != null) {
            MaterialEditText textView = fragmentView.findViewById(textViewId);
            if (textView != null) {
                textView.setError(message);
            }
        }
    }

    protected AddFoodActivity3 getAddFoodActivity() {
        // Returns null while the fragment is detached, which is why the lifecycle methods below
        // check for null. The cast throws ClassCastException if the host is any other activity
        // type.
        return (AddFoodActivity3) getActivity();
    }

    /**
     * Reads a non-negative number. An empty or blank field returns -1, which can't be confused
     * with real input because negative values throw; zero is accepted. Unparsable or negative text
     * throws IllegalArgumentException whose message is the field title and error text.
     */
    protected double getDoubleAndConvert(int viewId, int titleId, int errorId) {
        LocalizedNumberDecimalEditText numberEditText = findViewById(viewId);
        Editable editable = numberEditText.getText();
        // A null Editable counts as empty, and trimming makes a whitespace-only field return -1 as
        // well.
        String s = (editable == null ? "" : editable.toString()).trim();
        if (s.isEmpty()) {
            return -1;
        }
        double result;
        try {
            result = numberEditText.getTextAsDouble();
        } catch (NumberFormatException e) {
            // The NumberFormatException is kept as the cause, and the message is the same one used
            // for negative values.
            throw new IllegalArgumentException(getString(titleId) + " " + getString(errorId), e);
        }
        if (result < 0) {
            throw new IllegalArgumentException(getString(titleId) + " " + getString(errorId));
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        AddFoodActivity3 addFoodActivity = getAddFoodActivity();
        if (addFoodActivity != null) {
            // Registration happens on every resume and is undone in onStop, so no notifications
            // arrive while the fragment is stopped.
            addFoodActivity.addStateListener(this);
            addFoodActivity.addConfigListener(this);
        }
        // Refreshes the fragment at once from the activity's current state.
        onChanged(false);
    }

    @Override
    public void onStop() {
        final AddFoodActivity3 addFoodActivity = getAddFoodActivity();
        if (addFoodActivity != null) {
            addFoodActivity.removeStateListener(this);
            addFoodActivity.removeConfigListener(this);
        }
        super.onStop();
    }

}
