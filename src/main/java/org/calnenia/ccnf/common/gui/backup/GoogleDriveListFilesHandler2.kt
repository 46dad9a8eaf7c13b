/*
 * Lists the user's Google Drive files and lets them pick a zip backup from a dialog. Creating the
 * handler shows an indefinite wait snackbar. performRequest calls listFiles when the activity is
 * alive and the handler is connected. On success it hides the snackbar and opens
 * FileListDialogFragment with the names of non-trashed zip files. On failure it hides the snackbar
 * and sends auth errors to BackupAndRestoreActivity2. The snackbar and the open dialog are state
 * shared across calls, and dismiss and disconnect clear them. Picks in the dialog go to the host
 * activity, which must implement AdapterView.OnItemClickListener.
 */
package org.calnenia.ccnf.common.gui.backup

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListAdapter
import android.widget.ListView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType

import java.util.Locale

import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey
import org.calnenia.android.common.io.googledrive.AbstractGoogleDriveHandler
import sections.SectionVisibility as ViewUtils
import org.calnenia.ccnf.common.R

class GoogleDriveListFilesHandler2(activity: FragmentActivity,
                                   appName: String) : AbstractGoogleDriveHandler(activity, appName), DialogInterface.OnClickListener {

    /**
     * Set to null once dismissed, so dismissSnackbarSafely acts at most once for each handler.
     */
    private var snackbar: Snackbar? = null


    /**
     * The dialog currently shown, or null if none is shown or showing it failed; dismiss uses it
     * to close the dialog.
     */
    private var activeDialogFragment: DialogFragment? = null

    init {
        snackbar = Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
                .text(R.string.restore_crouton_wait)
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .animation(true)
        // Shown at construction, so the wait message is already visible before any request starts.
        SnackbarManager.show(snackbar, activity)
    }

    /**
     * Dismisses the file list dialog.
     */
    private fun dismissFileListDialog() {
        val theActiveDialogFragment: DialogFragment? = activeDialogFragment
        if (theActiveDialogFragment != null) {
            try {
                // dismiss can throw IllegalStateException, for example after the activity has
                // saved its state; the reference is still cleared either way.
                theActiveDialogFragment.dismiss()
            } catch (ignore: IllegalStateException) {
            }

            activeDialogFragment = null
        }
    }

    /**
     * Dismisses the snackbar on the UI thread.
     */
    private fun dismissSnackbarSafely() {
        if (snackbar != null) {
            val mainLooper: Looper = Looper.getMainLooper()
            // View changes belong on the main thread, so off that thread the dismissal is posted
            // to the main looper.
            if (mainLooper.thread === Thread.currentThread()) {
                SnackbarManager.dismiss()
            } else {
                val looperProvider: Handler = Handler(Looper.getMainLooper())
                looperProvider.post(DismissSnackbarRunnable())
            }
            // Cleared at once even when dismissal is only posted, so a later call cannot post a
            // second one.
            snackbar = null
        }
    }

    /**
     * A nested class without inner holds no reference to the handler.
     */
    private class DismissSnackbarRunnable : Runnable {
        override fun run() {
            SnackbarManager.dismiss()
        }
    }

    /**
     * Shows a dialog to let the user pick a file from the list passed to this method.
     *
     * @param activity
     * the activity to set the dialog to
     * @param fileList
     * the file list to show
     */
    private fun showZipFileListDialog(activity: FragmentActivity, fileList: FileList) {
        val names: MutableList<String> = ArrayList<String>()
        if (fileList.getFiles() != null) {
            for (file: File in fileList.getFiles()) {
                val name: String = file.getName()
                // Keeps names whose lowercase form ends in "zip", so "Backup.ZIP" passes. A null
                // trashed flag counts as not trashed.
                if (name.lowercase(Locale.ENGLISH).endsWith("zip") && (file.getTrashed() == null || !file.getTrashed())) {
                    names.add(name)
                }
            }
        }
        // Sorted in descending string order, so "b.zip" comes before "a.zip".
        names.sortDescending()
        val itemStringArray: Array<String> = names.toTypedArray()
        val args: Bundle = Bundle()
        // The same key goes into the arguments as callerKey and, as text, becomes the fragment
        // tag.
        val fileListDialogFragmentKey: Long = 2451
        args.putLong("callerKey",
                fileListDialogFragmentKey)
        args.putString("titleString", activity.getString(R.string.restore_dialog_title_files))
        args.putStringArray("itemStringArray", itemStringArray)
        val fragment: FileListDialogFragment = FileListDialogFragment()
        fragment.setArguments(args)
        try {
            // Assigned before show so that dismiss can reach the dialog; reset to null if showing
            // fails.
            activeDialogFragment = fragment
            fragment.show(activity.getSupportFragmentManager(), fileListDialogFragmentKey.toString())
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of file list dialog failed.", e)
            activeDialogFragment = null
        }
    }

    override fun disconnect(activity: FragmentActivity) {
        dismissSnackbarSafely()
        super.disconnect(activity)
    }

    override fun dismiss() {
        dismissSnackbarSafely()
        dismissFileListDialog()
    }

    override fun performRequest() {
        val activity: FragmentActivity? = getActivity()
        // A finishing activity or a missing connection skips the request and only removes the wait
        // snackbar.
        if (activity != null && !activity.isFinishing() && isConnected()) {
            listFiles()
                    .addOnSuccessListener(activity, object : OnSuccessListener<FileList> {
                        override fun onSuccess(fileList: FileList) {
                            dismissSnackbarSafely()
                            showZipFileListDialog(activity, fileList)
                        }
                    })
                    .addOnFailureListener(activity, object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            Log.e(TAG, "Error retrieving files", e)
                            dismissSnackbarSafely()
                            // Only a GoogleAuthIOException with a BackupAndRestoreActivity2 host
                            // leads to handleGoogleAuthError; other failures are only logged.
                            if (e is GoogleAuthIOException) {
                                if (activity is BackupAndRestoreActivity2) {
                                    (activity).handleGoogleAuthError()
                                }
                            }
                        }
                    })
        } else {
            dismissSnackbarSafely()
        }
    }
    override fun onClick(dialog: DialogInterface, which: Int) {}
    /**
     * Builds the list dialog from the "titleString" and "itemStringArray" arguments. A nested
     * class has no outer reference, so the framework can recreate it with the no-argument
     * constructor.
     */
    class FileListDialogFragment : AbstractDialogFragmentWithOnClickListenerWithKey() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            super.onCreateDialog(savedInstanceState)
            val activity: Activity? = getLifecycleActivity()
            // Each precondition throws instead of building a dialog from a gone activity or
            // missing arguments.
            if (activity == null || activity.isFinishing()) {
                throw IllegalStateException("activity is gone")
            }
            if (!(activity is AdapterView.OnItemClickListener)) {
                throw IllegalArgumentException("activity is not an AdapterView.OnItemClickListener")
            }
            if (getArguments() == null) {
                throw IllegalStateException("title was not set")
            }
            val title: String? = requireArguments()
                    .getString("titleString")
            if (title == null) {
                throw IllegalStateException("title was not set")
            }
            val itemStrings: Array<String?>? = requireArguments().getStringArray("itemStringArray")
            if (itemStrings == null) {
                throw IllegalStateException("item string array was not set")
            }
            // The root is passed so the layout params resolve against it; attach is false because
            // the AlertDialog takes the view.
            val root: ViewGroup = ViewUtils.getRootViewGroup(activity)
            val inflater: LayoutInflater = activity.getLayoutInflater()
            val dialogView: View = inflater.inflate(R.layout.list_dialog_fragment, root, false)
            val adapter: ArrayAdapter<String> = ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, itemStrings)
            val listView: ListView = dialogView.findViewById(android.R.id.list) as ListView
            listView.setAdapter(adapter)
            // Item clicks go straight to the activity; this fragment only listens for the cancel
            // button.
            listView.setOnItemClickListener(activity as AdapterView.OnItemClickListener)
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setIcon(android.R.drawable.ic_dialog_info)
            builder.setTitle(title)
            builder.setNegativeButton(R.string.common_cancel, this)
            builder.setView(dialogView)
            return builder.create()
        }

        override fun onDestroyView() {
            val theDialog: Dialog? = getDialog()
            if (theDialog != null) {
                val listView: ListView? = theDialog.findViewById(android.R.id.list) as ListView?
                if (listView != null) {
                    val adapter: ListAdapter? = listView.getAdapter()
                    // For a CursorAdapter, changeCursor(null) closes the current cursor before the
                    // view is destroyed.
                    if (adapter is androidx.cursoradapter.widget.CursorAdapter) {
                        (adapter as androidx.cursoradapter.widget.CursorAdapter).changeCursor(null)
                    }
                }
            }
            super.onDestroyView()
        }
    }

    companion object {
        /**
         * Log tag built from the class's full name.
         */
        private val TAG: String = GoogleDriveListFilesHandler2::class.java.name
    }
}
