/*
 * Shows the stored body weight entries in a list above an input form, and saves, moves or deletes
 * entries, one per date, in the local database of the hosting WeightActivity. Tapping a row loads
 * it into the form and sets both currentDate and originalDate. A non-null originalDate marks that
 * an existing entry is being edited; it controls the delete menu item and which branch a save
 * takes. The answers to the save and delete dialogs come back through onKeyedDialogClick, matched
 * by the keys registered with the activity in onActivityCreated. After each write the list cursor
 * is replaced, the form is reset and the activity is told which date changed, while setDate and
 * getDate let the activity read and change the form date.
 */
package org.calnenia.ccnf.app.gui.weight;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belbelix.avocarrotsdk.u;
import com.google.ads.AdView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.dialog.KeyedDialogClickListener;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.context.CcnfContext;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayFormatter;
import org.calnenia.ccnf.app.gui.dataedit.NumberInputParser;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.gui.util.RefreshListener;
import org.calnenia.ccnf.app.io.data.BodyProfile;
import org.calnenia.ccnf.app.io.data.Product;
import org.calnenia.ccnf.app.io.data.WeightUnit;
import org.calnenia.ccnf.app.io.database.BodyWeightMapper;
import org.calnenia.ccnf.app.io.database.LocalDatabase;
import org.calnenia.ccnf.app.io.settings.LocaleTag;
import org.calnenia.ccnf.app.io.settings.SettingsHelper;
import org.calnenia.ccnf.app.io.settings.UnitSystem;
import org.calnenia.ccnf.app.util.ads.AdManager;
import org.calnenia.ccnf.app.util.units.UnitConverter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Lists the body weight entries and lets the user add, update or delete one.
 */
public class WeightListFragment extends ListFragment implements KeyedDialogClickListener, RefreshListener,
		DateProvider {

	/**
	 * Shared by all instances and used only to turn the clicked list row into a BodyProfile.
	 */
	private static final BodyWeightMapper bodyWeightMapper = new BodyWeightMapper();

	private TextView dateLabel;

	private EditText weightEditText;

	private TextView weightUnitLabel;

	private EditText bodyFatEditText;

	/**
	 * Unit the user types and reads weights in, chosen from settings in onCreateView; this
	 * fragment converts from kilograms when showing a row and to kilograms when saving.
	 */
	private WeightUnit weightUnit;

	private DateFormat dateFormat;

	/**
	 * Date shown in the form and written into the entry on save; clearInputs resets it to now.
	 */
	private Date currentDate;

	/**
	 * Date of the entry loaded from the list, or null while the form describes a new entry; it is
	 * the lookup key for update and delete.
	 */
	private Date originalDate;

	private View rootView;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The options menu carries save and delete; the registrations below route both dialog
		// keys, the list date field and refresh calls from WeightActivity back to this fragment.
		this.setHasOptionsMenu(true);

		((WeightActivity) this.getSupportActivity()).registerCallerListener(Long.valueOf(24858L), this);
		((WeightActivity) this.getSupportActivity()).registerCallerListener(Long.valueOf(24857L), this);
		((WeightActivity) this.getSupportActivity()).registerDateProvider(DateField.LIST_DATE, this);
		((WeightActivity) this.getSupportActivity()).addRefreshListener(this);
		// Defaults are today and a new entry; a saved state overrides them, with 0 read as absent
		// because onSaveInstanceState omits a key whose date is null.
		this.currentDate = new Date();
		this.originalDate = null;
		if (savedInstanceState != null) {
			long temp = savedInstanceState.getLong("currentDate", 0L);
			if (temp > 0L) {
				this.currentDate = new Date(temp);
			}
			temp = savedInstanceState.getLong("originalDate", 0L);
			if (temp > 0L) {
				this.originalDate = new Date(temp);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		UnitSystem unitSystem = SettingsHelper.getUnitSystem(this.getSupportActivity());
		// Only METRIC gives kilograms; any other value, including null, gives pounds.
		this.weightUnit = UnitSystem.METRIC.equals(unitSystem)?WeightUnit.KILOGRAM:WeightUnit.POUND;
		// Device date format, used for the labels and also in the save branch to compare two dates
		// by their formatted day.
		this.dateFormat = android.text.format.DateFormat.getDateFormat(this.getSupportActivity());
		this.rootView = inflater.inflate(R.layout.weight_list_fragment, container, false);
		this.dateLabel = (TextView)this.rootView.findViewById(R.id.dateValueLabel);
		this.weightEditText = (EditText)this.rootView.findViewById(R.id.weightValueEditText);
		this.weightUnitLabel = (TextView)this.rootView.findViewById(R.id.weightUnitLabel);
		this.bodyFatEditText = (EditText)this.rootView.findViewById(R.id.bodyFatValueEditText);
		final LocalDatabase dbLocal = ((WeightActivity)getSupportActivity()).getDatabase();
		// Without a database the list gets no adapter, so later code checks getListAdapter for
		// null.
		if (dbLocal != null) {
			final Cursor cursor = dbLocal.queryAll();
			this.setListAdapter(new WeightCursorAdapter(this.getSupportActivity(), cursor));
		}
		CcnfContext context = (CcnfContext) ((WeightActivity)getSupportActivity()).getCcnfContext();
		// The ad view is hidden when the context reports any of the listed products.
		if (context.hasAnyProduct((WeightActivity)getSupportActivity(), Product.VINCENT, Product.JULES, Product.MIA, Product.BUTCH, Product.KOONS)) {
			final View adViewZombie = this.rootView.findViewById(R.id.adView);
			if (adViewZombie != null) {
				adViewZombie.setVisibility(View.GONE);
			}
		} 		
		return this.rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.updateDisplay();
		// The ad is loaded whenever the view exists, whether or not onCreateView hid it.
		final View adViewZombie = this.rootView.findViewById(R.id.adView);
		if (adViewZombie != null) {
			AdManager.getInstance().loadAd((WeightActivity) this.getSupportActivity(), (AdView) adViewZombie);
		}
	}

	@Override
	public void onDestroyView() {
		// The ad view is detached from the main layout and destroyed before the view hierarchy
		// goes away.
		final AdView adViewZombie = (AdView) this.getSupportActivity().findViewById(R.id.adView);
		if (adViewZombie != null) {
			final TableLayout mainLayout = (TableLayout) this.rootView.findViewById(R.id.mainLayout);
			if (mainLayout != null) {
				mainLayout.removeView(adViewZombie);
			}
			adViewZombie.removeAllViews();
			adViewZombie.destroy();
		}
		super.onDestroyView();
		// Closes the cursor the adapter still holds, whether it came from onCreateView or from a
		// later changeCursor.
		final CursorAdapter adapter = (CursorAdapter) this.getListAdapter();
		if (adapter != null) {
			if (adapter.getCursor() != null) {
				adapter.getCursor().close();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.weightlist, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.deleteButton);
		if (menuItem != null) {
			// Delete is offered only while an existing entry is loaded; updateDisplay invalidates
			// the menu, so this runs again after every change.
			menuItem.setVisible(this.originalDate != null);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Null dates are left out and so come back as absent in onActivityCreated.
		if (this.currentDate != null) {
			outState.putLong("currentDate", this.currentDate.getTime());
		}
		if (this.originalDate != null) {
			outState.putLong("originalDate", this.originalDate.getTime());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(final ListView l,
			final View v, final int position, final long id) {
		final ListView listView = this.getListView();
		final Object object = listView.getItemAtPosition(position);
		if (object instanceof Cursor) {
			final Cursor cursor = (Cursor) object;
			// The row is read with the English locale tag, and its kilogram weight is converted to
			// the display unit with one decimal.
			final BodyProfile bw = (BodyProfile) bodyWeightMapper.fromCursor(cursor, LocaleTag.EN);
			this.currentDate = bw.getDate();
			// Equal dates mean an existing entry is being edited and its date is unchanged.
			this.originalDate = this.currentDate;
			this.dateLabel.setText(this.dateFormat.format(this.currentDate));
			final double weight = UnitConverter.convert(bw.getWeight(), WeightUnit.KILOGRAM, this.weightUnit);
			this.weightEditText.setText(DisplayFormatter.format(weight, 1, false));
			final double fat = bw.getBodyFat();
			// A blank body fat field is saved as -1 by parseInputValue, so zero or less is shown
			// as blank again.
			if (fat <= 0) {
				this.bodyFatEditText.setText("");
			} else {
				this.bodyFatEditText.setText(DisplayFormatter.format(fat, 1, false));
			}
			this.updateDisplay();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Home opens MainActivity.
		case android.R.id.home:
			final Intent intent = new Intent(this.getSupportActivity(), MainActivity.class);
			this.startActivity(intent);
			break;
		case R.id.saveButton:
			try {
				// Nothing is done while the fragment is detached or the activity is finishing;
				// fragment manager failures are caught and logged.
				if ((this.getSupportActivity() != null) && !this.getSupportActivity().isFinishing()) {
					final LocalDatabase dbLocal = ((WeightActivity) this.getSupportActivity()).getDatabase();
					if (dbLocal != null) {
						// The lookup key is originalDate while editing, else currentDate. If
						// nothing is stored there, saveEntry inserts a new entry. For a new entry
						// on an already stored date, or for an unchanged date, saveEntry
						// overwrites the entry it finds by date.
						if (dbLocal.findByDate(this.originalDate==null?this.currentDate:this.originalDate) == null) {
							final BodyProfile bw = new BodyProfile();
							this.saveEntry();
						} else if ((this.originalDate != null) && !this.currentDate.equals(this.originalDate)) {
							final String od = this.dateFormat.format(this.originalDate);
							final String cd = this.dateFormat.format(this.currentDate); 
							// Dates that differ only in time of day format the same, for example
							// 08:00 and 20:00 on one day, so those are saved without asking.
							if (!od.equals(cd)) {
								// ask whether the existing entry should be moved or a new one created
								final Bundle args = new Bundle();
								// onKeyedDialogClick matches this key and runs saveEntry again
								// once the user answers.
								args.putLong("callerKey", 24858L);
								args.putString("originalDate", od);
								args.putString("currentDate", cd);
								final UpdateOrNewEntryDialogFragment newFragment = new UpdateOrNewEntryDialogFragment();
								newFragment.setArguments(args);
								try {
									newFragment.show(this.getFragmentManager());
								} catch (final IllegalStateException exc) {
									Log.e("WeightListFragement", "pressedSaveButton()", exc);
								}
							} else {
								this.saveEntry();
							}
						} else {
							this.saveEntry();
						}
					}
				}
			} catch (final IllegalStateException exc) {
				Log.e("WeightListFragment.onOptionsItemSelected(...)","Exception while calling pressedSaveButton()", exc);
			}
			break;
		case R.id.deleteButton:
			try {
				if ((this.getSupportActivity() != null) && !this.getSupportActivity().isFinishing()) {
					final LocalDatabase dbLocal = ((WeightActivity) this.getSupportActivity()).getDatabase();
					if (dbLocal != null) {
						// The dialog is shown only when the loaded entry still exists; the message
						// gets its date on a new line, and the key sends the answer to the delete
						// branch of onKeyedDialogClick.
						if ((this.originalDate != null) && (dbLocal.findByDate(this.originalDate) != null)) {
							final String messageString = this.getString(R.string.weight_tab1_delete_text);
							final String dateString = this.dateFormat.format(this.originalDate);
							final String titleString = this.getString(R.string.display_button_delete);
							final Bundle args = new Bundle();
							args.putLong("callerKey", 24857L);
							args.putString("titleString", titleString);
							args.putString("messageString", messageString + "\n" + dateString);
							final AlertYesNoDialogFragment newFragment = new AlertYesNoDialogFragment();
							newFragment.setArguments(args);
							try {
								newFragment.show(this.getFragmentManager());
							} catch (IllegalStateException exc) {
								Log.e("WeightListFragment", "pressedDeleteButton()", exc);
							}
						}
					}
				}
			} catch (final IllegalStateException exc) {
				Log.e("WeightListFragment.onOptionsItemSelected(...)","Exception while calling pressedDeleteButton()", exc);
			}
			break;
		default:
			// Every other item goes to the superclass, which supplies the return value.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void updateDisplay() {
		// dateLabel is null until onCreateView runs, so earlier calls do nothing; invalidating the
		// menu makes onPrepareOptionsMenu recheck delete visibility.
		if (this.dateLabel != null) {
			this.dateLabel.setText(this.dateFormat.format(this.currentDate));
			this.weightUnitLabel.setText(this.weightUnit.toString());
			this.getSupportActivity().supportInvalidateOptionsMenu();
		}
	}

	private void saveEntry() {
		final LocalDatabase dbLocal = ((WeightActivity)this.getSupportActivity()).getDatabase();
		if (dbLocal != null) {
			// Uses the same lookup key as the save menu branch; if no entry is found, a fresh
			// BodyProfile with an id below 1 is inserted later.
			BodyProfile bodyWeight = dbLocal.findByDate(this.originalDate==null?this.currentDate:this.originalDate);
			if (bodyWeight == null) {
				bodyWeight = new BodyProfile();
			}
			// Holds the first input error; a weight error wins over a body fat error because later
			// assignments happen only while this is null.
			IllegalStateException exc = null;
			try {
				if (bodyWeight == null) {
					throw new IllegalArgumentException("body weight was null");
				} else {
					if (((WeightActivity)this.getSupportActivity()).getDatabase() != null) {
						bodyWeight.setDate(this.currentDate);
						try {
							final EditText editText = this.weightEditText;
							final WeightUnit destiUnit = WeightUnit.KILOGRAM;
							if (editText == null) {
								throw new IllegalArgumentException("editText was null");
							}
							if (destiUnit == null) {
								throw new IllegalArgumentException("destiUnit was null");
							}
							final double value = this.parseInputValue(editText, R.string.weight_tab1_error_weight);
							// An empty weight field returns -1, so blank or zero input is rejected
							// with the weight message.
							if (value <= 0) {
								throw new IllegalStateException(this.getString(R.string.weight_tab1_error_weight));
							}
							// The typed value is converted from the display unit to kilograms
							// before it is stored.
							bodyWeight.setWeight(UnitConverter.convert(value, this.weightUnit, destiUnit));
						} catch (IllegalStateException localExc) {
							exc = localExc;							
						}
						try {
							// Body fat is optional: an empty field stores -1, and an
							// IllegalArgumentException from the setter becomes the body fat
							// message.
							bodyWeight.setBodyFat(this.parseInputValue(this.bodyFatEditText, R.string.weight_tab1_error_bodyfat));
						} catch (IllegalStateException localExc) {
							exc = (exc==null?localExc:exc);
						} catch (IllegalArgumentException localExc) {
							exc = (exc==null?new IllegalStateException(getString(R.string.weight_tab1_error_bodyfat), localExc):exc);
						}
						// Rethrown so that both error paths end in the same outer catch and toast.
						if (exc != null) {
							throw exc;
						}
					}
				}
			} catch (IllegalStateException localExc) {
				exc = localExc;
			}
			// On any input error nothing is written and the form keeps its values for correction.
			if (exc != null) {
				if (!this.getSupportActivity().isFinishing()) {
					Toast.makeText(this.getSupportActivity(), exc.getMessage(), Toast.LENGTH_SHORT).show();
				}
				return;
			}
			bodyWeight.setActivity((WeightActivity)this.getSupportActivity());
			// The latest entry is read before the write, so the reward compares against the
			// previous latest value and not the one being saved.
			final BodyProfile lastWeight = dbLocal.findLatest();
			// An id below 1 means the entry has not been stored yet.
			if (bodyWeight.getId() < 1L) { // not in DB
				dbLocal.insert(bodyWeight);
			} else { // in DB
				dbLocal.update(bodyWeight);
			}
			if (!this.getSupportActivity().isFinishing()) {
				Toast.makeText(this.getSupportActivity(), R.string.weight_tab1_toast_save, Toast.LENGTH_SHORT).show();
			}
			// CursorAdapter.changeCursor closes the cursor it replaces.
			final Cursor cursor = dbLocal.queryAll();
			final ListAdapter listAdapter = this.getListAdapter();
			if (listAdapter == null) {
				Log.e("WeightListFragment.saveEntry()", "Unable to get list adapter!");
			} else {
				((CursorAdapter)listAdapter).changeCursor(cursor);
			}
			// After saving, the form returns to a new entry for today.
			this.clearInputs();
			((WeightActivity) this.getSupportActivity()).notifyDateChanged(bodyWeight.getDate());
			// a weight loss of at least 1 compared to the latest entry is rewarded
			final Activity activity = this.getSupportActivity();
			// The reward runs only if it is enabled and the new weight is at least 1 below the
			// previous latest, for example 80.0 followed by 78.5 gives 1.5; the difference goes to
			// the reward call together with a RewardCallback.
			if (activity != null && !activity.isFinishing() && ((CcnfContext)((WeightActivity)activity).getCcnfContext()).isRewardEnabled()) {
				if ((lastWeight != null) && (bodyWeight != null)) {
					double diff = lastWeight.getWeight() - bodyWeight.getWeight();
					if (diff >= 1) {
						Log.i("WeightListFragment.compareWeightsForReward(...)", "Creating an Belbelix story...");
						final u story = new u("weight");
						story.a("amount", diff);
						com.belbelix.avocarrotsdk.a_2.a().a("lose", story, new RewardCallback(this, activity, diff));
					}
				}
			}
		}
	}

	/**
	 * Returns -1 for empty text, and throws IllegalStateException with the errMsgId text for input
	 * that does not parse or is negative, so callers see -1 only for an empty field. Zero passes.
	 */
	private double parseInputValue(final EditText editText, final int errMsgId) {
		double value = -1;
		final String valueString = editText.getText().toString();
		if (valueString.length() > 0) {
			try {
				value = NumberInputParser.parse(valueString);
			} catch (ParseException e) {
				throw new IllegalStateException(this.getString(errMsgId));
			}
			if (value < 0) {
				throw new IllegalStateException(this.getString(errMsgId));
			}
		}
		return value;
	}

	@Override
	public final void setDate(DateField dateField, Date date) {
		// A null date is ignored. A future date shows a toast and leaves the form date unchanged.
		// originalDate is not touched, so moving a loaded entry to another day leads to the
		// update-or-new question on save.
		if (date != null) {
			if (date.after(new Date())) {
				if (!this.getSupportActivity().isFinishing()) {
					Toast.makeText(this.getSupportActivity(), R.string.weight_tab1_error_future, Toast.LENGTH_SHORT).show();
				}
			} else {
				this.currentDate = date;
				this.weightEditText.requestFocus();
				this.updateDisplay();
			}
		}
	}

	@Override
	public final Date getDate(DateField dateField) {
		// The same date is returned for every DateField.
		return this.currentDate;
	}

	@Override
	public final void onKeyedDialogClick(long key, final DialogInterface dialog, int which) {
		// The negative button, labelled as new, clears originalDate so that saveEntry looks up and
		// writes at currentDate. Any other answer keeps originalDate, so the existing entry is
		// moved to currentDate.
		if (key == 24858L) {
			if (DialogInterface.BUTTON_NEGATIVE == which) {
				this.originalDate = null;
			}
			this.saveEntry();
		}
		// Deletes only after a positive answer, and looks the entry up again by originalDate
		// before deleting it by id.
		if ((key == 24857L) && (DialogInterface.BUTTON_POSITIVE == which)) {
			if (this.originalDate != null) {
				final LocalDatabase dbLocal = ((WeightActivity)this.getSupportActivity()).getDatabase();
				if (dbLocal != null) {
					final BodyProfile bw = dbLocal.findByDate(this.originalDate);
					if (bw != null) {
						dbLocal.delete(bw.getId());
						if (!this.getSupportActivity().isFinishing()) {
							Toast.makeText(this.getSupportActivity(), R.string.weight_tab1_toast_delete, Toast.LENGTH_SHORT).show();
						}
						final Cursor cursor = dbLocal.queryAll();
						final ListAdapter listAdapter = this.getListAdapter();
						if (listAdapter == null) {
							Log.e("WeightListFragment.onClick(...)","Unable to get list adapter!");
						} else {
							((CursorAdapter)listAdapter).changeCursor(cursor);
						}
						this.clearInputs();
						((WeightActivity) this.getSupportActivity()).notifyDateChanged(bw.getDate());
					}
				}
			}
		}
	}
	
	/**
	 * Returns the form to a new entry dated now.
	 */
	private void clearInputs() {
		this.currentDate = new Date();
		this.originalDate = null;
		this.weightEditText.setText("");
		this.bodyFatEditText.setText("");
		this.updateDisplay();			
	}

	@Override
	public final void reloadData() {
		final LocalDatabase dbLocal = ((WeightActivity)this.getSupportActivity()).getDatabase();
		if (dbLocal != null) {
			final Cursor cursor = dbLocal.queryAll();
			final ListAdapter oldAdapter = this.getListAdapter();
			this.setListAdapter(new WeightCursorAdapter(this.getSupportActivity(), cursor));
			if ((oldAdapter instanceof CursorAdapter) && (((CursorAdapter) oldAdapter).getCursor() != null)) {
				((CursorAdapter) oldAdapter).getCursor().close();
			}
		}
		this.updateDisplay();
	}

	/**
	 * Asks whether an existing entry should be updated or a new one created.
	 */
	public static class UpdateOrNewEntryDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

		/**
		 * Both dates must arrive as preformatted strings or creation throws. The message shows
		 * them as old→new, and this fragment is the click listener for the update and new buttons.
		 */
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			super.onCreateDialog(savedInstanceState);
			final String od = this.getArguments().getString("originalDate");
			if (od == null) {
				throw new IllegalStateException("original date was not set");
			}
			final String cd = this.getArguments().getString("currentDate");
			if (cd == null) {
				throw new IllegalStateException("current date was not set");
			}
			final String message = this.getString(R.string.weight_tab1_update_or_new_text);
			final String title = this.getString(R.string.weight_tab1_update_or_new_title);
			final Dialog alert = new AlertDialog.Builder(this.getSupportActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(message + "\n" + od + "→" + cd)
				.setPositiveButton(R.string.weight_tab1_update_or_new_update, this)
				.setNegativeButton(R.string.weight_tab1_update_or_new_new, this)
				.create();
			return alert;
		}

	}
	
}
