package org.calnenia.ccnf.app;

import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import net.simonvt.numberpicker.NumberPicker;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.calnenia.ccnf.app.gui.main.InitActivity;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.main.AbstractInitActivity;
import org.calnenia.ccnf.common.gui.main.InitBirthdayFragment;
import org.calnenia.ccnf.common.gui.main.InitChangeLogFragment;
import org.calnenia.ccnf.common.gui.main.InitDbLocaleFragment;
import org.calnenia.ccnf.common.gui.main.InitGenderFragment;
import org.calnenia.ccnf.common.gui.main.InitUserHeightFragment;
import org.calnenia.ccnf.common.gui.main.InitUserWeightDesiredFragment;
import org.calnenia.ccnf.common.gui.main.InitUserWeightFragment;
import org.calnenia.ccnf.common.gui.main.InitWaitFragment;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ui.DatePicker;

/** Starts the app's context for a test and waits for the work that the app does in the background. */
public final class StartSupport {
	private StartSupport() {
	}

	/** Gives the device a network with internet access, so the online checks pass. */
	public static void online(final Application app) {
		final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
	}

	/** Runs the main looper until the condition holds (the data access answers from its own threads). */
	public static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 30000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(10L);
		}
	}

	public static <V extends View> V waitForView(final Activity activity, final int id) throws InterruptedException {
		waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
		return activity.findViewById(id);
	}

	/** Waits until the text view with the id shows a text, and returns it. */
	public static String waitForText(final Activity activity, final int id) throws InterruptedException {
		waitFor(() -> activity.findViewById(id) != null && ((TextView)activity.findViewById(id)).getText().length() > 0);
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** Whether a shown view under root displays the text. */
	public static boolean showsText(final View root, final CharSequence text) {
		if (!root.isShown()) {
			return false;
		}
		if (root instanceof TextView && text.toString().equals(((TextView)root).getText().toString())) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				if (showsText(((ViewGroup)root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The wizard's page on screen (ViewPager2 tags its pages "f" + position). */
	public static Fragment page(final AbstractInitActivity wizard) {
		final ViewPager2 pager = wizard.findViewById(R.id.pager);
		return pager == null ? null : wizard.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
	}

	/**
	 * Answers each page of the wizard as a user would, up to its last (wait) page: metric, 178 cm, born
	 * 1 June 1988, female, 72.5 kg, no target weight, English foods.
	 */
	public static void fillWizard(final AbstractInitActivity wizard) throws InterruptedException {
		while (true) {
			waitFor(() -> page(wizard) != null && page(wizard).getView() != null);
			final Fragment page = page(wizard);
			final View view = page.getView();
			final int current = ((ViewPager2)wizard.findViewById(R.id.pager)).getCurrentItem();
			if (page instanceof InitWaitFragment) {
				return;
			} else if (page instanceof InitUserHeightFragment) {
				((Spinner)view.findViewById(R.id.unitSystemSpinner)).setSelection(0);
				ShadowLooper.idleMainLooper();
				((NumberPicker)view.findViewById(R.id.userHeightPicker1)).setValue(178);
				wizard.pressedUserHeightNextButton(null);
			} else if (page instanceof InitBirthdayFragment) {
				final Calendar birthday = Calendar.getInstance();
				birthday.set(1988, Calendar.JUNE, 1);
				((DatePicker)view.findViewById(R.id.birthdayPicker)).setCalendar(birthday);
				wizard.pressedBirthdayNextButton(null);
			} else if (page instanceof InitGenderFragment) {
				((Spinner)view.findViewById(R.id.genderSpinner)).setSelection(1);
				wizard.pressedGenderNextButton(null);
			} else if (page instanceof InitUserWeightDesiredFragment) {
				wizard.pressedUserWeightDesiredSkipButton(null);
			} else if (page instanceof InitUserWeightFragment) {
				((NumberPicker)view.findViewById(R.id.userWeightPicker1)).setValue(72);
				((NumberPicker)view.findViewById(R.id.userWeightPicker2)).setValue(5);
				wizard.pressedUserWeightNextButton(null);
			} else if (page instanceof InitDbLocaleFragment) {
				((RadioButton)view.findViewById(R.id.dbLocaleEnButton)).setChecked(true);
				wizard.pressedDbLocaleNextButton(null);
			} else if (page instanceof InitChangeLogFragment) {
				wizard.pressedChangeLogNextButton(view);
			} else {
				fail("unexpected page " + page);
			}
			waitFor(() -> ((ViewPager2)wizard.findViewById(R.id.pager)).getCurrentItem() != current);
		}
	}

	/**
	 * The first start as a user makes it: the terms accepted, metric, the wizard answered (the app sets
	 * up its databases meanwhile). Returns the intent of the screen that the wizard opens then.
	 */
	public static Intent firstStart(final Application app, final CcnfPreferences prefs) throws InterruptedException {
		prefs.setAcceptedTermsOfServiceRevisionUser(app, Integer.parseInt(app.getString(R.string.init_terms_of_service_revision)));
		prefs.setUnitSystemCode(app, UnitSystem.METRIC.getCode());
		final InitActivity wizard = Robolectric.buildActivity(InitActivity.class).setup().get();
		fillWizard(wizard);
		final AtomicReference<Intent> next = new AtomicReference<>();
		waitFor(() -> {
			next.set(shadowOf(wizard).getNextStartedActivity());
			return next.get() != null;
		});
		return next.get();
	}
}
