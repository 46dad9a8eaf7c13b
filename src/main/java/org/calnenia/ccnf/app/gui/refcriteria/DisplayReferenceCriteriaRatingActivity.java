/*
 * Shows a nutrient table that compares what was eaten with each nutrient's target, either for one
 * day or as per-day values over the last week or month, with a rating icon per row. Every entry to
 * the screen runs refreshNutritionViews, which builds a DaySummary from the database, hands it to
 * DaySummaryEvaluator for targets and ratings, and fills one row per nutrient. After a refresh,
 * showIntroIfNeeded and showConcludeDialogIfNeeded run in that order, so the help dialog for a
 * missing body profile comes before the prompt to conclude open days. The selected time span and
 * the cached conclude-dialog values persist across recreation through the instance-state bundle.
 */
package org.calnenia.ccnf.app.gui.refcriteria;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.caloriecounter.ListConsumptionsActivity;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayFormatter;
import org.calnenia.ccnf.app.gui.datadisplay.table.TableLayoutStyler;
import org.calnenia.ccnf.app.gui.main.DataRefreshListener;
import org.calnenia.ccnf.app.gui.main.HelpDialog;
import org.calnenia.ccnf.app.gui.main.HowtoTopic;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.gui.main.actionbarcompat.AbstractDbAccessingABActivity;
import org.calnenia.ccnf.app.io.data.BodyProfile;
import org.calnenia.ccnf.app.io.data.ConcludedDay;
import org.calnenia.ccnf.app.io.data.DaySummary;
import org.calnenia.ccnf.app.io.data.NutrientId;
import org.calnenia.ccnf.app.io.data.NutrientIndex;
import org.calnenia.ccnf.app.io.data.PeriodSummary;
import org.calnenia.ccnf.app.io.data.ProductId;
import org.calnenia.ccnf.app.io.data.WeightUnit;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.calnenia.ccnf.app.io.prefs.EnergyUnit;
import org.calnenia.ccnf.app.io.prefs.Preferences;
import org.calnenia.ccnf.app.io.prefs.UnitSystem;
import org.calnenia.ccnf.app.io.prefs.UserProfile;
import org.calnenia.ccnf.app.logic.ads.AdLoader;
import org.calnenia.ccnf.app.logic.day.DayCounter;
import org.calnenia.ccnf.app.logic.day.DaySummaries;
import org.calnenia.ccnf.app.logic.period.PeriodSummaryCalculator;
import org.calnenia.ccnf.app.logic.rating.DaySummaryEvaluator;
import org.calnenia.ccnf.app.logic.rating.NutrientTargets;
import org.calnenia.ccnf.app.logic.rating.TimeSpan;
import org.calnenia.ccnf.app.logic.units.UnitConverter;
import org.calnenia.ccnf.app.logic.units.VolumeUnit;
import org.calnenia.ccnf.app.logic.units.WeightWatchersCalculator;

public class DisplayReferenceCriteriaRatingActivity extends AbstractDbAccessingABActivity implements DataRefreshListener {

	/**
	 * Platform line separator, used to break the conclude-dialog message into lines.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Reused for every week or month refresh; TODAY builds its summary through DaySummaries
	 * instead.
	 */
	private final PeriodSummaryCalculator periodSummarizer = new PeriodSummaryCalculator();

	/**
	 * Selected period; it drives the summary source, the header text, the list button's visibility
	 * and the "not enough data" toast.
	 */
	private TimeSpan timeSpan = TimeSpan.TODAY;

	/**
	 * First day not yet concluded (epoch millis) and the count of such days, cached by
	 * onPrepareDialog; -1 means never filled. They rebuild the dialog message when no database is
	 * available and travel through the instance-state bundle.
	 */
	private long concludeDayDate = -1;
	private int concludeDayDiff = -1;

	/**
	 * Read once in onCreate, so a change to the unit preferences shows up only after the activity
	 * is recreated.
	 */
	private EnergyUnit energyUnit;

	private UnitSystem unitSystem;

	/**
	 * Locale date format from android.text.format, used for the header date and the conclude
	 * dialog.
	 */
	private DateFormat dateFormat;

	/**
	 * Help dialog shown while no body profile exists; kept so it can be dismissed before state is
	 * saved or replaced, and so onCreateDialog can delegate its dialog ids to it.
	 */
	private HelpDialog introHelper;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.refcriteria);

		// prepareTable runs once here, and refreshNutritionViews calls finishTable after each fill
		// of the rows.
		final TableLayout nutritionTable = (TableLayout) findViewById(R.id.nutritionTable);
		TableLayoutStyler.getInstance().prepareTable(nutritionTable);

		// Units are cached in fields so each row's formatting does not reread preferences.
		this.energyUnit = Preferences.getEnergyUnit(this);
		this.unitSystem = Preferences.getUnitSystem(this);

		this.dateFormat = android.text.format.DateFormat.getDateFormat(this);

		// For the listed product ids the ad view is hidden; onResume still calls loadAd on it
		// because it only checks that the view exists.
		if (getCcnfContext().isProduct(this, ProductId.VINCENT, ProductId.JULES, ProductId.MIA, ProductId.BUTCH,
				ProductId.KOONS)) {
			final View adView = findViewById(R.id.adView);
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		// The menu is updated before the refresh so the list button matches a time span restored
		// from the bundle.
		updateMenuState();

		refreshNutritionViews();

		final View adView = findViewById(R.id.adView);
		if (adView != null) {
			AdLoader.getInstance().loadAd(this, (AdView) adView);
		}

		// The dialog checks need the database, and the conclude prompt is shown only when
		// showIntroIfNeeded returns true, meaning no intro dialog was opened.
		if (getDatabase() != null) {
			if (showIntroIfNeeded()) {
				showConcludeDialogIfNeeded();
			}
		}

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		// Dismissed before saving so a visible help dialog is not left attached to the window that
		// is being torn down.
		if (this.introHelper != null) {
			this.introHelper.dismiss();
		}

		// The span is stored as its day count and rebuilt with TimeSpan.fromDays on restore.
		outState.putInt("timeSpan", this.timeSpan.getDays());
		outState.putLong("concludeDayDate", this.concludeDayDate);
		outState.putInt("concludeDayDiff", this.concludeDayDiff);

		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// A missing key defaults to 1 day, and a count that fromDays does not map to a span
			// (null) falls back to TODAY.
			this.timeSpan = TimeSpan.fromDays(savedInstanceState.getInt("timeSpan", 1));
			if (this.timeSpan == null) {
				this.timeSpan = TimeSpan.TODAY;
			}
			// Missing keys restore the -1 "never filled" markers.
			this.concludeDayDate = savedInstanceState.getLong("concludeDayDate", -1);
			this.concludeDayDiff = savedInstanceState.getInt("concludeDayDiff", -1);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refcriteria, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		// force destruction of Ad
		final AdView adView = (AdView) findViewById(R.id.adView);
		// The ad view is detached from the main layout and emptied before destroy so it stops its
		// work together with the activity.
		if (adView != null) {
			final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			if (mainLayout != null) {
				mainLayout.removeView(adView);
			}
			adView.removeAllViews();
			adView.destroy();
		}

		super.onDestroy();

	}

	@Override
	public final int getTitleResId() {
		return R.string.refcriteria_title;
	}

	/**
	 * Fills every row of the table for the current time span. It returns quietly with no database
	 * or no summary; week or month spans show the PeriodSummary's adjusted per-day values with a
	 * date range in the header.
	 */
	final void refreshNutritionViews() {

		final CcnfDatabase database = getDatabase();
		if (database == null) {
			return;
		}

		// Without a stored body profile the weight preference default is used, so ratings can
		// still be computed before the user enters one.
		final BodyProfile bodyProfile = database.getBodyProfile();
		final double weight;
		if (bodyProfile == null) {
			weight = Preferences.getDefaultWeight(this);
		} else {
			weight = bodyProfile.getWeight();
		}

		final DaySummary daySummary;
		// For TODAY the day awaiting conclusion is shown if the preference holds one; otherwise
		// the consumptions of the current date are summarized.
		if (TimeSpan.TODAY.equals(this.timeSpan)) {
			final Calendar concludeCal = Preferences.getConcludeDay(this);
			final Date concludeDay = concludeCal != null ? concludeCal.getTime() : Calendar.getInstance().getTime();
			daySummary = DaySummaries.summarize(database, database.getConsumptions(concludeDay));
		} else {
			daySummary = this.periodSummarizer.calculate(database, this.timeSpan);
		}

		// A null summary leaves the previous values on screen untouched.
		if (daySummary == null) {
			return;
		}

		// The evaluator supplies both the targets and the rating icons, so the current values and
		// the target column come from one basis for the chosen span and weight.
		final DaySummaryEvaluator evaluator = new DaySummaryEvaluator(this, daySummary, this.timeSpan, weight);

		// With too little data a toast reports the requested day count, but the table is still
		// filled; the toast is skipped while the activity finishes so it does not outlive the
		// screen.
		if (!evaluator.hasEnoughData()) {
			final StringBuilder toast = new StringBuilder();
			toast.append(getString(R.string.daysummary_toast_notenoughdata1));
			toast.append(' ').append(this.timeSpan.getDays()).append(' ');
			toast.append(getString(R.string.daysummary_toast_notenoughdata2));
			if (!isFinishing()) {
				Toast.makeText(this, toast.toString(), Toast.LENGTH_SHORT).show();
			}
		}

		// Only a PeriodSummary is replaced by its adjusted summary; a plain day summary is shown
		// as it is.
		final DaySummary adjustedDaySummary;
		if (daySummary instanceof PeriodSummary) {
			adjustedDaySummary = ((PeriodSummary) daySummary).getAdjustedDaySummary();
		} else {
			adjustedDaySummary = daySummary;
		}

		// set current header text
		final TextView currentTextView = (TextView) findViewById(R.id.headerCurrentTextView);
		// The header reads "current" for one day and "current per day" for longer spans, matching
		// the adjusted values below it.
		if (TimeSpan.TODAY.equals(this.timeSpan)) {
			currentTextView.setText(R.string.refcriteria_header_current);
		} else {
			currentTextView.setText(R.string.refcriteria_header_current_per_day);
		}

		// Targets are read after the header is set, and every row below pairs one summary amount
		// with one target.
		final NutrientTargets nutrientTargets = evaluator.getTargets();

		if (adjustedDaySummary == null) {
			throw new IllegalArgumentException("daySummary was null");
		}

		// date and optional "from" date
		final Date firstDate = adjustedDaySummary.getDate();
		// For a span the header shows "start - end", but only when the end date lies after the
		// start and both format differently. For example, two dates falling on the same calendar
		// day give one date text, so the single date is shown.
		final String firstDateText = this.dateFormat.format(firstDate);
		final String dateText;
		if ((!TimeSpan.TODAY.equals(this.timeSpan)) && (adjustedDaySummary instanceof PeriodSummary)) {
			final Date lastDate = ((PeriodSummary) adjustedDaySummary).getStartDate();
			final String lastDateText = this.dateFormat.format(lastDate);
			if (firstDate.after(lastDate) && (!lastDateText.equals(firstDateText))) {
				dateText = lastDateText + " - " + firstDateText;
			} else {
				dateText = firstDateText;
			}
		} else {
			dateText = firstDateText;
		}
		((TextView) findViewById(R.id.dateEditText)).setText(dateText);

		// energy
		final double energyKcalAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_ENERGY);
		// Energy amounts are kept in kcal and converted to the user's energy unit only for
		// display.
		final double energyTableAmount = nutrientTargets.getEnergy();
		final int energyImageResource = evaluator.getEnergyRating().getIconResId();
		// A negative energy amount is displayed as 0; the target is converted without this clamp.
		final String energyAmountText = DisplayFormatter.formatCurrent(UnitConverter.convertEnergy(
				energyKcalAmount < 0 ? 0 : energyKcalAmount, EnergyUnit.KCAL, this.energyUnit));
		final String energyTableText = DisplayFormatter.formatTarget(UnitConverter.convertEnergy(energyTableAmount,
				EnergyUnit.KCAL, this.energyUnit));
		((TextView) findViewById(R.id.energyEditText)).setText(energyAmountText);
		((TextView) findViewById(R.id.energyTableTextView)).setText(energyTableText);
		((TextView) findViewById(R.id.energyTextView)).setText(this.energyUnit.toString());
		((ImageView) findViewById(R.id.energyStateIcon)).setImageResource(energyImageResource);

		// Water amounts are in milliliters; the display unit is picked from the target amount so
		// the current and target values share one unit.
		final double waterAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_WATER);
		final double waterTableAmount = nutrientTargets.getWater();
		final VolumeUnit volumeUnitMl = VolumeUnit.MILLILITER;
		final int waterImageResource = evaluator.getWaterRating().getIconResId();
		if (volumeUnitMl == null) {
			throw new IllegalArgumentException("volumeUnit was null");
		}
		// preferred volume unit of the selected unit system
		final VolumeUnit[] standardVolumeUnits = new VolumeUnit[1];
		// METRIC offers liters, IMPERIAL offers imperial fluid ounces, and any other system falls
		// back to US fluid ounces as the only alternative to milliliters.
		switch (this.unitSystem) {
		case METRIC:
			standardVolumeUnits[0] = VolumeUnit.LITER;
			break;
		case IMPERIAL:
			standardVolumeUnits[0] = VolumeUnit.IM_FLUID_OUNCE;
			break;
		default:
			standardVolumeUnits[0] = VolumeUnit.US_FLUID_OUNCE;
			break;
		}
		final VolumeUnit waterUnit = UnitConverter.getBestVolumeUnit(waterTableAmount, volumeUnitMl,
				standardVolumeUnits);
		final String waterAmountText = DisplayFormatter.formatCurrent(UnitConverter.convertVolume(waterAmount,
				volumeUnitMl, waterUnit));
		// Targets are rounded to one decimal, while current values use
		// DisplayFormatter.formatCurrent.
		final String waterTableAmountText = DisplayFormatter.formatRounded(UnitConverter.convertVolume(
				waterTableAmount, volumeUnitMl, waterUnit), 1, false);
		((TextView) findViewById(R.id.waterEditText)).setText(waterAmountText);
		((TextView) findViewById(R.id.waterTableTextView)).setText(waterTableAmountText);
		((TextView) findViewById(R.id.waterUnitSpinner)).setText(waterUnit.toString());
		((ImageView) findViewById(R.id.waterStateIcon)).setImageResource(waterImageResource);

		// The carbohydrate amount fills two rows: grams through setNutrientRow and bread units
		// converted by UnitConverter.toBreadUnits.
		final double carbAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_CARB);
		final double carbTableAmount = nutrientTargets.getCarb();
		final double carbBeAmount = UnitConverter.toBreadUnits(carbAmount);
		final boolean carbTableIsLessThan = false;
		final WeightUnit carbDetailUnit = NutrientIndex.INDEX_CARB.getWeightUnit();
		final int carbImageResource = evaluator.getCarbRating().getIconResId();
		// The bread-unit target comes directly from the targets instead of being converted from
		// the carb target.
		final double carbTableBeAmount = nutrientTargets.getBe();
		setNutrientRow(R.id.carbEditText, R.id.carbTableTextView, R.id.carbUnitSpinner, R.id.carbStateIcon, carbAmount,
				carbTableAmount, carbTableIsLessThan, carbDetailUnit, carbImageResource);
		// The bread-unit row has its own rating from the evaluator, separate from the carb rating.
		final int beStateIcon = evaluator.getBeRating().getIconResId();
		final String carbBeText = DisplayFormatter.formatCurrent(carbBeAmount);
		final String beTableAmountText = DisplayFormatter.formatRounded(carbTableBeAmount, 1, false);
		((TextView) findViewById(R.id.beEditText)).setText(carbBeText);
		((TextView) findViewById(R.id.beTableTextView)).setText(beTableAmountText);
		((TextView) findViewById(R.id.beUnitTextView)).setText(getString(R.string.display_text_be_unit));
		((ImageView) findViewById(R.id.beStateIcon)).setImageResource(beStateIcon);

		final double fiberAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_FIBER);
		final double fiberTableAmount = nutrientTargets.getFiber();
		final boolean fiberTableIsLessThan = false;
		final WeightUnit fiberDetailUnit = NutrientIndex.INDEX_FIBER.getWeightUnit();
		final int fiberImageResource = evaluator.getFiberRating().getIconResId();
		setNutrientRow(R.id.fiberEditText, R.id.fiberTableTextView, R.id.fiberUnitSpinner, R.id.fiberStateIcon,
				fiberAmount, fiberTableAmount, fiberTableIsLessThan, fiberDetailUnit, fiberImageResource);

		final double sugarAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_SUGAR);
		final double sugarTableAmount = nutrientTargets.getSugar();
		// The true flag marks a row whose target is shown with a leading "<", as for sugar,
		// cholesterol and saturated fat here; other rows show the bare target.
		final boolean sugarTableIsLessThan = true;
		final WeightUnit sugarDetailUnit = NutrientIndex.INDEX_SUGAR.getWeightUnit();
		final int sugarImageResource = evaluator.getSugarRating().getIconResId();
		setNutrientRow(R.id.sugarEditText, R.id.sugarTableTextView, R.id.sugarUnitSpinner, R.id.sugarStateIcon,
				sugarAmount, sugarTableAmount, sugarTableIsLessThan, sugarDetailUnit, sugarImageResource);

		final double protAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_PROTEIN);
		final double protTableAmount = nutrientTargets.getProtein();
		final boolean protTableIsLessThan = false;
		final WeightUnit protDetailUnit = NutrientIndex.INDEX_PROTEIN.getWeightUnit();
		final int protImageResource = evaluator.getProteinRating().getIconResId();
		setNutrientRow(R.id.proteinEditText, R.id.proteinTableTextView, R.id.proteinUnitSpinner,
				R.id.proteinStateIcon, protAmount, protTableAmount, protTableIsLessThan, protDetailUnit,
				protImageResource);

		final double cholAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_CHOLESTEROL);
		// The cholesterol target is read through a static accessor, so unlike the other rows it is
		// not taken from the evaluator's targets.
		final double cholTableAmount = NutrientTargets.getCholesterol();
		final boolean cholTableIsLessThan = true;
		final WeightUnit cholDetailUnit = NutrientIndex.INDEX_CHOLESTEROL.getWeightUnit();
		final int cholImageResource = evaluator.getCholesterolRating().getIconResId();
		setNutrientRow(R.id.cholesterolEditText, R.id.cholesterolTableTextView, R.id.cholesterolUnitSpinner,
				R.id.cholesterolStateIcon, cholAmount, cholTableAmount, cholTableIsLessThan, cholDetailUnit,
				cholImageResource);

		final double fatAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_FAT);
		final double fatTableAmount = nutrientTargets.getFat();
		final boolean fatTableIsLessThan = false;
		final WeightUnit fatDetailUnit = NutrientIndex.INDEX_FAT.getWeightUnit();
		final int fatImageResource = evaluator.getFatRating().getIconResId();
		setNutrientRow(R.id.fatEditText, R.id.fatTableTextView, R.id.fatUnitSpinner, R.id.fatStateIcon, fatAmount,
				fatTableAmount, fatTableIsLessThan, fatDetailUnit, fatImageResource);

		final double sfaAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_SFA);
		final double sfaTableAmount = nutrientTargets.getSfa();
		final boolean sfaTableIsLessThan = true;
		final WeightUnit sfaDetailUnit = NutrientIndex.INDEX_SFA.getWeightUnit();
		final int sfaImageResource = evaluator.getSfaRating().getIconResId();
		setNutrientRow(R.id.sfaEditText, R.id.sfaTableTextView, R.id.sfaUnitSpinner, R.id.sfaStateIcon, sfaAmount,
				sfaTableAmount, sfaTableIsLessThan, sfaDetailUnit, sfaImageResource);

		final double mufaAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_MUFA);
		final double mufaTableAmount = nutrientTargets.getMufa();
		final boolean mufaTableIsLessThan = false;
		final WeightUnit mufaDetailUnit = NutrientIndex.INDEX_MUFA.getWeightUnit();
		final int mufaImageResource = evaluator.getMufaRating().getIconResId();
		setNutrientRow(R.id.mufaEditText, R.id.mufaTableTextView, R.id.mufaUnitSpinner, R.id.mufaStateIcon,
				mufaAmount, mufaTableAmount, mufaTableIsLessThan, mufaDetailUnit, mufaImageResource);

		// The PUFA amount and target fill the row whose view ids are named unsatFat.
		final double esfAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_PUFA);
		final double esfTableAmount = nutrientTargets.getPufa();
		final boolean esfTableIsLessThan = false;
		final WeightUnit esfDetailUnit = NutrientIndex.INDEX_PUFA.getWeightUnit();
		final int esfImageResource = evaluator.getPufaRating().getIconResId();
		setNutrientRow(R.id.unsatFatEditText, R.id.unsatFatTableTextView, R.id.unsatFatUnitSpinner,
				R.id.unsatFatStateIcon, esfAmount, esfTableAmount, esfTableIsLessThan, esfDetailUnit, esfImageResource);

		final double natriumAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_NATRIUM);
		final double natriumTableAmount = nutrientTargets.getNatrium();
		final boolean natriumTableIsLessThan = false;
		final WeightUnit natriumDetailUnit = NutrientIndex.INDEX_NATRIUM.getWeightUnit();
		final int natriumImageResource = evaluator.getNatriumRating().getIconResId();
		setNutrientRow(R.id.natriumEditText, R.id.natriumTableTextView, R.id.natriumUnitSpinner, R.id.natriumStateIcon,
				natriumAmount, natriumTableAmount, natriumTableIsLessThan, natriumDetailUnit, natriumImageResource);

		final double potassiumAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_POTASSIUM);
		final double potassiumTableAmount = nutrientTargets.getPotassium();
		final boolean potassiumTableIsLessThan = false;
		final WeightUnit potassiumDetailUnit = NutrientIndex.INDEX_POTASSIUM.getWeightUnit();
		final int potassiumImageResource = evaluator.getPotassiumRating().getIconResId();
		setNutrientRow(R.id.potassiumEditText, R.id.potassiumTableTextView, R.id.potassiumUnitSpinner,
				R.id.potassiumStateIcon, potassiumAmount, potassiumTableAmount, potassiumTableIsLessThan,
				potassiumDetailUnit, potassiumImageResource);

		final double magnesiumAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_MAGNESIUM);
		final double magnesiumTableAmount = nutrientTargets.getMagnesium();
		final boolean magnesiumTableIsLessThan = false;
		final WeightUnit magnesiumDetailUnit = NutrientIndex.INDEX_MAGNESIUM.getWeightUnit();
		final int magnesiumImageResource = evaluator.getMagnesiumRating().getIconResId();
		setNutrientRow(R.id.magnesiumEditText, R.id.magnesiumTableTextView, R.id.magnesiumUnitSpinner,
				R.id.magnesiumStateIcon, magnesiumAmount, magnesiumTableAmount, magnesiumTableIsLessThan,
				magnesiumDetailUnit, magnesiumImageResource);

		final double calciumAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_CALCIUM);
		final double calciumTableAmount = nutrientTargets.getCalcium();
		final boolean calciumTableIsLessThan = false;
		final WeightUnit calciumDetailUnit = NutrientIndex.INDEX_CALCIUM.getWeightUnit();
		final int calciumImageResource = evaluator.getCalciumRating().getIconResId();
		setNutrientRow(R.id.calciumEditText, R.id.calciumTableTextView, R.id.calciumUnitSpinner, R.id.calciumStateIcon,
				calciumAmount, calciumTableAmount, calciumTableIsLessThan, calciumDetailUnit, calciumImageResource);

		final double ironAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_IRON);
		final double ironTableAmount = nutrientTargets.getIron();
		final boolean ironTableIsLessThan = false;
		final WeightUnit ironDetailUnit = NutrientIndex.INDEX_IRON.getWeightUnit();
		final int ironImageResource = evaluator.getIronRating().getIconResId();
		setNutrientRow(R.id.ironEditText, R.id.ironTableTextView, R.id.ironUnitSpinner, R.id.ironStateIcon, ironAmount,
				ironTableAmount, ironTableIsLessThan, ironDetailUnit, ironImageResource);

		final double iodineAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_IODINE);
		final double iodineTableAmount = nutrientTargets.getIodine();
		final boolean iodineTableIsLessThan = false;
		final WeightUnit iodineDetailUnit = NutrientIndex.INDEX_IODINE.getWeightUnit();
		final int iodineImageResource = evaluator.getIodineRating().getIconResId();
		setNutrientRow(R.id.iodineEditText, R.id.iodineTableTextView, R.id.iodineUnitSpinner, R.id.iodineStateIcon,
				iodineAmount, iodineTableAmount, iodineTableIsLessThan, iodineDetailUnit, iodineImageResource);

		final double zincAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_ZINC);
		final double zincTableAmount = nutrientTargets.getZinc();
		final boolean zincTableIsLessThan = false;
		final WeightUnit zincDetailUnit = NutrientIndex.INDEX_ZINC.getWeightUnit();
		final int zincImageResource = evaluator.getZincRating().getIconResId();
		setNutrientRow(R.id.zincEditText, R.id.zincTableTextView, R.id.zincUnitSpinner, R.id.zincStateIcon, zincAmount,
				zincTableAmount, zincTableIsLessThan, zincDetailUnit, zincImageResource);

		final double vitAAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_VITAMIN_A);
		final double vitATableAmount = nutrientTargets.getVitaminA();
		final boolean vitATableIsLessThan = false;
		final WeightUnit vitADetailUnit = NutrientIndex.INDEX_VITAMIN_A.getWeightUnit();
		final int vitAImageResource = evaluator.getVitaminARating().getIconResId();
		setNutrientRow(R.id.vitaminAEditText, R.id.vitaminATableTextView, R.id.vitaminAUnitSpinner,
				R.id.vitaminAStateIcon, vitAAmount, vitATableAmount, vitATableIsLessThan, vitADetailUnit,
				vitAImageResource);

		final double vitEAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_VITAMIN_E);
		final double vitETableAmount = nutrientTargets.getVitaminE();
		final boolean vitETableIsLessThan = false;
		final WeightUnit vitEDetailUnit = NutrientIndex.INDEX_VITAMIN_E.getWeightUnit();
		final int vitEImageResource = evaluator.getVitaminERating().getIconResId();
		setNutrientRow(R.id.vitaminEEditText, R.id.vitaminETableTextView, R.id.vitaminEUnitSpinner,
				R.id.vitaminEStateIcon, vitEAmount, vitETableAmount, vitETableIsLessThan, vitEDetailUnit,
				vitEImageResource);

		final double fasAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_FOLIC_ACID);
		final double fasTableAmount = nutrientTargets.getFolicAcid();
		final boolean fasTableIsLessThan = false;
		final WeightUnit fasDetailUnit = NutrientIndex.INDEX_FOLIC_ACID.getWeightUnit();
		final int fasImageResource = evaluator.getFolicAcidRating().getIconResId();
		setNutrientRow(R.id.folicAcidEditText, R.id.folicAcidTableTextView, R.id.folicAcidUnitSpinner,
				R.id.folicAcidStateIcon, fasAmount, fasTableAmount, fasTableIsLessThan, fasDetailUnit, fasImageResource);

		final double vB1Amount = adjustedDaySummary.getAmount(NutrientId.INDEX_VITAMIN_B1);
		final double vB1TableAmount = nutrientTargets.getVitaminB1();
		final boolean vB1TableIsLessThan = false;
		final WeightUnit vB1DetailUnit = NutrientIndex.INDEX_VITAMIN_B1.getWeightUnit();
		final int vB1ImageResource = evaluator.getVitaminB1Rating().getIconResId();
		setNutrientRow(R.id.vitaminB1EditText, R.id.vitaminB1TableTextView, R.id.vitaminB1UnitSpinner,
				R.id.vitaminB1StateIcon, vB1Amount, vB1TableAmount, vB1TableIsLessThan, vB1DetailUnit, vB1ImageResource);

		final double vB2Amount = adjustedDaySummary.getAmount(NutrientId.INDEX_VITAMIN_B2);
		final double vB2TableAmount = nutrientTargets.getVitaminB2();
		final boolean vB2TableIsLessThan = false;
		final WeightUnit vB2DetailUnit = NutrientIndex.INDEX_VITAMIN_B2.getWeightUnit();
		final int vB2ImageResource = evaluator.getVitaminB2Rating().getIconResId();
		setNutrientRow(R.id.vitaminB2EditText, R.id.vitaminB2TableTextView, R.id.vitaminB2UnitSpinner,
				R.id.vitaminB2StateIcon, vB2Amount, vB2TableAmount, vB2TableIsLessThan, vB2DetailUnit, vB2ImageResource);

		final double vB6Amount = adjustedDaySummary.getAmount(NutrientId.INDEX_VITAMIN_B6);
		final double vB6TableAmount = nutrientTargets.getVitaminB6();
		final boolean vB6TableIsLessThan = false;
		final WeightUnit vB6DetailUnit = NutrientIndex.INDEX_VITAMIN_B6.getWeightUnit();
		final int vB6ImageResource = evaluator.getVitaminB6Rating().getIconResId();
		setNutrientRow(R.id.vitaminB6EditText, R.id.vitaminB6TableTextView, R.id.vitaminB6UnitSpinner,
				R.id.vitaminB6StateIcon, vB6Amount, vB6TableAmount, vB6TableIsLessThan, vB6DetailUnit, vB6ImageResource);

		final double vitCAmount = adjustedDaySummary.getAmount(NutrientId.INDEX_VITAMIN_C);
		final double vitCTableAmount = nutrientTargets.getVitaminC();
		final boolean vitCTableIsLessThan = false;
		final WeightUnit vitCDetailUnit = NutrientIndex.INDEX_VITAMIN_C.getWeightUnit();
		final int vitCImageResource = evaluator.getVitaminCRating().getIconResId();
		setNutrientRow(R.id.vitaminCEditText, R.id.vitaminCTableTextView, R.id.vitaminCUnitSpinner,
				R.id.vitaminCStateIcon, vitCAmount, vitCTableAmount, vitCTableIsLessThan, vitCDetailUnit,
				vitCImageResource);

		// Points are computed from the user profile and the adjusted summary; the same profile is
		// passed to the target and rating lookups so all three agree.
		final UserProfile wwUserProfile = Preferences.getUserProfile(this);
		final double wwCurrentPoints = WeightWatchersCalculator.calculatePoints(wwUserProfile, adjustedDaySummary);
		final double wwTablePoints = nutrientTargets.getWwPoints(wwUserProfile);
		final int wwStateIcon = evaluator.getWwPointsRating(wwUserProfile).getIconResId();
		final String wwCurrentPointsText = DisplayFormatter.formatCurrent(wwCurrentPoints);
		final String wwTablePointsText = DisplayFormatter.formatRounded(wwTablePoints, 1, false);
		((TextView) findViewById(R.id.wwpointsEditText)).setText(wwCurrentPointsText);
		((TextView) findViewById(R.id.wwpointsTableTextView)).setText(wwTablePointsText);
		((TextView) findViewById(R.id.wwpointsUnitSpinner)).setText("");
		((ImageView) findViewById(R.id.wwpointsStateIcon)).setImageResource(wwStateIcon);

		// finishTable runs after all rows are filled, as the counterpart of prepareTable in
		// onCreate.
		final TableLayout nutritionTable = (TableLayout) findViewById(R.id.nutritionTable);
		TableLayoutStyler.getInstance().finishTable(nutritionTable);

	}

	/**
	 * Fills one weight-based nutrient row. Both the current and the target amount are given in the
	 * nutrient's own unit and converted to one display unit chosen from the target, so the two
	 * columns stay comparable; the unit label and rating icon are set alongside.
	 */
	private void setNutrientRow(final int currentAmountId, final int tableAmountId, final int unitId,
			final int stateIconId, final double nutrientAmount, final double baseNutrientTableAmount,
			final boolean tableAmountIsLessThan, final WeightUnit weightUnit, final int stateImageResource) {
		if (weightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}
		final UnitSystem unitSystem = this.unitSystem;
		// The unit is chosen from the target amount, not the current amount, so the displayed unit
		// does not change as consumption grows.
		final WeightUnit tableWeightUnit = UnitConverter.getBestWeightUnit(baseNutrientTableAmount, weightUnit,
				WeightUnit.getStandardUnits());
		final String currentAmountText = DisplayFormatter.formatCurrent(UnitConverter.convertWeight(nutrientAmount,
				weightUnit, tableWeightUnit));
		final String nutrientTableAmountText = DisplayFormatter.formatRounded(UnitConverter.convertWeight(
				baseNutrientTableAmount, weightUnit, tableWeightUnit), 1, false);
		// Upper-limit rows prefix the rounded target with "<"; the current value never gets the
		// prefix.
		final String tableAmountText = tableAmountIsLessThan ? "<" + nutrientTableAmountText : nutrientTableAmountText;
		((TextView) findViewById(currentAmountId)).setText(currentAmountText);
		((TextView) findViewById(tableAmountId)).setText(tableAmountText);
		((TextView) findViewById(unitId)).setText(tableWeightUnit.toString());
		((ImageView) findViewById(stateIconId)).setImageResource(stateImageResource);
	}

	@SuppressLint("NewApi")
	final void updateMenuState() {
		// On API 11 and newer the menu is rebuilt through invalidateOptionsMenu; older versions
		// skip that call before setOptionVisible runs.
		if (Build.VERSION.SDK_INT >= 11) {
			invalidateOptionsMenu();
		}
		// The consumption list relates to one day, so its button shows only for TODAY.
		setOptionVisible(R.id.listButton, TimeSpan.TODAY.equals(this.timeSpan));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.listButton:
			// The TODAY check repeats the menu rule in case the item is triggered while another
			// span is selected.
			if (TimeSpan.TODAY.equals(this.timeSpan)) {
				final Intent intent = new Intent(this, ListConsumptionsActivity.class);
				startActivity(intent);
			}
			return true;
		// Each span button updates the menu first so the list button's visibility matches before
		// the table reloads.
		case R.id.todayButton:
			this.timeSpan = TimeSpan.TODAY;
			updateMenuState();
			refreshNutritionViews();
			return true;
		case R.id.weekButton:
			this.timeSpan = TimeSpan.LAST_WEEK;
			updateMenuState();
			refreshNutritionViews();
			return true;
		case R.id.monthButton:
			this.timeSpan = TimeSpan.LAST_MONTH;
			updateMenuState();
			refreshNutritionViews();
			return true;
		// The home action opens MainActivity.
		case android.R.id.home:
			final Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Refreshes the table and the conclude prompt, but unlike refreshAndCheckConclude it neither
	 * updates the menu nor checks for the intro.
	 */
	@Override
	public final void refreshAll() {
		refreshNutritionViews();
		showConcludeDialogIfNeeded();
	}

	/**
	 * Returns false after opening the help dialog, which holds back the conclude prompt until a
	 * body profile exists or the intro is skipped. Any earlier help dialog is dismissed first so
	 * only one is shown.
	 */
	private boolean showIntroIfNeeded() {
		final CcnfDatabase database = getDatabase();
		// With no database the check also counts as a missing profile, so the intro can appear
		// then unless it was skipped.
		if (((database == null) || (database.getBodyProfile() == null)) && (!Preferences.isIntroSkipped(this))) {
			if (this.introHelper != null) {
				this.introHelper.dismiss();
			}
			final Set<HowtoTopic> topics = new HashSet<HowtoTopic>();
			topics.add(HowtoTopic.PREFS_INTRO);
			topics.add(HowtoTopic.PREFS_WEIGHT);
			// The dialog is built with the intro and weight topics.
			this.introHelper = new HelpDialog(this, getDatabase(), topics);
			this.introHelper.show();
			return false;
		}
		return true;
	}

	private void showConcludeDialogIfNeeded() {
		final CcnfDatabase database = getDatabase();
		// The prompt appears only when at least one day is not concluded, no conclude day is set
		// in preferences, and the activity is not finishing.
		if ((database != null)
				&& (DayCounter.countNonConcludedDays(database) != 0)
				&& (Preferences.getConcludeDay(this) == null) && (!isFinishing())) {
			// This id is shared with onCreateDialog and onPrepareDialog, which build and fill the
			// conclude dialog.
			showDialog(39456);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The conclude dialog is created once with three buttons sharing one listener; its message
		// is replaced in onPrepareDialog before each display.
		if (id == 39456) {
			if (getDatabase() == null) {
				return null;
			}
			// ConcludeDialogClickListener receives all three buttons' clicks.
			final DialogInterface.OnClickListener listener = new ConcludeDialogClickListener(this);
			return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
					R.string.daysummary_conclude_title).setMessage(R.string.daysummary_conclude_title).setPositiveButton(
					R.string.daysummary_button_conclude, listener).setNeutralButton(R.string.daysummary_button_edit,
					listener).setNegativeButton(R.string.daysummary_button_discard, listener).create();
		} else {
			// Other ids are offered to the help dialog; an IllegalArgumentException from it, or a
			// null dialog, passes the id on to the superclass.
			if (this.introHelper != null) {
				try {
					final Dialog dialog = this.introHelper.createDialog(id);
					if (dialog != null) {
						return dialog;
					}
				} catch (IllegalArgumentException e) {
					// silently ignored
				}
			}
		}
		// Ids handled neither here nor by the help dialog go to the superclass.
		return super.onCreateDialog(id);
	}

	/**
	 * Rewrites the conclude dialog's message each time it is shown, from the database when
	 * available and otherwise from the values cached in the fields.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		if (id == 39456) {
			if ((dialog instanceof AlertDialog)) {
				final CcnfDatabase database = getDatabase();
				final int nonConcludedDays;
				final Date firstNonConcludedDay;
				// Without a database the cached fields are used; a negative day count counts as 0,
				// and the date is dropped when it is unset or no days are open.
				if (database == null) {
					// no database available, use saved values
					nonConcludedDays = (this.concludeDayDiff < 0 ? 0 : this.concludeDayDiff);
					final Date concludeDate;
					if ((this.concludeDayDate < 0) || (nonConcludedDays <= 0)) {
						concludeDate = null;
					} else {
						concludeDate = new Date(this.concludeDayDate);
					}
					firstNonConcludedDay = concludeDate;
				} else {
					// With a database the count and first open day are read fresh, and a missing
					// first-day record leaves the date null.
					nonConcludedDays = DayCounter.countNonConcludedDays(database);
					final Date concludeDate;
					if (nonConcludedDays > 0) {
						final ConcludedDay firstNonConcludedDayObject = database.getFirstNonConcludedDay();
						if (firstNonConcludedDayObject != null) {
							concludeDate = firstNonConcludedDayObject.getDate();
						} else {
							concludeDate = null;
						}
					} else {
						concludeDate = null;
					}
					firstNonConcludedDay = concludeDate;
					// Caching here lets a later preparation without a database, even after
					// recreation, rebuild the same message.
					this.concludeDayDate = firstNonConcludedDay == null ? -1 : firstNonConcludedDay.getTime();
					this.concludeDayDiff = nonConcludedDays;
				}
				// The message starts with line1 followed by the date, or line1b when no date is
				// known.
				final StringBuilder message = new StringBuilder();
				message.append(getString(R.string.daysummary_conclude_line1));
				message.append(" ");
				if (firstNonConcludedDay == null) {
					message.append(getString(R.string.daysummary_conclude_line1b));
				} else {
					message.append(this.dateFormat.format(firstNonConcludedDay));
				}
				// Exactly one open day uses the "b" strings with an extra space; any other count,
				// including 0, uses the "a" strings. Each branch puts a line separator between its
				// two strings.
				if (nonConcludedDays == 1) {
					message.append(" ");
					message.append(getString(R.string.daysummary_conclude_line2b));
					message.append(LINE_SEPARATOR);
					message.append(getString(R.string.daysummary_conclude_line3b));
				} else {
					message.append(getString(R.string.daysummary_conclude_line2a));
					message.append(LINE_SEPARATOR);
					message.append(getString(R.string.daysummary_conclude_line3a));
				}
				// A trailing line separator ends every message.
				message.append(LINE_SEPARATOR);
				((AlertDialog) dialog).setMessage(message.toString());
				// The neutral (edit) button is visible only when exactly one day is open and is
				// gone otherwise.
				final Button neutralButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
				if (neutralButton != null) {
					neutralButton.setVisibility(nonConcludedDays == 1 ? View.VISIBLE : View.GONE);
				}
			}
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Runs the full refresh sequence: menu, table, then the intro check, which gates the conclude
	 * prompt as in onResume.
	 */
	@Override
	public final void refreshAndCheckConclude() {
		updateMenuState();
		refreshNutritionViews();
		if (showIntroIfNeeded()) {
			showConcludeDialogIfNeeded();
		}
	}

}
