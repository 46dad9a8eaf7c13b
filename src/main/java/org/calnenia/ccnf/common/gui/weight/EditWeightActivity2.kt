/*
 * Edits the weight entry for a date passed in the launching intent, keeping the screen state in an
 * EditWeightViewModel that this activity shares with its fragment. onCreate gives up with
 * RESULT_CANCELED when the date is missing or not positive. Otherwise it builds the view model
 * through WeightViewModelFactory and gives it weak references to the activity and app context.
 * Date picks, menu items and dialog button callbacks are then passed to the view model, which
 * copies, saves or deletes the entry and updates its comment.
 */
package org.calnenia.ccnf.common.gui.weight

import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.fourmob.datetimepicker.date.DatePickerDialog

import dialog.DialogCallbackListener
import dialog.DialogClickListener

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity

import app.weightchart.EditWeightViewModel
import app.weightchart.WeightViewModelFactory

class EditWeightActivity2 :
    AbstractNavDrawerActivity(),
    DatePickerDialog.OnDateSetListener,
    DialogCallbackListener,
    DialogClickListener {

    private lateinit var viewModel: EditWeightViewModel

    override fun getAdMobUnitId(): Nothing? {
        return null
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    override fun getDateForNextActivity(): Long {
        // Returns 0 when onCreate stopped early, for example for a missing date, because the view
        // model is never created in that case.
        return if (::viewModel.isInitialized) viewModel.getWeightDate().getTime() else 0L
    }

    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devLog("EditWeightActivity2", "onCreate")
        setContentView(R.layout.edit_weight_activity)
        val intent = this.intent
        // Missing extras and a missing key both give -1, so the check below rejects them the same
        // way as a zero date.
        val displayDateLong = intent.extras?.getLong("extraDisplayDate", -1L) ?: -1L
        devLog("EditWeightActivity2", "displayDateLong = $displayDateLong")
        if (displayDateLong <= 0L) {
            Log.e("EditWeightActivity2", "Called EditWeightActivity2 without a date, $displayDateLong")
            this.setResult(RESULT_CANCELED)
            this.finish()
            return
        }

        // The provider is scoped to this activity, so the fragment gets this same instance when it
        // asks with the activity as owner. The factory is only used if no instance exists yet.
        viewModel = ViewModelProvider(this, WeightViewModelFactory(this, this.appContext, displayDateLong, this, Bundle()))[EditWeightViewModel::class.java]

        // Weak references keep the view model from holding the activity alive. They are set again
        // on every onCreate, so after a recreation they point at the new activity.
        viewModel.setContextRef(WeakReference(this))
        viewModel.setAppContextRef(WeakReference(this.appContext))

        val toolbar: Toolbar? = this.findViewById(R.id.toolbar)
        if (toolbar != null) {
            this.setTitle(R.string.edit_weight_title)
            this.setSupportActionBar(toolbar)
        }
        this.initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_weight, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The picker's monthOfYear goes straight into Calendar.MONTH, which counts January as 0. The
     * Calendar starts at the current instant and keeps its time of day, so picking today gives a
     * moment slightly before the Date() below and is accepted. Picking tomorrow is refused with a
     * toast.
     */
    override fun onDateSet(datePickerDialog: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        if (!this.isFinishing) {
            val selectedDate = Calendar.getInstance()
            selectedDate.set(Calendar.YEAR, year)
            selectedDate.set(Calendar.MONTH, monthOfYear)
            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val selectedDateTime = selectedDate.time
            if (selectedDateTime.after(Date())) {
                if (!this.isFinishing) {
                    Toast.makeText(this, R.string.weight_tab1_error_future, Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                // After a valid date is stored, focus moves to the weight field so the value can
                // be typed next.
                viewModel.setDate(DateNoTime(selectedDateTime))
                val viewToFocus: View? = this.findViewById<EditText>(R.id.weightValueEditText)
                viewToFocus?.requestFocus()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle is checked first, so a tap on the toolbar's drawer icon opens the
        // drawer and never reaches the menu items.
        if (this.navDrawerToggle?.onOptionsItemSelected(item) == true) {
            return true
        }

        when (item.itemId) {
            R.id.copyItem -> viewModel.copyEntry()
            R.id.deleteButton -> viewModel.onDeletePressed(this)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val originalDate = viewModel.originalDate.value
        devLog(
            "EditWeightActivity2",
            "onPrepareOptionsMenu(), originalDate = " + (originalDate?.getTime() ?: "null")
        )
        val result = super.onPrepareOptionsMenu(menu)
        // Copy needs a stored entry, a display date other than today and a closed drawer. Delete
        // only needs a stored entry and a closed drawer. For example, yesterday's stored entry
        // shows both items, while a new entry shows neither.
        val displayDateIsDateToday = DateUtils.isToday(viewModel.getWeightDate().getTime())
        val copyItem = menu.findItem(R.id.copyItem)
        if (copyItem != null) {
            copyItem.setVisible(originalDate != null && !displayDateIsDateToday && !isNavDrawerOpen)
        }
        val deleteButton = menu.findItem(R.id.deleteButton)
        if (deleteButton != null) {
            deleteButton.setVisible(originalDate != null && !isNavDrawerOpen)
        }
        return result
    }

    override fun onClick(callerKey: Long, dialog: DialogInterface?, whichButton: Int, customData: Any?) {
        // 1123: comment dialog
        if (callerKey == 1123L && DialogInterface.BUTTON_POSITIVE == whichButton && customData is String) {
            viewModel.setComment(customData)
        } else {
            super.onClick(callerKey, dialog, whichButton, customData)
        }
    }

    override fun onClick(callerKey: Long, dialog: DialogInterface?, whichButton: Int) {
        devLog("EditWeightActivity2", "onClick, callerKey = $callerKey, which = $whichButton")
        // For dialog 1106 the negative button first clears the original date and the entry id.
        // Either button then calls saveEntry.
        if (callerKey == 1106L) {
            if (DialogInterface.BUTTON_NEGATIVE == whichButton) {
                viewModel.originalDate.value = null
                viewModel.clearEntryId()
            }
            viewModel.saveEntry(this)
        } else if (callerKey == 1124L && DialogInterface.BUTTON_POSITIVE == whichButton) {
            viewModel.saveEntry(this)
        } else {
            val originalDate = viewModel.originalDate.value
            // 1110: delete confirmation, only for an already stored weight
            if (callerKey == 1110L && DialogInterface.BUTTON_POSITIVE == whichButton && originalDate != null &&
                viewModel.getEntryId() > 0) {
                // Delete runs only after a positive answer, and only when an original date exists
                // and the entry id is above 0. Anything else is passed to the superclass.
                viewModel.deleteEntry(this)
            } else {
                super.onClick(callerKey, dialog, whichButton)
            }
        }
    }

    /**
     * A data access error ends the screen the same way as a missing date, with RESULT_CANCELED.
     */
    override fun performAfterDataAccessError() {
        this.setResult(RESULT_CANCELED)
        this.finish()
    }
}
