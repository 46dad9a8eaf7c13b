/*
 * Shows a dialog that lists the strings passed in the itemStringArray argument under the
 * titleString title. Each tap on an item goes straight to the host activity, so the host must
 * implement AdapterView.OnItemClickListener. The cancel button is wired to this fragment as its
 * click listener. Missing arguments, a missing or finishing activity, or a host without the
 * listener interface all make creation throw instead of showing an empty dialog.
 */
package org.calnenia.android.common.app

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.calnenia.android.common.R
import sections.SectionVisibility

class StringListDialogFragment : AbstractDialogFragmentWithOnClickListenerWithKey() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent's result is not used; this call runs only for the base class's side effects.
        super.onCreateDialog(savedInstanceState)

        val context = activity
        if (context == null || context.isFinishing) {
            throw IllegalStateException("activity is gone")
        }
        devLog(context, CLASSNAME_TAG, "onCreateDialog")

        if (context !is AdapterView.OnItemClickListener) {
            throw IllegalArgumentException("activity is not an AdapterView.OnItemClickListener")
        }

        // This check gives a clear message before requireArguments would throw on its own.
        if (arguments == null) {
            throw IllegalStateException("title was not set")
        }
        val title = requireArguments().getString(ARGUMENT_TITLE_STRING)
            ?: throw IllegalStateException("title was not set")
        val itemCharactersArray = requireArguments().getStringArray(ARGUMENT_ARRAY_ITEM_STRING)
            ?: throw IllegalStateException("item string array was not set")

        // attachToRoot is false, so the parent view group only supplies layout parameters and the
        // inflated view is handed to the dialog.
        val dialogLayout = context.layoutInflater.inflate(
            R.layout.list_dialog_fragment,
            SectionVisibility.getContentViewGroup(context),
            false,
        )
        // simple_list_item_1 places each string in its text1 view.
        val adapter: ListAdapter = ArrayAdapter(
            context,
            android.R.layout.simple_list_item_1,
            android.R.id.text1,
            itemCharactersArray,
        )
        // The cast throws if the layout has no list view under that id or the view is not a
        // ListView.
        val listView = dialogLayout.findViewById<View>(android.R.id.list) as ListView
        listView.adapter = adapter
        // Clicks go directly to the activity, so the dialog does not close itself when an item is
        // chosen.
        listView.onItemClickListener = context
        return AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(title)
            .setNegativeButton(R.string.common_cancel, this)
            .setView(dialogLayout)
            .create()
    }

    /**
     * The cursor is dropped only when the list is backed by a CursorAdapter, before the base class
     * tears down the view.
     */
    override fun onDestroyView() {
        val dialog = dialog
        if (dialog != null) {
            val dialogListView = dialog.findViewById<ListView>(android.R.id.list)
            if (dialogListView != null) {
                val adapter = dialogListView.adapter
                if (adapter is androidx.cursoradapter.widget.CursorAdapter) {
                    adapter.changeCursor(null)
                }
            }
        }
        super.onDestroyView()
    }

    companion object {
        private val CLASSNAME_TAG: String = StringListDialogFragment::class.java.simpleName

        /**
         * Bundle key that holds the dialog title string.
         */
        private const val ARGUMENT_TITLE_STRING = "titleString"

        private const val ARGUMENT_ARRAY_ITEM_STRING = "itemStringArray"

    }
}
