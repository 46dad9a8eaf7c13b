/*
 * Adds a new sport: the screen starts with an empty Sport and fetches the next free sport ID from
 * the data access layer before editing begins. Saving first copies the GUI values into the sport
 * through notifySportListeners and checks the energy values. It then fetches a fresh free ID and
 * inserts the sport, and adds it as a favorite when the screen was opened for category -2. The
 * back press is intercepted, and a confirm-discard dialog (key 1032) is shown only once an energy
 * value has been entered; the dialog's answer returns through onClick.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Sport;

public class AddSportActivity extends EditSportActivity {

	@SuppressWarnings("hiding")
	private static final String TAG = "AddSportActivity";

	/**
	 * Kept as a field so onClick can disable it before re-dispatching the back press; otherwise
	 * the same callback would catch that press again.
	 */
	private OnBackPressedCallback backPressCallback;

	/**
	 * Pushes the current GUI values into the sport first, so the check sees what the user typed. A
	 * value the listeners reject is only logged, and the check then uses whatever the sport
	 * already holds. True when MET or kcal per hour is above zero.
	 */
	private boolean hasEnergyValues() {
		if (sport == null) {
			Log.e(TAG, "Sport for ID was null: " + sportId); //$NON-NLS-1$
			return false;
		} else {
			try {
				notifySportListeners();
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Exception while transferring GUI values", e); //$NON-NLS-1$
			}

			return sport.getMet() > 0.0 || sport.getKcalPerHour() > 0.0;
		}
	}

	/**
	 * Returns true when an energy value was entered. The back handler shows the discard question
	 * in that case and otherwise leaves at once.
	 */
	static boolean canDiscardSport(final AddSportActivity activity) {
		return activity.hasEnergyValues();
	}

	@Override
	public void updateFabs(final boolean showFabsInThisActivity) {
		// Tells the registered listeners whether floating buttons should show, then sets the two
		// buttons here. The edit button is always hidden, and the save button is hidden only in
		// the WORLD edition.
		listeners.fireEvent(new Object[]{Boolean.valueOf(showFabsInThisActivity)});
		final boolean isWorldEdition = CcnfEdition.WORLD.equals(getAppContext().getEdition());
		final FloatingActionButton fabEdit = findViewById(R.id.fab_edit_sport);
		if (fabEdit != null) {
			fabEdit.hide();
		}
		final FloatingActionButton fabSave = findViewById(R.id.fab_save_sport);
		if (fabSave != null) {
			if (isWorldEdition) {
				fabSave.hide();
			} else {
				fabSave.show();
			}
		}
	}

	@Override
	public void loadSport(final IDataAccessCallback callback) {
		// Wraps the caller's callback so the free ID can be applied to the sport before success is
		// reported; cancel and failure pass straight through.
		final IDataAccessCallback idCallback = new IDataAccessCallback() {

			public void onFreeSportIdLoaded(final Long sportId) {
				// A null or negative ID is stored as -1. The sport then keeps no ID, but the
				// screen still opens.
				if ((sportId == null) || (sportId < 0)) {
					AddSportActivity.this.sportId = -1;
				} else {
					AddSportActivity.this.sportId = sportId.longValue();
				}
				if (sport == null) {
					sport = new Sport();
					if (AddSportActivity.this.sportId >= 0) {
						sport.setId(AddSportActivity.this.sportId, false);
					}
					sport.setName(""); //$NON-NLS-1$
					sport.setDescription(""); //$NON-NLS-1$
				} else if (AddSportActivity.this.sportId >= 0) {
					sport.setId(AddSportActivity.this.sportId, true);
				}
				// Reports FALSE to the caller once the sport exists and carries the ID, if there
				// is one.
				callback.onSuccess(Boolean.FALSE);
			}

			@Override
			public boolean callOnSuccessFromUiThread() {
				return callback.callOnSuccessFromUiThread();
			}

			@Override
			public void onCancelled() {
				callback.onCancelled();
			}

			@Override
			public void onFailure(final IDataAccessError error) {
				callback.onFailure(error);
			}

			@Override
			public void onSuccess(final Object o) {
				onFreeSportIdLoaded((Long) o);
			}
		};
		getAppContext().getDataAccess().getNextFreeSportId(this, idCallback);
	}

	@Override
	protected void readIntentExtras() {
		// Clears any sport and ID, so loadSport always builds a new empty Sport instead of reusing
		// one.
		sportId = -1;
		sport = null;
	}

	@Override
	protected void updateMenuItems(final Menu menu) {
		// Copy, delete and feedback act on an existing sport, so all three are hidden while one is
		// being added.
		final MenuItem copyItem = menu.findItem(R.id.copyButton);
		if (copyItem != null) {
			copyItem.setVisible(false);
		}
		final MenuItem deleteItem = menu.findItem(R.id.deleteButton);
		if (deleteItem != null) {
			deleteItem.setVisible(false);
		}
		final MenuItem reportItem = menu.findItem(R.id.feedbackButton);
		if (reportItem != null) {
			reportItem.setVisible(false);
		}
	}

	@Override
	public int getTitleResourceId() {
		return R.string.add_sport_title;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		devLog(TAG, "onCreate"); //$NON-NLS-1$
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Defaults to 0 when the extra is absent. The value -2 later makes the save also add
			// the sport to favorites.
			defaultCategoryId = extras.getLong("extraCategoryId", 0L);
		}
		backPressCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// With no energy value there is nothing worth keeping. Disabling this callback and
				// dispatching again lets the normal back handling close the screen, and finish()
				// is the fallback if the dispatcher throws.
				if (!canDiscardSport(AddSportActivity.this)) {
					try {
						setEnabled(false);
						getOnBackPressedDispatcher().onBackPressed();
					} catch (final IllegalStateException e) {
						AddSportActivity.this.finish();
					}
					return;
				}

				final Bundle args = new Bundle();
				// Key 1032 is how onClick recognises this dialog's answer and tells it apart from
				// the parent class's dialogs.
				args.putLong("callerKey", 1032L);
				args.putString("titleString", getString(R.string.add_sport_question_discard_title));
				args.putString("messageString", getString(R.string.add_sport_question_discard_text));
				final AlertYesNoDialogFragment dialog = new AlertYesNoDialogFragment();
				dialog.setArguments(args);
				try {
					dialog.show(getSupportFragmentManager(), Long.toString(1032L));
				} catch (final RuntimeException e) {
					Log.e(TAG, "Display of dialog failed", e); //$NON-NLS-1$
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(this, backPressCallback);
	}

	@Override
	public void pressedSaveButton(final View v) {
		if (sport == null) {
			Log.e(TAG, "Sport for ID was null: " + sportId); //$NON-NLS-1$
		} else {
			try {
				// Moves the GUI values into the sport. A rejected value throws
				// IllegalArgumentException, and its message is shown as a snackbar before the save
				// stops.
				notifySportListeners();
			} catch (final IllegalArgumentException e) {
				if (!isFinishing()) {
					SnackbarManager.show(Snackbar.with(this)
							.type(SnackbarType.MULTI_LINE)
							.text(e.getMessage())
							.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true), this);
				}
				return;
			}
			// The save is refused only when MET and kcal per hour are both negative. If just one
			// is negative, the save goes on.
			if ((sport.getMet() < 0.0) && (sport.getKcalPerHour() < 0.0)) {
				if (!isFinishing()) {
					SnackbarManager.show(Snackbar.with(this)
							.type(SnackbarType.MULTI_LINE)
							.text(R.string.edit_sport_error_met_or_kcalperhour)
							.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true), this);
				}
				return;
			}

			// The save runs as a chain of callbacks: fetch a free ID, insert the sport, then, for
			// category -2, insert a favorite, and finally show a toast and close.
			final IDataAccessCallback idCallback = new IDataAccessCallback() {

				public void onFreeSportIdLoaded(final Long sportId) {
					long finalSportId = -1;
					if (sportId != null) {
						finalSportId = sportId.longValue();
					}
					// An ID that is missing or not above zero stops the save here, before anything
					// is inserted.
					if (finalSportId <= 0) {
						return;
					}
					AddSportActivity.this.sportId = finalSportId;
					sport.setId(AddSportActivity.this.sportId, false);
					final IDataAccessCallback saveCallback = new IDataAccessCallback() {

						public void onSportInserted(final Boolean result) {
							// This final step shows a toast and finishes the activity. It asks for
							// the UI thread, so every path into it must arrive on the main thread.
							final IDataAccessCallback callback = new IDataAccessCallback() {

								public void onSaved(final Boolean result) {
									if (!isFinishing()) {
										Toast.makeText(AddSportActivity.this, R.string.edit_sport_toast_save, Toast.LENGTH_SHORT).show();
									}
									finish();
								}

								@Override
								public boolean callOnSuccessFromUiThread() {
									return true;
								}

								@Override
								public void onCancelled() {
									// Nothing to do
								}

								@Override
								public void onFailure(final IDataAccessError error) {
									handleDataAccessError(error);
								}

								@Override
								public void onSuccess(final Object o) {
									onSaved((Boolean) o);
								}
							};
							// -2 as the default category means the new sport is also saved as a
							// favorite under the same ID; insertSportsFavorite then calls the
							// final step.
							if (-2L == defaultCategoryId) {
								final Favorite favorite = new Favorite();
								favorite.setId(AddSportActivity.this.sportId);
								getAppContext().getDataAccess().insertSportsFavorite(AddSportActivity.this, callback, favorite, true);
							} else {
								// Without a favorite there is no data call to hop threads for this
								// step. Since insertSport's callback does not ask for the UI
								// thread, the final step is run directly on the main thread or
								// posted to it.
								if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
									callback.onSuccess(null);
								} else {
									new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
								}
							}
						}
						@Override
						public boolean callOnSuccessFromUiThread() {
							return false;
						}

						@Override
						public void onCancelled() {
							// Nothing to do
						}

						@Override
						public void onFailure(final IDataAccessError error) {
							handleDataAccessError(error);
						}

						@Override
						public void onSuccess(final Object o) {
							onSportInserted((Boolean) o);
						}
					};
					getAppContext().getDataAccess().insertSport(AddSportActivity.this, saveCallback, sport);
				}

				@Override
				public boolean callOnSuccessFromUiThread() {
					return false;
				}

				@Override
				public void onCancelled() {
					// Nothing to do
				}

				@Override
				public void onFailure(final IDataAccessError error) {
					handleDataAccessError(error);
				}

				@Override
				public void onSuccess(final Object o) {
					onFreeSportIdLoaded((Long) o);
				}
			};
			getAppContext().getDataAccess().getNextFreeSportId(this, idCallback);
		}
	}

	@Override
	public void onClick(final long callerKey, final DialogInterface dialog, final int which) {
		// A positive answer to the discard question (1032) disables the back callback and
		// dispatches the press again, so it goes past the dialog and closes the screen. Other keys
		// go to the parent class.
		if (callerKey == 1032L) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				try {
					backPressCallback.setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
				} catch (final IllegalStateException e) {
					finish();
				}
			}
		} else {
			super.onClick(callerKey, dialog, which);
		}
	}
}
