/*
 * Provides the screen for entering one body-weight entry, with a date picker, a note dialog and a
 * save button. All edits go into a single lazily created BodyWeight, which registered listeners
 * receive in transferGuiValues and which is carried across activity recreation through the
 * saved-instance bundle. Saving first asks the data access layer for a stored entry of the same
 * date; if one exists, a yes/no dialog keyed 1107 must be confirmed before persistWeight runs.
 * persistWeight copies the GUI values, looks up the date again to take over the stored id and
 * secondary-server fields, then inserts or updates and returns the date to the caller. Dialog
 * answers come back through the two onClick overloads, which match on caller key and button.
 */
package org.calnenia.ccnf.common.gui.weight;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import datetime.LoadingListener;
import app.ui.callbacks.EditFoodListener;
import dialog.DialogCallbackListener;
import app.weightchart.DateProvider;
import app.weightchart.WeightHost;
import weightchart.EditStateListenerManager;

import java.io.Serializable;
import java.util.Calendar;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

public class AddWeightActivity extends AbstractNavDrawerActivity implements DatePickerDialog.OnDateSetListener, DialogCallbackListener, WeightHost {

    private static final String TAG = "AddWeightActivity"; //$NON-NLS-1$
    /**
     * Bundle key under which onSaveInstanceState stores the entry and onRestoreInstanceState reads
     * it back.
     */
    private static final String WEIGHT_CANDIDATE = "candidate"; //$NON-NLS-1$
    /**
     * Puts the overwrite question and the formatted date on separate lines of the dialog message.
     */
    private static final String lineSeparator = System.lineSeparator();

    /**
     * Entry being edited. It is null until getBodyWeight first creates it, or it is replaced by
     * the instance restored from the bundle.
     */
    private BodyWeight bodyWeight;
    private ShortDateWithDayOfWeekFormat dateFormat;
    /**
     * Fired with Boolean.FALSE by notifyEditStateChanged. Listeners added through
     * addLoadingListener also land here.
     */
    private final AbstractListenerManager editStateListeners = new EditStateListenerManager();
    /**
     * Date listeners are kept here, and transferGuiValues fires them with the shared BodyWeight.
     */
    private final AbstractListenerManager weightListeners = new WeightListenerManager();
    /**
     * Hosted component that owns the selected date. It is set through setDateProvider and cleared
     * in onDestroy; while it is null, both date actions log an error and return.
     */
    private DateProvider dateProvider;

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }


    /**
     * The entry is not taken from savedInstanceState here, because onRestoreInstanceState runs
     * after onCreate and restores it there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        devLog(TAG, "onCreate");
        setContentView(R.layout.add_weight_activity);
        // Needs the activity as context. It is handed to hosted views through getDateFormatOptions
        // and formats the date in the overwrite dialog.
        this.dateFormat = new ShortDateWithDayOfWeekFormat(this);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without a toolbar still works, but then no title or action bar is set.
        if (toolbar != null) {
            toolbar.setTitle(R.string.add_weight_title);
            setSupportActionBar(toolbar);
        }

        // init drawer:
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
    }

    /**
     * Loading listeners share the edit-state manager, so they receive the same Boolean.FALSE
     * events.
     */
    @Override
    public final void addLoadingListener(final LoadingListener listener)
    {
        this.editStateListeners.addListener(listener);
    }

    @Override
    public void setDateProvider(final DateProvider dateProvider)
    {
        this.dateProvider = dateProvider;
    }

    @Override
    public BodyWeight getBodyWeight()
    {
        // Creating on first access gives every caller, including the asynchronous save callbacks,
        // the same non-null instance.
        if (this.bodyWeight == null)
        {
            this.bodyWeight = new BodyWeight();
        }
        return this.bodyWeight;
    }

    @Override
    public final void addDateListener(final EditFoodListener listener)
    {
        this.weightListeners.addListener(listener);
    }

    @Override
    public final void removeDateListener(final EditFoodListener listener)
    {
        this.weightListeners.removeListener(listener);
    }

    @Override
    public ShortDateWithDayOfWeekFormat getDateFormatOptions()
    {
        return this.dateFormat;
    }

    @Override
    public long getDateForNextActivity()
    {
        // Epoch milliseconds of the entry's date, the same value sent back to the caller as
        // extraDisplayDate.
        return this.getBodyWeight().getDate().getTime();
    }

    @Override
    public final void removeLoadingListener(final LoadingListener listener)
    {
        this.editStateListeners.removeListener(listener);
    }

    /**
     * Final step of both the insert and the update path. It confirms with a toast, refreshes
     * widgets, returns RESULT_OK with the date under extraDisplayDate, and closes the screen.
     */
    private void showSaveToastAndFinish()
    {
        Toast.makeText(this, R.string.weight_tab1_toast_save, Toast.LENGTH_SHORT).show();
        this.getAppContext().getDataAccess().updateWidgets(this.getApplication(), this, getAppContext());
        final Intent i = new Intent();
        i.putExtra("extraDisplayDate", this.getBodyWeight().getDate().getTime());
        this.setResult(RESULT_OK, i);
        this.finish();
    }

    private void transferGuiValues()
    {
        // Focus moves to the dummy view before the listeners fire, so no input field keeps focus
        // while its value is read into the entry.
        final View viewGettingValuesFrom = this.findViewById(R.id.dummyView);
        if (viewGettingValuesFrom != null)
        {
            viewGettingValuesFrom.requestFocus();
        }

        // The shared BodyWeight is the single event argument each weight listener receives.
        this.weightListeners.fireEvent(new Object[]{this.getBodyWeight()});
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // Edits not yet transferred are copied before serializing. A validation
        // IllegalArgumentException is only logged here, so the state is still saved with whatever
        // the entry already holds.
        try
        {
            this.transferGuiValues();
        }
        catch (final IllegalArgumentException e)
        {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        outState.putSerializable(WEIGHT_CANDIDATE, this.getBodyWeight());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        // A failing base restore is logged and swallowed so the weight entry can still be
        // recovered from the bundle.
        try
        {
            super.onRestoreInstanceState(savedInstanceState);
        }
        catch (final BadParcelableException | IllegalStateException | IllegalArgumentException e)
        {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
        }
        final Serializable weightCandidateObject = savedInstanceState.getSerializable(WEIGHT_CANDIDATE);
        // The instanceof test also rejects a missing key, leaving bodyWeight as it was so
        // getBodyWeight can create it later.
        if (weightCandidateObject instanceof BodyWeight)
        {
            this.bodyWeight = (BodyWeight) weightCandidateObject;
        }
    }

    private void showDatePicker() {
        if (this.dateProvider == null) {
            Log.e(TAG, "No date listener set!");
            return;
        }
        final DateNoTime date = this.dateProvider.getDate();
        final Bundle dialogArguments = new Bundle();
        // The picker opens at the provider's current date in milliseconds. 1109 serves only as the
        // fragment tag.
        dialogArguments.putLong("currentDate", date.getTime());
        final DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(dialogArguments);
        try {
            fragment.show(this.getSupportFragmentManager(), Long.toString(1109L));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of dialog failed", e);
        }
    }

    /**
     * Reacts on a click on the date button and popup the date picker.
     *
     * @param view
     *            The view that was clicked
     */
    public void pressedDateButton(final View view) {
        this.showDatePicker();
    }

    @Override
    public void onDateSet(final DatePickerDialog datePickerDialog, int year, int month, int day) {
        if (this.dateProvider == null) {
            Log.e(TAG, "No date listener set!");
            return;
        }
        // Calendar months are zero-based, so month 0 from the picker sets January. Hour, minute
        // and second keep the current time of day; only the date fields are replaced before the
        // value is wrapped in DateNoTime.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // The chosen date goes to the provider, not directly to the entry.
        this.dateProvider.setDate(new DateNoTime(cal.getTime()));
    }


    /**
     * Runs on every resume and after a note is accepted.
     */
    private void notifyEditStateChanged()
    {
        this.editStateListeners.fireEvent(new Object[]{Boolean.FALSE});
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.notifyEditStateChanged();
    }

    @Override
    protected void onDestroy()
    {
        // All listeners and the provider are dropped before the base teardown, so no later event
        // reaches components of the destroyed screen.
        this.editStateListeners.clear();
        this.weightListeners.clear();
        this.dateProvider = null;
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first; only if it does not consume the item does the
        // base class handle it.
        boolean skip = navDrawerToggle != null && navDrawerToggle.onOptionsItemSelected(item);
        return skip || super.onOptionsItemSelected(item);
    }


    /**
     * Launches the {@link EditTextDialogFragment} to let the user add a note to the weight entry.
     *
     * @param view
     *            The "edit note" button view that was clicked
     */
    public void pressedEditNoteButton(final View view)
    {
        try
        {
            // Transfers values first so the note dialog and a later save see the current GUI
            // state; a validation failure is only logged.
            this.transferGuiValues();
        }
        catch (final IllegalArgumentException e)
        {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        final String dateString;
        final Calendar c = Calendar.getInstance();
        c.setTime(this.getBodyWeight().getDate().toDate());
        final char[] dateFormatOrder = DateFormatUtil.getDateFormatOrder(this);
        // Formats the entry's date in the user's day, month and year order for the dialog message.
        dateString = DateFormatUtil.formatDate(this.dateFormat, DateFormatUtil.DateValueFormat.FULL, dateFormatOrder, c, false, false);

        final Bundle args = new Bundle();
        // 1108 is both the caller key and the fragment tag; the onClick overload that takes input
        // matches it to store the note.
        args.putLong("callerKey", 1108L);
        args.putString("titleString", this.getString(R.string.list_consumptions_edit_note_title));
        args.putString("messageString", String.format(this.getString(R.string.list_consumptions_edit_note_text), dateString));
        args.putBoolean("multilineFlag", true);
        // Same 200-character cap that onClick enforces again on the returned text.
        args.putInt("maxCharsInt", 200);
        final String comment = this.getBodyWeight().getComment();
        // An existing note is prefilled after trimming; a null note leaves textString unset.
        if (comment != null)
        {
            args.putString("textString", comment.trim());
        }
        final EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(args);
        try
        {
            fragment.show(this.getSupportFragmentManager(), Long.toString(1108L));
        }
        catch (final RuntimeException e)
        {
            Log.e(TAG, "Display of dialog failed", e);
        }
    }

    /**
     * Saves the weight entry, asking before an existing entry of the same date is overwritten.
     *
     * @param view
     *            The save button
     */
    public void pressedSaveButton(final View view)
    {
        // The date is read from the entry as it stands when the button is pressed; GUI values are
        // copied only later in persistWeight.
        final DateNoTime dateTime = this.getBodyWeight().getDate();
        final IDataAccessCallback<BodyWeight> weightForDateCallback = new IDataAccessCallback<BodyWeight>()
        {
            public void onExistingWeightLoaded(final BodyWeight weight)
            {
                // The lookup finishes asynchronously, so a closing activity neither shows a dialog
                // nor saves.
                if (AddWeightActivity.this.isFinishing())
                {
                    return;
                }
                // No stored entry for this date, so the save goes ahead without asking.
                if (weight == null)
                {
                    AddWeightActivity.this.persistWeight();
                }
                else
                {
                    final String question;
                    final String overwrite;
                    try
                    {
                        final String dateTimeAsString;

                        question = AddWeightActivity.this.getString(R.string.weight_tab1_overwrite_text);

                        overwrite = AddWeightActivity.this.getString(R.string.weight_tab1_overwrite_title);

                        dateTimeAsString = AddWeightActivity.this.getDateFormatOptions().format(dateTime.toDate(), false);
                        final Bundle args = new Bundle();
                        args.putLong("callerKey", 1107L);
                        args.putString("titleString", overwrite);
                        // A positive answer reaches onClick with key 1107, which then calls
                        // persistWeight.
                        args.putString("messageString", question + lineSeparator + dateTimeAsString);
                        final AlertYesNoDialogFragment fragment = new AlertYesNoDialogFragment();
                        fragment.setArguments(args);
                        try
                        {
                            fragment.show(AddWeightActivity.this.getSupportFragmentManager(),
                                    Long.toString(1107L));
                        }
                        catch (final RuntimeException e)
                        {
                            Log.e(TAG, "Display of dialog failed", e);
                        }
                    }
                    catch (final IllegalStateException e)
                    {
                        return;
                    }
                    catch (final NullPointerException e)
                    {
                        return;
                    }
                }
            }

            public void onCancelled()
            {
                // ignored
            }

            public void onFailure(final IDataAccessError error)
            {
                AddWeightActivity.this.handleDataAccessError(error);
            }

            public void onSuccess(final BodyWeight weight)
            {
                this.onExistingWeightLoaded(weight);
            }

            // Requests that onSuccess be delivered on the UI thread, where the dialog is shown.
            public boolean callOnSuccessFromUiThread()
            {
                return true;
            }
        };
        final ICcnfDataAccess dataAccess = this.getAppContext().getDataAccess();
        dataAccess.getWeightByDate(this, weightForDateCallback, dateTime, false);
    }

    private void persistWeight()
    {
        try
        {
            this.transferGuiValues();
        }
        catch (final IllegalArgumentException e)
        {
            // A validation failure is shown as a snackbar with the exception message and stops the
            // save before any database call.
            if (!isFinishing())
            {
                SnackbarManager.show(Snackbar.with(this) // context
                        .type(SnackbarType.MULTI_LINE)
                        .text(e.getMessage())
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true), this);
            }
            return;
        }

        final IDataAccessCallback<BodyWeight> weightCallback = new IDataAccessCallback<BodyWeight>()
        {
            public void onWeightLoaded(final BodyWeight weight)
            {
                if (AddWeightActivity.this.isFinishing())
                {
                    return;
                }

                // A stored entry for the same date lends its id and secondary-server fields,
                // turning this save into an update of that row instead of a second entry for that
                // date.
                if (weight != null)
                {
                    AddWeightActivity.this.getBodyWeight().setId(weight.getId());
                    AddWeightActivity.this.getBodyWeight().setSecondaryServerStatus(weight.getSecondaryServerStatus());
                    AddWeightActivity.this.getBodyWeight().setSecondaryServerSource(weight.getSecondaryServerSource());
                }
                // An id of zero or below means no stored row, so the entry is inserted; otherwise
                // it is updated. For example, a new entry with id 0 and no match is inserted,
                // while a match with id 42 gives the entry id 42 and it is updated.
                if (AddWeightActivity.this.getBodyWeight().getId() <= 0L)
                {
                    final IDataAccessCallback<Long> insertCallback = new IDataAccessCallback<Long>()
                    {
                        public void onWeightInserted(final Long weightID)
                        {
                            AddWeightActivity.this.showSaveToastAndFinish();
                        }

                        public void onCancelled()
                        {
                            // ignored
                        }

                        public void onFailure(IDataAccessError error)
                        {
                            // Write failures call handleDataAccessError with the extra flag true;
                            // lookup failures use the one-argument form.
                            AddWeightActivity.this.handleDataAccessError(error, true);
                        }

                        public void onSuccess(Long weightID)
                        {
                            this.onWeightInserted(weightID);
                        }

                        public boolean callOnSuccessFromUiThread()
                        {
                            return true;
                        }
                    };
                    final ICcnfDataAccess dataAccess = AddWeightActivity.this.getAppContext().getDataAccess();
                    dataAccess.insertWeight(AddWeightActivity.this, insertCallback, AddWeightActivity.this.getBodyWeight());
                }
                else
                {
                    final IDataAccessCallback<Void> updateCallback = new IDataAccessCallback<Void>()
                    {
                        public void onWeightUpdated(final Void output)
                        {
                            AddWeightActivity.this.showSaveToastAndFinish();
                        }

                        public void onCancelled()
                        {
                            // ignored
                        }

                        public void onFailure(IDataAccessError error)
                        {
                            AddWeightActivity.this.handleDataAccessError(error, true);
                        }

                        public void onSuccess(Void output)
                        {
                            this.onWeightUpdated(output);
                        }

                        public boolean callOnSuccessFromUiThread()
                        {
                            return true;
                        }
                    };
                    final ICcnfDataAccess dataAccess = AddWeightActivity.this.getAppContext().getDataAccess();
                    dataAccess.updateWeight(AddWeightActivity.this, updateCallback, AddWeightActivity.this.getBodyWeight());
                }
            }

            public void onCancelled()
            {
                // ignored
            }

            public void onFailure(IDataAccessError error)
            {
                AddWeightActivity.this.handleDataAccessError(error);
            }

            public void onSuccess(BodyWeight weight)
            {
                this.onWeightLoaded(weight);
            }

            public boolean callOnSuccessFromUiThread()
            {
                return true;
            }
        };

        final ICcnfDataAccess dataAccess = this.getAppContext().getDataAccess();
        // Looks the date up again, using the entry's date after the GUI values were transferred.
        // The overwrite path reaches here from the dialog callback without the earlier lookup
        // result.
        dataAccess.getWeightByDate(this, weightCallback, this.getBodyWeight().getDate(), false);
    }

    @Override
    public void onClick(final long callerId, final DialogInterface dialog, final int whichButton)
    {
        // Only a positive answer in the overwrite dialog saves; every other dialog or button is
        // passed to the base class.
        if (callerId == 1107L && DialogInterface.BUTTON_POSITIVE == whichButton)
        {
            persistWeight();
        }
        else
        {
            super.onClick(callerId, dialog, whichButton);
        }
    }

    @Override
    public void onClick(final long callerId, final DialogInterface dialog, final int whichButton, final Object input)
    {
        // Only an accepted note dialog with String input is applied here.
        if (callerId == 1108L && DialogInterface.BUTTON_POSITIVE == whichButton && input instanceof String)
        {
            String humanInput = (String) input;
            // The text is trimmed, cut to 200 characters, then trimmed again because the cut can
            // end on spaces. For example, 205 characters with a space at index 199 yield 199
            // characters.
            humanInput = humanInput.trim();
            if (humanInput.length() > 200)
            {
                humanInput = humanInput.substring(0, 200);
            }
            this.getBodyWeight().setComment(humanInput.trim());
            // Lets edit-state listeners react to the changed note.
            this.notifyEditStateChanged();
        }
        else
        {
            super.onClick(callerId, dialog, whichButton, input);
        }
    }
}
