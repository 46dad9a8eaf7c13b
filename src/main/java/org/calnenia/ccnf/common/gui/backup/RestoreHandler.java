/*
 * Receives progress messages from the restore worker and mirrors them into BackupViewModel,
 * logging each step. On completion it reports the result and then either asks for an app restart
 * or finishes the activity. The message protocol matches BackupHandler's, except that the final
 * message carries only an Integer string resource id in obj and sets arg1 above 0 when something
 * was restored. The restart dialog uses caller key 1132, which BackupAndRestoreActivity2.onClick
 * answers by relaunching the app. DummyFeature is the placeholder handed to the character manager
 * to signal a feature change after a restore.
 */
package org.calnenia.ccnf.common.gui.backup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import db.BackupViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.bravovan.LicenseUploader;
import velnovio.CharacterInfo;
import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

/**
 * Handler, which gets events from the restore task invoked in the background.
 */
public class RestoreHandler extends Handler {

    /**
     * Weak, so a restore that outlives its screen only updates the view model and the log.
     */
    private final WeakReference<Activity> activityRef;
    private final BackupViewModel viewModel;


    /**
     * Instance creation.
     * @param activity Activity to call finish on, on success
     * @param viewModel View model for a view to display progress.
     */
    /*package*/ RestoreHandler(final Activity activity, final BackupViewModel viewModel) {
        activityRef = new WeakReference<>(activity);
        this.viewModel = viewModel;
        // Resets the shared view model so each run starts from 0 of 100 until the worker sends its
        // own maximum.
        viewModel.setProgress(0);
        viewModel.setProgressMax(100);
    }


    @Override
    public void handleMessage(final Message msg) {
        final int progress = msg.what;
        final Object obj = msg.obj;
        if (progress == 0) {
            if (obj instanceof String) {
                try {
                    viewModel.setProgressMax(Integer.parseInt((String)obj));
                    Log.i("RestoreHandler", "Backup progress max = "+obj);
                } catch (NumberFormatException e) {
                    viewModel.setProgressMax(100);
                    Log.i("RestoreHandler", "Backup progress max = 100, after error: "+obj);
                }
            }
        } else {
            viewModel.setProgress(progress);
            Log.i("RestoreHandler", "Backup progress = "+progress);
        }
        final Integer progressMax = viewModel.getProgressMax().getValue();
        // Completion test as in BackupHandler: progress at or above the current maximum clears the
        // start flag, and an Integer obj then triggers the result handling.
        if (progressMax != null  &&  progress >= progressMax.intValue()) {
            Log.i("RestoreHandler", "Backup done.");
            viewModel.setStartEnabled(false);
            if (obj instanceof Integer) {
                //Entered if background worker is done.
                Activity activity = activityRef.get();
                if (activity != null  &&  activity.isFinishing()) {
                    activity = null;
                }
                // The cast is needed for getAppContext and the fragment manager. A missing,
                // finishing or other kind of activity skips every completion step, including
                // finish().
                if (activity instanceof AbstractCalneNiaActivity) {
                    final String resultMsgText = activity.getString((Integer)obj);
                    Toast.makeText(activity, resultMsgText, Toast.LENGTH_LONG).show();
                    Log.i("RestoreHandler", "Backup: " + resultMsgText);
                    final ICcnfAppContext appContext =
                            (ICcnfAppContext)((AbstractCalneNiaActivity)activity).getAppContext();
                    if (appContext.getCharacterManager() != null) {
                        Log.i("RestoreHandler", "Backup: feature changed (dummy)");
                        appContext.getCharacterManager().featureChanged(new DummyFeature());
                    }
                    // Checked only after the toast and the feature-change notice, so both happen
                    // in either branch.
                    if (msg.arg1 > 0) {
                        //If something was restored, a restart is needed.
                        final Bundle bundle = new Bundle();
                        // The activity stays open behind the dialog;
                        // BackupAndRestoreActivity2.onClick handles key 1132 when the user
                        // answers.
                        bundle.putLong("callerKey", 1132L);
                        bundle.putString("titleString", activity.getString(R.string.restore_button));
                        bundle.putString("messageString", activity.getString(R.string.restore_restart_text));
                        final InfoDialogFragment dialog = new InfoDialogFragment();
                        dialog.setArguments(bundle);
                        // If the dialog cannot be shown, for example once the fragment manager has
                        // saved its state, the activity is finished instead, without a restart.
                        try {
                            dialog.show(((AbstractCalneNiaActivity)activity).getSupportFragmentManager(), Long.toString(1132L));
                        } catch (RuntimeException e) {
                            Log.e("RestoreHandler", "Display of info dialog failed.", e);
                            activity.finish();
                        }
                    } else {
                        // Without a restart, only the FULL and PURINE editions upload pending
                        // license tokens before the screen closes.
                        final CcnfEdition edition = appContext.getEdition();
                        if (CcnfEdition.FULL.equals(edition)  ||  CcnfEdition.PURINE.equals(edition)) {
                            new LicenseUploader().uploadPendingLicenseTokens(activity.getApplicationContext(), appContext);
                        }
                        activity.finish();
                    }
                }
            }
        }
    }

    /**
     * Fixed placeholder feature: a single character, null id ranges and the description "Dummy";
     * its ids are constant values.
     */
    public static final class DummyFeature implements IFeature {

        @Override
        public long getId() {
            return 4967268L;
        }

        @Override
        public Collection<CharacterInfo> getCharacters() {
            // A new one-element list with a fresh anonymous CharacterInfo is built on each call.
            final List<CharacterInfo> list = new ArrayList<>(1);
            list.add(new CharacterInfo() {

                @Override
                public long getId() {
                    return 90763864L;
                }

                @Override
                public boolean isAutoRenewingSubscription() {
                    return false;
                }

                @Override
                public String getDescription() {
                    return "Dummy";
                }

                @Override
                public int getValidityMonths() {
                    return -1;
                }

                @Override
                public String getGoogleFeatureId() {
                    return null;
                }

                @Override
                public String getSamsungItemId() {
                    return null;
                }

                @Override
                public boolean isConsumable() {
                    return false;
                }
            });
            return list;
        }

        @Override
        public IdRange[] getIdRanges() {
            return null;
        }

        @Override
        public String getDescription() {
            return "Dummy";
        }
    }
}
