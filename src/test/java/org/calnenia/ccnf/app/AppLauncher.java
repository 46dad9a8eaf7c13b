package org.calnenia.ccnf.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.calnenia.ccnf.common.gui.main.AbstractInitActivity;
import org.calnenia.ccnf.common.io.database.CcnfDatabaseHelperService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): runs the app in Robolectric from its manifest, the Application and the
 * launcher activity. On a first launch that is the wizard: the terms screen comes first and is accepted, the
 * wizard is filled in with example values (height 178 cm, born 1988, female, 72.5 kg, metric), and the
 * dashboard opens with today's values. It prints the texts of each screen and saves target/legal.png,
 * target/start.png (the wizard) and target/next.png (the dashboard). Not a test of the suite (its name matches
 * no test pattern); run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		final String name = found.get(0).activityInfo.name;
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Launcher activity: " + name);
		@SuppressWarnings("unchecked")
		final Class<? extends Activity> launcher = (Class<? extends Activity>)Class.forName(name);
		// Android binds the app's database service when the data access asks for it; Robolectric binds the
		// service created here.
		final IBinder database = Robolectric.setupService(CcnfDatabaseHelperService.class).onBind(null);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CcnfDatabaseHelperService.class), database);
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, main).setup();
		final Activity activity = controller.get();
		ShadowLooper.idleMainLooper();

		// The terms of service and privacy screen, opened over the wizard on a first launch: accepted.
		final Intent legal = shadowOf(activity).getNextStartedActivity();
		if (legal != null && legal.getComponent() != null) {
			final Activity legalActivity = Robolectric.buildActivity(Class.forName(legal.getComponent().getClassName()).asSubclass(Activity.class), legal).setup().get();
			show(legalActivity, "legal");
			legalActivity.findViewById(org.calnenia.ccnf.common.R.id.tosYesButton).performClick();
			legalActivity.findViewById(org.calnenia.ccnf.common.R.id.privacyYesButton).performClick();
			controller.pause().resume();
		}
		if (!(activity instanceof AbstractInitActivity)) {
			show(activity, "start");
			return;
		}
		final AbstractInitActivity wizard = (AbstractInitActivity)activity;
		StartSupport.waitFor(() -> StartSupport.page(wizard) != null && StartSupport.page(wizard).getView() != null);
		show(wizard, "start");
		StartSupport.fillWizard(wizard);

		// The dashboard, which the wizard opens once the database is set up.
		final AtomicReference<Intent> next = new AtomicReference<>();
		StartSupport.waitFor(() -> {
			next.set(shadowOf(wizard).getNextStartedActivity());
			return next.get() != null;
		});
		final Activity dashboard = Robolectric.buildActivity(Class.forName(next.get().getComponent().getClassName()).asSubclass(Activity.class), next.get()).setup().get();
		final TextView remaining = dashboard.findViewById(org.calnenia.ccnf.common.R.id.remainingEnergyTableTextView);
		StartSupport.waitFor(() -> remaining == null || remaining.getText().length() > 0);
		show(dashboard, "next");
	}

	private static void show(final Activity activity, final String file) throws Exception {
		final View root = activity.getWindow().getDecorView();
		final int w = 1080, h = 1920;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		System.out.println("== " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
		print(root);
		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File png = new File(System.getProperty("start.dir", "target"), file + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	private static void print(final View view) {
		// Views off the screen (the wizard's other pages, the closed drawer) are not shown.
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		if (view.getVisibility() != View.VISIBLE || at[0] >= 1080 || at[0] + view.getWidth() <= 0 || at[1] >= 1920) {
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
