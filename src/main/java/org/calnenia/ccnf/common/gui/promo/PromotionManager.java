/*
 * Holds the app's two offers and acts as the character manager's extension, so feature checks also
 * ask whether a running offer grants the feature. show and onDialogResult register the singleton
 * as that extension before delegating to both offers. show tries Madrid before Barcelona and stops
 * at the first offer that displays a dialog. The static initializer sets each offer's window or
 * schedule once.
 */
package org.calnenia.ccnf.common.gui.promo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.billing.characters.ICharacterManagerExtension;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.billing.BillingActivity;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

public final class PromotionManager implements ICharacterManagerExtension {

	@SuppressWarnings("boxing")
	private static class BarcelonaPromotion extends AbstractPromotion {
		BarcelonaPromotion() {
			super(
					CcnfEdition.FULL,
					"barcelona", // $NON-NLS-1$
					FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
					new IFeature[] {
							FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
							FeatureEnum.FEATURE_FULL_EU_DATABASE,
							FeatureEnum.FEATURE_FULL_US_DATABASE,
							FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE,
							FeatureEnum.FEATURE_FULL_SWISS_DATABASE,
							FeatureEnum.FEATURE_FULL_WORLD_DATABASE,
							FeatureEnum.FEATURE_FULL_REMOVE_ADS,
					},
					3L * 1000L * 60L * 60L * 24L,
					2,
					1096,
					1097);
		}

		/* (non-Javadoc)
		 * @see org.calnenia.ccnf.common.gui.promo.AbstractPromotion#fillEndDialogArgs(android.content.Context, android.os.Bundle)
		 */
		@Override
		protected void fillEndDialogArgs(Context pContext, Bundle pArgs) {
			pArgs.putString(
					"titleString",
					pContext.getString(R.string.promo_title));
			pArgs.putString(
					"messageString",
					pContext.getString(R.string.promo_pro_end));
			// The button IDs are string resources, which the dialog uses as button labels.
			pArgs.putInt(
					"posButtonId",
					R.string.main_menu_button_billing);
			pArgs.putInt(
					"negButtonId",
					org.calnenia.android.common.R.string.common_close);
		}

		/* (non-Javadoc)
		 * @see org.calnenia.ccnf.common.gui.promo.AbstractPromotion#fillStartDialogArgs(org.calnenia.android.common.app.AbstractCalneNiaActivity, android.os.Bundle)
		 */
		@Override
		protected void fillStartDialogArgs(AbstractCalneNiaActivity pActivity, Bundle pArgs) {
			// The message is the start text, a blank line, then the feature info text.
			String message = pActivity.getString(R.string.promo_pro_start);
			String lineBreak = PromotionManager.getLineSeparator();
			String lineBreak2 = PromotionManager.getLineSeparator();
			String message1 = pActivity.getString(R.string.billing_feature_pro_info);
			pArgs.putString(
					"titleString",
					pActivity.getString(R.string.promo_title));
			pArgs.putString(
					"messageString",
					message + lineBreak + lineBreak2 + message1);
			pArgs.putInt(
					"posButtonId",
					org.calnenia.android.common.R.string.common_yes);
			pArgs.putInt(
					"negButtonId",
					org.calnenia.android.common.R.string.common_no);
		}

		/* (non-Javadoc)
		 * @see org.calnenia.ccnf.common.gui.promo.AbstractPromotion#onEndAccepted(org.calnenia.android.common.app.AbstractCalneNiaActivity)
		 */
		@Override
		protected void onEndAccepted(AbstractCalneNiaActivity pActivity) {
			// Opens the billing screen, tagged with this offer's purchase source.
			Intent i = new Intent(pActivity, BillingActivity.class);
			i.putExtra(
					"extraPurchaseSource",
					PurchaseSources.PROMO_FIXED);
			pActivity.startActivity(i);
		}

		/* (non-Javadoc)
		 * @see org.calnenia.ccnf.common.gui.promo.AbstractPromotion#onStartAccepted(org.calnenia.android.common.app.AbstractCalneNiaActivity)
		 */
		@Override
		protected void onStartAccepted(AbstractCalneNiaActivity pActivity) {
			// Accepting starts the offer, which stores the end time and reports the feature
			// change.
			setState(pActivity, PromotionState.RUNNING);
		}
	}

	@SuppressWarnings("boxing")
	private static class MadridPromotion extends AbstractPromotion {
		MadridPromotion() {
			super(
					CcnfEdition.FULL,
					"madrid", // $NON-NLS-1$
					FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
					new IFeature[] {
							FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
							FeatureEnum.FEATURE_FULL_EU_DATABASE,
							FeatureEnum.FEATURE_FULL_US_DATABASE,
							FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE,
							FeatureEnum.FEATURE_FULL_SWISS_DATABASE,
							FeatureEnum.FEATURE_FULL_WORLD_DATABASE,
							FeatureEnum.FEATURE_FULL_REMOVE_ADS,
					},
					5L * 1000L * 60L * 60L * 24L,
					2,
					1098,
					1099);
		}

		/* (non-Javadoc)
		 * @see org.calnenia.ccnf.common.gui.promo.AbstractPromotion#fillEndDialogArgs(android.content.Context, android.os.Bundle)
		 */
		@Override
		protected void fillEndDialogArgs(Context pContext, Bundle pArgs) {
			pArgs.putString(
					"titleString",
					pContext.getString(R.string.promo_title));
			pArgs.putString(
					"messageString",
					pContext.getString(R.string.promo_pro_end));
			pArgs.putInt(
					"posButtonId",
					R.string.main_menu_button_billing);
			pArgs.putInt(
					"negButtonId",
					org.calnenia.android.common.R.string.common_close);
		}

		/* (non-Javadoc)
		 * @see org.calnenia.ccnf.common.gui.promo.AbstractPromotion#fillStartDialogArgs(org.calnenia.android.common.app.AbstractCalneNiaActivity, android.os.Bundle)
		 */
		@Override
		protected void fillStartDialogArgs(AbstractCalneNiaActivity pActivity, Bundle pArgs) {
			String message = pActivity.getString(R.string.promo_pro_start);
			String lineBreak = PromotionManager.getLineSeparator();
			String lineBreak2 = PromotionManager.getLineSeparator();
			String message1 = pActivity.getString(R.string.billing_feature_pro_info);
			pArgs.putString(
					"titleString",
					pActivity.getString(R.string.promo_title));
			pArgs.putString(
					"messageString",
					message + lineBreak + lineBreak2 + message1);
			pArgs.putInt(
					"posButtonId",
					org.calnenia.android.common.R.string.common_yes);
			pArgs.putInt(
					"negButtonId",
					org.calnenia.android.common.R.string.common_no);
		}

		/* (non-Javadoc)
		 * @see org.calnenia.ccnf.common.gui.promo.AbstractPromotion#onEndAccepted(org.calnenia.android.common.app.AbstractCalneNiaActivity)
		 */
		@Override
		protected void onEndAccepted(AbstractCalneNiaActivity pActivity) {
			Intent i = new Intent(pActivity, BillingActivity.class);
			i.putExtra(
					"extraPurchaseSource",
					PurchaseSources.PROMO_INDIVIDUAL);
			pActivity.startActivity(i);
		}

		/* (non-Javadoc)
		 * @see org.calnenia.ccnf.common.gui.promo.AbstractPromotion#onStartAccepted(org.calnenia.android.common.app.AbstractCalneNiaActivity)
		 */
		@Override
		protected void onStartAccepted(AbstractCalneNiaActivity pActivity) {
			setState(pActivity, PromotionState.RUNNING);
		}
	}

	/**
	 * Platform line separator, used twice to put a blank line between the two parts of a start
	 * message.
	 */
	@SuppressWarnings("nls")
	private static final String lineSeparator = System.lineSeparator();

	static String getLineSeparator() {
		return lineSeparator;
	}

	/**
	 * Created before the promotions are assigned in the static block, since static fields
	 * initialize in textual order. The constructor must therefore not touch them.
	 */
	private static final PromotionManager instance = new PromotionManager();

	private static final Promotion barcelonaPromotion;

	private static final Promotion madridPromotion;

	private PromotionManager() {
		// NOOP
	}
	
	public static PromotionManager getInstance() {
		return instance;
	}
	
	/**
	 * Does nothing for a finishing activity. The || short-circuits, so Barcelona is checked only
	 * when Madrid shows nothing, and at most one dialog appears per call.
	 */
	public boolean show(AbstractCalneNiaActivity pActivity) {
		boolean rVal = false;
		if (!pActivity.isFinishing()) {
			ICcnfAppContext appContext = (ICcnfAppContext) pActivity.getAppContext();
			// Registering here routes the character manager's feature checks through
			// isFeatureValid below.
			appContext.getCharacterManager().setExtension(this);
			rVal = showMadridPromo(pActivity) || showBarcelonaPromo(pActivity);
		}
		return rVal;
	}
	
	/**
	 * Both offers get every result, and each one acts only on its own caller keys.
	 */
	public void onDialogResult(AbstractCalneNiaActivity pActivity,
			long pCallerKey, int pResult) {
		ICcnfAppContext appContext = (ICcnfAppContext) pActivity.getAppContext();
		appContext.getCharacterManager().setExtension(this);
		madridPromotion.onDialogResult(pActivity, pCallerKey, pResult);
		barcelonaPromotion.onDialogResult(pActivity, pCallerKey, pResult);
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.billing.characters.ICharacterManagerExtension#isFeatureValid(android.content.Context, org.calnenia.android.common.billing.characters.IFeature)
	 */
	@Override
	public boolean isFeatureValid(Context pContext, IFeature pFeature) {
		// A feature counts as granted if either offer grants it.
		return madridPromotion.isFeatureValid(pContext, pFeature) || barcelonaPromotion.isFeatureValid(pContext, pFeature);
	}

	private boolean showBarcelonaPromo(AbstractCalneNiaActivity pActivity) {
		return barcelonaPromotion.showIfDue(pActivity);
	}

	private boolean showMadridPromo(AbstractCalneNiaActivity pActivity) {
		return madridPromotion.showIfDue(pActivity);
	}

	static {
		// Barcelona gets a fixed window that starts at local midnight and ends two calendar days
		// later.
		barcelonaPromotion = new BarcelonaPromotion();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 10);
		cal.set(Calendar.MONTH, 7);
		cal.set(Calendar.YEAR, 2015);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		barcelonaPromotion.setWindowStart(cal.getTimeInMillis());
		cal.add(Calendar.DAY_OF_YEAR, 2);
		barcelonaPromotion.setWindowEnd(cal.getTimeInMillis());
		
		// Madrid only gets a schedule: a start instant at midnight and a 20-day span, resolved
		// against the first launch on the first showIfDue call.
		madridPromotion = new MadridPromotion();
		// A fresh Calendar, so no field carries over from the Barcelona setup.
		cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.YEAR, 2024);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		madridPromotion.schedule(cal.getTimeInMillis(), 20);
	}
}
