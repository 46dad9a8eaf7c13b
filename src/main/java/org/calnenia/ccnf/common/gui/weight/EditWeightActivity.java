/*
 * Backs the screen for editing one day's body-weight entry, on top of the add-weight screen.
 * loadWeight picks a day: the "extraDisplayDate" intent extra, else the current date. It drops the
 * time of day and looks up the stored entry for that day, copying its values into the form weight.
 * originalWeightDate is set only when such an entry exists, and it drives the title, the copy and
 * delete menu items, and whether deletion is allowed. Delete runs in three steps: the lookup is
 * repeated, a yes/no dialog is shown, and onClick deletes by id and finishes with a result.
 * originalWeightDate survives recreation as epoch milliseconds, with -1 meaning none.
 */
package org.calnenia.ccnf.common.gui.weight;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Date;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dialog.IDialogClickListener;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfApplicationDelegate;
import org.calnenia.ccnf.common.io.data.BodyWeight;

public class EditWeightActivity extends AddWeightActivity implements IDialogClickListener {

    private static final String logTag = EditWeightActivity.class.getName();
    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Date of the stored entry currently shown; null when the form holds no stored entry (nothing
     * found for the day, copied, deleted, or the lookup failed or was cancelled).
     */
    private Date originalWeightDate;
    
    @Override
    protected int getTitleResourceId() {
        // Falls back to the add screen's title while no stored entry is loaded.
        return (originalWeightDate == null ? super.getTitleResourceId() : R.string.edit_weight_title);
    }
    
    /**
     * Does nothing when no stored entry is loaded. The entry is fetched again by date before
     * asking, and the dialog appears only if it still exists, so nothing is offered for deletion
     * once the entry is gone.
     */
    private void pressedDeleteButton() {
        if (originalWeightDate == null) {
            return;
        }
        // The prompt is built here, before the asynchronous lookup, from the delete text, a line
        // break and the formatted date, and is captured by the callback below.
        final StringBuilder message = new StringBuilder()
                .append(getString(R.string.weight_tab1_delete_text))
                .append(lineSeparator)
                .append(this.getDateFormatter().format(originalWeightDate, false));
        final String title = getString(R.string.display_button_delete);
        final IDataAccessCallback<BodyWeight> getWeightCb = new IDataAccessCallback<BodyWeight>() {
            @Override
            public void onSuccess(final BodyWeight result) {
                // A finishing activity can no longer host the dialog, so the prompt is skipped.
                if (isFinishing()) {
                    return;
                }
                if (result == null) {
                    return;
                }
                final Bundle bundle = new Bundle();
                // The same caller key is checked in onClick and also serves as the fragment tag,
                // so the dialog's answer is routed back to this delete flow.
                bundle.putLong("callerKey", 14857L);
                bundle.putString("titleString", title);
                bundle.putString("messageString", message.toString());
                final AlertYesNoDialogFragment dfm = new AlertYesNoDialogFragment();
                dfm.setArguments(bundle);
                try {
                    // Showing a fragment can throw once the activity state has been saved; the
                    // failure is only logged and no prompt appears.
                    dfm.show(getSupportFragmentManager(), Long.toString(14857L));
                } catch (final RuntimeException e) {
                    Log.e(logTag, "Display of dialog failed", e);
                }
            }
            
            @Override
            public void onFailure(final IDataAccessError error) {
                EditWeightActivity.this.handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // nothing to do here
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                // Both lookup results touch the UI, so success must arrive on the main thread.
                return true;
            }
        };
        this.getAppContext().getDataAccess().getWeightByDate(this, getWeightCb, originalWeightDate, false);
    }
    
    @Override
    public void onClick(final long caller, final DialogInterface dialog, final int which) {
        // Deletion needs all four conditions: this dialog, the positive button, a loaded entry and
        // a stored id above zero. Any other dialog answer goes to the parent class.
        if ((14857L == caller) && (DialogInterface.BUTTON_POSITIVE == which)
                && (originalWeightDate != null) && (getWeight().getId() > 0)) {
            final IDataAccessCallback<Void> cb = new IDataAccessCallback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                    ((ICcnfApplicationDelegate)CalneNiaStaticApplication.getInstance(getApplication(),
                            EditWeightActivity.this).getApplicationDelegate()).updateWidgets();
                    if (isFinishing()) {
                        return;
                    }
                    Toast.makeText(EditWeightActivity.this, R.string.weight_tab1_toast_delete, Toast.LENGTH_SHORT).show();
                    // The result tells the calling screen that an entry was deleted, plus the day
                    // it was on when that date is still known.
                    final Intent intent = new Intent();
                    intent.putExtra("extraDelete", true);
                    if (originalWeightDate != null) {
                        intent.putExtra("extraDisplayDate", originalWeightDate.getTime());
                    }
                    EditWeightActivity.this.setResult(Activity.RESULT_OK, intent);
                    // Both the weight and the original date are cleared before finishing, so this
                    // instance holds no deleted entry afterwards.
                    EditWeightActivity.this.weight = null;
                    originalWeightDate = null;
                    EditWeightActivity.this.finish();
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    EditWeightActivity.this.handleDataAccessError(error);
                }

                @Override
                public void onCancelled() {
                    // nothing to do here
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }   
            };
            this.getAppContext().getDataAccess().deleteWeight(this, cb, this.getWeight().getId());
        } else {
            super.onClick(caller, dialog, which);
        }
    }
    
    @Override
    protected void loadWeight(final IDataAccessCallback<Void> cb) {
        // When the weight already has a date, no lookup happens and the caller is completed at
        // once. If it asks for the UI thread and this is a background thread, the call is posted
        // to the main looper.
        if (this.getWeight().getDate() != null) {
            // a date has already been set
            if (cb.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                new Handler(Looper.getMainLooper()).post(() -> cb.onSuccess(null));
            } else {
                cb.onSuccess(null);
            }
            return;
        }
        // -1 marks a missing extra; only a positive timestamp is used. Without one the day falls
        // back to the weight's date, then to now.
        long extraDate = -1;
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extraDate = extras.getLong("extraDisplayDate", -1);
        }
        Date date;
        if (extraDate > 0) {
            date = new Date(extraDate);
        } else {
            date = this.getWeight().getDate();
            if (date == null) {
                date = new Date();
            }
        }
        // Only the day is kept, so a display date at 18:30 becomes that day's midnight. The lookup
        // and the form both use this value.
        final Date dateWithoutTime = DateUtil.removeTime(date);
        this.getWeight().setDate(dateWithoutTime);
        final IDataAccessCallback<BodyWeight> getWeightCb = new IDataAccessCallback<BodyWeight>() {
            @Override
            public void onSuccess(final BodyWeight result) {
                // No entry for the day: the form keeps the new date with its other values, and
                // delete and copy stay hidden.
                if (result == null) {
                    originalWeightDate = null;
                } else {
                    // Every stored field, the id included, is copied into the existing form object
                    // rather than replacing it, so code holding getWeight() sees the loaded
                    // values.
                    final BodyWeight b = getWeight();
                    b.setId(result.getId());
                    b.setDate(result.getDate());
                    b.setWeightKg(result.getWeightKg());
                    b.setBodyFatPercentage(result.getBodyFatPercentage());
                    b.setMusclePercentage(result.getMusclePercentage());
                    b.setWaterPercentage(result.getWaterPercentage());
                    b.setHipCm(result.getHipCm());
                    b.setWaistCm(result.getWaistCm());
                    b.setChestCm(result.getChestCm());
                    b.setUnderbustCm(result.getUnderbustCm());
                    b.setUpperArmCm(result.getUpperArmCm());
                    b.setThighCm(result.getThighCm());
                    b.setKneeCm(result.getKneeCm());
                    b.setCalfCm(result.getCalfCm());
                    b.setComment(result.getComment());
                    originalWeightDate = result.getDate();
                }
                // The caller always gets null on success; the loaded data lives in getWeight().
                cb.onSuccess(null);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                // Failure and cancellation both clear the original date, so deletion stays
                // disabled, and then pass on to the caller's callback.
                originalWeightDate = null;
                cb.onFailure(error);
            }

            @Override
            public void onCancelled() {
                originalWeightDate = null;
                cb.onCancelled();
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                // Thread choice is taken from the caller's callback, since this one only forwards
                // to it.
                return cb.callOnSuccessFromUiThread();
            }
        };
        this.getAppContext().getDataAccess().getWeightByDate(this, getWeightCb, dateWithoutTime, false);
    }

    @Override
    protected void onDestroy() {
        originalWeightDate = null;
        super.onDestroy();
    }
    
    @Override
    public void clearOriginalWeightDate() {
        this.originalWeightDate = null;
    }

    @Override
    public Date getOriginalWeightDate() {
        return originalWeightDate;
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // A failure in the parent's restore is only logged, so this class's own date is still
        // restored below.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (final BadParcelableException | IllegalStateException e) {
            // just log the exception and continue with the own state
            Log.e(logTag, "super.onRestoreInstanceState(...) failed", e);
        }
        // Only a positive timestamp restores a date; the -1 written by onSaveInstanceState, or any
        // value up to 0, yields null.
        final long date = savedInstanceState.getLong("originalWeightDate", -1);
        if (date > 0) {
            this.originalWeightDate = new Date(date);
        } else {
            this.originalWeightDate = null;
        }
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putLong("originalWeightDate", (originalWeightDate == null ? -1 : originalWeightDate.getTime()));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        // The edit menu is inflated before the parent adds its own items.
        menuInflater.inflate(R.menu.edit_weight, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The navigation drawer toggle gets the first chance to consume the item.
        if ((this.navDrawerToggle != null) && this.navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        final int id = item.getItemId();
        boolean consumed = true;
        if (id == R.id.copyItem) {
            // Copy turns the loaded entry into a new, unsaved entry for today. The original date
            // and id are cleared, so delete hides and a save cannot reuse the old id.
            clearOriginalWeightDate();
            this.getWeight().clearId();
            final Date dateWithoutTime = DateUtil.removeTime(new Date());
            this.getWeight().setDate(dateWithoutTime);
            this.refreshView();
        } else if (id == R.id.deleteButton) {
            // An IllegalArgumentException raised while starting the delete flow is logged, and the
            // item still counts as handled.
            try {
                pressedDeleteButton();
            } catch (IllegalArgumentException e) {
                Log.e(logTag, "Exception while deleting weight", e);
            }
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean consumed = super.onPrepareOptionsMenu(menu);
        // Hide copy item when today's date is selected
        boolean isToday = false;
        final Date date = this.getWeight().getDate();
        if (date != null) {
            isToday = DateUtils.isToday(date.getTime());
        }
        final boolean isDrawerOpen = isNavDrawerOpen();
        final MenuItem menuItem = menu.findItem(R.id.copyItem);
        if (menuItem != null) {
            menuItem.setVisible((this.originalWeightDate != null) && (! isToday) && (! isDrawerOpen));
        }
        final MenuItem deleteItem = menu.findItem(R.id.deleteButton);
        if (deleteItem != null) {
            deleteItem.setVisible((this.originalWeightDate != null) && (! isDrawerOpen));
        }
        return consumed;
    }
}
