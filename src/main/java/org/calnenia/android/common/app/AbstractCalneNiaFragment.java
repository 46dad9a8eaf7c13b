/*
 * Manages a bottom banner ad and a fallback house image ad inside the fragment's view, shows help
 * cards, and keeps a flag saying whether ads should appear at all. onResume calls loadAd, which
 * creates a banner, adds it to the view and starts a load. AdLoadListener then either marks the
 * banner as shown and removes the house ad, or, if nothing has loaded yet, removes the banner and
 * shows the house ad. onPause removes both ad views, so each resume builds a fresh banner. Ads are
 * only placed when the fragment view (from getView or from setFragmentView) is a
 * CatchedLinearLayout. hasToDisplayAds is set in onCreate and refreshed through the character
 * manager listener, which onDestroy unregisters.
 */
package org.calnenia.android.common.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nispok.snackbar.SnackbarManager;

import java.lang.ref.WeakReference;
import java.util.Date;

import ads.AdListenerCallback;
import ads.AdMobBanner;
import ads.AdMobUtil;
import ads.HouseAdConfig;

import app.util.FileUtil;

import org.calnenia.android.common.R;
import org.calnenia.android.common.billing.characters.ICharacterManagerListener;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.context.InterstitialProviders;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.android.common.helpcard.IHelpCardDisplayer;
import org.calnenia.android.common.widget.CatchedLinearLayout;

/**
 * Minimal fragment class for usage by the applications.
 *
 *
 */
public abstract class AbstractCalneNiaFragment extends Fragment implements ICharacterManagerListener, IHelpCardDisplayer {

	private static final String TAG = "AbstractCalneNiaFragment";

	/**
	 * Fallback for getFragmentView when getView() returns null; it is held weakly so this field
	 * never keeps a dropped view alive, and onDestroyView clears it.
	 */
	private WeakReference<CatchedLinearLayout> fragmentViewRef;
	/**
	 * Set to false whenever loadAd builds a new banner and to true once AdLoadListener sees a
	 * loaded ad view; a later load failure checks it so that a banner that already succeeded is
	 * not swapped for the house ad.
	 */
	private boolean displayingBannerAd;
	/**
	 * Stays true if onCreate finds no host activity, because only onCreate and featureChanged
	 * recompute it.
	 */
	protected boolean hasToDisplayAds = true;

	/**
	 * Reloads the banner already in the view and never creates one; it holds the fragment weakly
	 * so a pending post or layout refresh does not keep a destroyed fragment alive.
	 */
	private static class AdLoadRunnable implements Runnable {

		private final WeakReference fragmentRef;

		AdLoadRunnable(AbstractCalneNiaFragment fragment) {
			fragmentRef = new WeakReference(fragment);
		}

		public void run() {
			AbstractCalneNiaFragment fragment = (AbstractCalneNiaFragment) fragmentRef.get();
			// Each link (fragment, activity, view, AdMob support) is checked again because the
			// runnable may run long after it was posted.
			if (fragment != null && fragment.isDetached() == false) {
				AbstractCalneNiaActivity activity = getActivityOf(fragment);
				if (activity != null && activity.isFinishing() == false) {
					View fragmentView = fragment.getFragmentView();
					if (fragmentView != null) {
						AdMobUtil adMobUtil = activity.getAppContext().getAdMobUtil(activity);
						if (adMobUtil.isSupported()) {
							View bannerView = fragmentView.findViewById(AbstractCalneNiaActivity.AD_VIEW_ID);
							// Only a view that is an ad view at AD_VIEW_ID is reloaded; the house
							// ad uses IMAGE_VIEW_ID and is never matched here.
							if (adMobUtil.isAdView(bannerView)) {
								try {
									AdMobBanner banner = adMobUtil.wrapAdView(bannerView);
									banner.loadAd(activity);
								} catch (IllegalArgumentException iae) {
									Log.d(TAG, "Loading an ad failed. Ignoring.");
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Non-static, so each callback acts on the fragment that created the banner.
	 */
	private final class AdLoadListener implements AdListenerCallback {
		public void onAdFailedToLoad(int error) {
			Log.e(TAG, "error code " + error);
			// With the flag still false (nothing has loaded since the banner was built), the
			// banner is dropped and the house ad is shown only while the activity is alive and a
			// view exists.
			if (!isBannerAdDisplayed(AbstractCalneNiaFragment.this)) {
				removeAdMobBanner(AbstractCalneNiaFragment.this);
				AbstractCalneNiaActivity activity = getActivityOf(AbstractCalneNiaFragment.this);
				if (activity != null && activity.isFinishing() == false
						&& getFragmentView() != null) {
					showHouseAd(AbstractCalneNiaFragment.this, activity);
				}
			}
		}

		public void onAdLoaded() {
			if (supportsAds()) {
				AbstractCalneNiaActivity activity = getActivityOf(AbstractCalneNiaFragment.this);
				if (activity != null && activity.isFinishing() == false) {
					AdMobUtil adMobUtil = activity.getAppContext().getAdMobUtil(activity);
					if (adMobUtil.isSupported()) {
						View fragmentView = getFragmentView();
						if (fragmentView != null) {
							View bannerView = fragmentView.findViewById(AbstractCalneNiaActivity.AD_VIEW_ID);
							// Three cases for the view at AD_VIEW_ID: none present, so a new
							// banner is built; a non-ad view, so it is removed and a banner is
							// built; an ad view, so it is marked shown and the house ad is
							// removed.
							if (bannerView == null) {
								loadAdMobBanner(AbstractCalneNiaFragment.this, activity, InterstitialProviders.ADMOB);
							} else if (!adMobUtil.isAdView(bannerView)) {
							  removeAdMobBanner(AbstractCalneNiaFragment.this);
							  loadAdMobBanner(AbstractCalneNiaFragment.this, activity, InterstitialProviders.ADMOB);
							} else {
								setBannerAdDisplayed(AbstractCalneNiaFragment.this, true);
								hideHouseAd(AbstractCalneNiaFragment.this);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Messages are dropped silently when there is no activity or it is finishing.
	 */
	protected void devLog(String method, String text) {
		AbstractCalneNiaActivity activity = getCalneNiaActivity();
		if (activity != null && activity.isFinishing() == false) {
			activity.getAppContext().getDevLog()
					.d(method, text);
		}
	}

	protected void devLog(String method, String text, Throwable error) {
		AbstractCalneNiaActivity activity = getCalneNiaActivity();
		if (activity != null && activity.isFinishing() == false) {
			activity.getAppContext().getDevLog()
					.d(method, text, error);
		}
	}

	/**
	 * Steps run in order: guard checks, refresh hook, banner creation, attaching to the layout,
	 * configuration, then loading; the unit id and size are only set once the view is attached.
	 */
	private void loadAd(AbstractCalneNiaActivity activity, InterstitialProviders itp) {

	  if (activity == null) {
	    return;
    }

    if (activity.isFinishing()) {
      return;
    }

    // if no ads are being shown, just return
    AdMobUtil adMobUtil = activity.getAppContext().getAdMobUtil(activity);
    if (adMobUtil.isSupported() == false) {
      return;
    }

    View fragmentView = getFragmentView();
    // The instanceof test also rejects null, since casting to CatchedLinearLayout and calling
    // addView need that type.
    if (fragmentView == null || !(fragmentView instanceof CatchedLinearLayout)) {
      return;
    }

		((CatchedLinearLayout) fragmentView).setRefresh(new AdLoadRunnable(this), new Handler(Looper.getMainLooper()));

		// create the AdMob banner
		AdMobBanner banner;
		// If creation fails, the refresh runnable set above stays registered but finds no ad view,
		// so it does nothing.
		try {
			banner = adMobUtil.createAdView(activity);
		} catch (IllegalStateException ise) {
			Log.d(TAG, "Creating an AdMob banner ad failed.");
			return;
		}
		banner.setAdListener(new AdLoadListener());
		// Reset before any callback can fire, so a failure on this new banner is allowed to show
		// the house ad.
		setBannerAdDisplayed(this, false);

		// create layout parameters for the (linear) layout
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Full width and content height, anchored bottom-centre with a 2-pixel top margin,
		// matching the house ad placement.
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		lp.setMargins(0, 2, 0, 0);

		// give the banner its id (for quick lookup later)
		banner.setViewId(AbstractCalneNiaActivity.AD_VIEW_ID);
		banner.setDescription(getString(R.string.dummy_ad));

		// Finishing is checked again right before addView because the activity can begin finishing
		// between the first check and here.
		try {
			// add the created layout to this Activity
			if (activity.isFinishing()) {
				return;
			}
			((CatchedLinearLayout) fragmentView).addView(banner.getView(), lp);
		} catch (IllegalStateException ise) {
			// When addView throws IllegalStateException, any ad view already at AD_VIEW_ID is
			// removed before giving up.
			removeAdMobView();
			return;
		} catch (WindowManager.BadTokenException bte) {
			// the window of the activity is gone, so the ad cannot be added
			// to its layout anymore
			return;
		}

		// configure the ad view
		String adUnitId = getAdMobUnitId();
		banner.setAdUnitId(adUnitId);
		banner.setAdSizeFor(activity);

		try {
			banner.loadAd(activity);
		} catch (IllegalArgumentException iae) {
			Log.d(TAG, "Loading an ad failed. Deleting the cache...");
			// After a load failure the ad cache is cleared; if that works, one retry is posted to
			// the main looper with zero delay, so it runs in a later message and reuses the banner
			// already attached.
			if (FileUtil.clearCache(activity) == true) {
				Log.d(TAG, "Cache was deleted. Retrying to load an ad...");
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new AdLoadRunnable(this), 0);
				return;
			} else {
				Log.d(TAG, "Cache was NOT (completely) deleted. Aborting.");
				return;
			}
		}
	}

	/**
	 * These static helpers only forward to instance members, so the static runnable and the
	 * listener reach private state through one path.
	 */
	private static boolean isBannerAdDisplayed(AbstractCalneNiaFragment fragment) {
		return fragment.displayingBannerAd;
	}

	private static void setBannerAdDisplayed(AbstractCalneNiaFragment fragment, boolean isDisplayed) {
		fragment.displayingBannerAd = isDisplayed;
	}

	private static void loadAdMobBanner(AbstractCalneNiaFragment fragment, AbstractCalneNiaActivity activity, InterstitialProviders itp) {
		fragment.loadAd(activity, itp);
	}

	private static void showHouseAd(AbstractCalneNiaFragment fragment, AbstractCalneNiaActivity activity) {
		fragment.showHouseAdView(activity);
	}

	private static AbstractCalneNiaActivity getActivityOf(AbstractCalneNiaFragment fragment) {
		return fragment.getCalneNiaActivity();
	}

	private static void removeAdMobBanner(AbstractCalneNiaFragment fragment) {
		fragment.removeAdMobView();
	}

	private static void hideHouseAd(AbstractCalneNiaFragment fragment) {
		fragment.removeHouseAdView();
	}

	/**
	 * Shows a house ad according to the provided configuration.
	 */
	private void showHouseAdView(AbstractCalneNiaActivity activity) {
		// The subclass hook supplies the image and click handler; with the default null config no
		// house ad is ever shown.
		HouseAdConfig config = getImageViewForHouseAdConfig();
		View fragmentView = getFragmentView();

		if (fragmentView == null || !(fragmentView instanceof CatchedLinearLayout)) {
			return;
		}

		if (config == null) {
			return;
		}

		// create an ImageView for the resource, with its id for quick lookup later
		ImageView mImageView = new ImageView(activity);
		// This id is what removeHouseAdView and onAdLoaded's cleanup look up.
		mImageView.setId(AbstractCalneNiaActivity.IMAGE_VIEW_ID);
		int mImageResourceId = config.getImageResourceId();
		mImageView.setBackgroundResource(mImageResourceId);

		View.OnClickListener mOnClickListener = config.getOnClickListener();
		if (mOnClickListener != null) {
			mImageView.setOnClickListener(mOnClickListener);
		}

		// add the created layout to this Activity
		LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
    mLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		mLayoutParams.setMargins(0, 2, 0, 0);

		// Same placement as the banner; nothing is added once the activity is finishing.
		if (activity.isFinishing() != true) {
			((CatchedLinearLayout) fragmentView).addView(mImageView, mLayoutParams);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration needs an attached activity; if there is none, this fragment never receives
		// featureChanged calls.
		super.onCreate(savedInstanceState);
		AbstractCalneNiaActivity activity = getCalneNiaActivity();
		if (activity != null) {
			activity.getAppContext().getCharacterManager().addCharacterManagerListener(this);
			hasToDisplayAds = activity.getAppContext().hasToDisplayAds(activity);
		}
	}

	private AbstractCalneNiaActivity getCalneNiaActivity() {
		// The host must be an AbstractCalneNiaActivity, otherwise this cast throws
		// ClassCastException.
		return (AbstractCalneNiaActivity) getActivity();
	}

	/**
	 * Stores the current date under this displayer's id, then hides the card container if one was
	 * found.
	 */
	private void dismissHelpCard(final AbstractCalneNiaActivity activity, final View mViewToHide, final View v) {
		activity.getAppContext().getCommonPreferences(activity)
				.setHelpCardDisplayerLastDismissDate(activity,
						getHelpCardDisplayerId(), new Date());
		if (mViewToHide != null) {
			mViewToHide.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy so the character manager holds no reference to a
		// destroyed fragment.
		AbstractCalneNiaActivity activity = getCalneNiaActivity();
		if (activity != null) {
			activity.getAppContext().getCharacterManager().removeCharacterManagerListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Each view id of 0 means the caller has no such view and that part is skipped; the ids are
	 * looked up inside the fragment view.
	 */
	public void displayHelpCard(final IHelpCard helpCard,
			final int viewContainer,
			final int dismiss,
			final int imageView,
			final int headlineTextView,
			final int bodyTextView,
			final int actionTextView) {
		final AbstractCalneNiaActivity activity = getCalneNiaActivity();
		if (activity != null && activity.isFinishing() == false) {
			View fragmentView = getFragmentView();
			if (fragmentView == null) {
				return;
			}
			final View mViewToHide = fragmentView.findViewById(viewContainer);
			if (mViewToHide != null) {
				// A null card hides the container and stops, so card views are only filled for a
				// real card.
				mViewToHide.setVisibility(helpCard == null ? View.GONE : View.VISIBLE);
			}
			if (helpCard == null) {
				return;
			}

			// if there is a view to perform dismissal and a view to hide exists
			if (dismiss != 0) {
				// The dismiss handler still records the dismissal date even if the container view
				// was not found.
				TextView mTextView = fragmentView.findViewById(dismiss);
				if (mTextView != null) {
					mTextView.setOnClickListener(v -> dismissHelpCard(activity, mViewToHide, v));
				}
			}

			if (imageView != 0) {
				ImageView image = fragmentView.findViewById(imageView);
				if (image != null) {
					int imgId = helpCard.getImageResId();
					// An image resource id of 0 hides the image view instead of clearing it, e.g.
					// a card without art leaves no empty gap.
					if (imgId == 0) {
						image.setVisibility(View.GONE);
					} else {
						image.setImageResource(imgId);
						image.setVisibility(View.VISIBLE);
					}

				}
			}

			if (headlineTextView != 0) {
				TextView textView = fragmentView.findViewById(headlineTextView);
				if (textView != null) {
					String headline = helpCard.getHeadline(activity);
					// A null headline hides its view; an empty string would still show an empty
					// view.
					if (headline == null) {
						textView.setVisibility(View.GONE);
					} else {
						textView.setText(headline);
						textView.setVisibility(View.VISIBLE);
					}
				}
			}

			// get the text view and set the text given by the help card
			TextView textView = fragmentView.findViewById(bodyTextView);
			// The body text is set whenever the view exists; it has no visibility handling.
			if (textView != null) {
				textView.setText(helpCard.getText(activity));
			}

			if (actionTextView != 0) {
				TextView actionView = fragmentView.findViewById(actionTextView);
				if (actionView != null) {
					// A null action text hides the view and attaches no click listener, so
					// performAction only runs for cards with action text.
					String text = helpCard.getActionText(activity);
					if (text == null) {
						actionView.setVisibility(View.GONE);
					} else {
						actionView.setText(text);
						actionView.setVisibility(View.VISIBLE);
						actionView.setOnClickListener(v -> helpCard.performAction(activity));
					}
				}
			}
		}
	}

	@Override
	public void featureChanged(IFeature feature) {
		// Only the flag is recomputed; ads already on screen stay until the next onPause, and the
		// new value decides whether onResume loads ads.
		AbstractCalneNiaActivity activity = getCalneNiaActivity();
		if (activity != null && activity.isFinishing() == false) {
			hasToDisplayAds = activity.getAppContext().hasToDisplayAds(activity);
		}
	}

	/**
	 * The unchecked cast fails at the caller's assignment, not here, if the view type does not
	 * match T; a missing fragment view yields null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T findViewById(int id) {
		View v = getFragmentView();
		return ((T) (v == null ? null : v.findViewById(id)));
	}

	protected abstract String getAdMobUnitId();

	/**
	 * getView() wins while the fragment has a view; the weak reference only matters before the
	 * view is set or after getView() returns null.
	 */
	protected View getFragmentView() {
		View v = getView();
		if (v != null) {
			return v;
		}
		return (fragmentViewRef == null ? null : fragmentViewRef.get());
	}

	/**
	 * Overwrite this to return a proper help card displayer id.
	 */
	@Override
	public int getHelpCardDisplayerId() {
		// -1 is the default id under which dismissal dates are stored for subclasses that do not
		// override this.
		return -1;
	}

	/**
	 * Returning null turns off the house ad fallback.
	 */
	protected HouseAdConfig getImageViewForHouseAdConfig() {
		return null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	  // Cleared after super so that getFragmentView cannot hand out a view from a destroyed
	  // hierarchy.
	  this.fragmentViewRef = null;
	}

	@Override
	public void onPause() {
		Activity activity = getCalneNiaActivity();
		if (activity != null) {
			// Ads are torn down on every pause, which is why onResume always builds a fresh
			// banner.
			if (hasToDisplayAds && supportsAds()) {
				removeAdMobView();
				removeHouseAdView();
			}
		}
		// Any showing snackbar is dismissed before the fragment pauses.
		SnackbarManager.dismiss();
		super.onPause();
	}

	/**
	 * Removes an AdMobView from this Activity layout.
	 *
	 */
	private void removeAdMobView() {
		// The banner is detached, paused and its listener cleared at once, so a late callback
		// cannot re-add ads; destroy is deferred on the main looper by DEFAULT_POST_DELAYED_DELAY,
		// and a failure there is only logged.
		if (supportsAds()) {
			AbstractCalneNiaActivity activity = getCalneNiaActivity();
			if (activity != null) {
				AdMobUtil adMobUtil = activity.getAppContext().getAdMobUtil(activity);
				// if no ads are being shown, just return
				if (adMobUtil.isSupported() == false) {
					return;
				}
				View fragmentView = getFragmentView();
				if (fragmentView == null || !(fragmentView instanceof CatchedLinearLayout)) {
					return;
				}
				View bannerView = fragmentView.findViewById(AbstractCalneNiaActivity.AD_VIEW_ID);
				if (bannerView != null) {
					if (adMobUtil.isAdView(bannerView)) {
						((CatchedLinearLayout) fragmentView).removeView(bannerView);
						// The wrapper is built from the view after removal, since only the view is
						// stored in the layout.
						final AdMobBanner banner = adMobUtil.wrapAdView(bannerView);
						// pause banner before destroying
						banner.pause();
						banner.clearAdListener();
						new Handler(Looper.getMainLooper()).postDelayed(() -> {
							try {
								banner.destroy();
							} catch (IllegalArgumentException iae) {
								Log.w(TAG, "Exception when destroying an AdView", iae);
							}
						}, AbstractCalneNiaActivity.DEFAULT_POST_DELAYED_DELAY);
					}
				}
			}
		}
	}

	private void removeHouseAdView() {
		View fragmentView = getFragmentView();
		if (fragmentView == null || !(fragmentView instanceof CatchedLinearLayout)) {
			return;
		}
		ImageView houseAdView = fragmentView.findViewById(AbstractCalneNiaActivity.IMAGE_VIEW_ID);
		if (houseAdView != null) {
			((CatchedLinearLayout) fragmentView).removeView(houseAdView);
			// Dropping the click listener releases the config's handler held by the removed view.
			houseAdView.setOnClickListener(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getCalneNiaActivity();
		if (activity != null && activity.isFinishing() == false) {
			// Without a fragment view no ads are loaded on this resume.
			if (getFragmentView() == null) {
				return;
			}
			if (hasToDisplayAds && supportsAds()) {
				InterstitialProviders itp = ((AbstractCalneNiaActivity) activity).getAppContext()
						.getInterstitialProvider(activity);
				loadAd((AbstractCalneNiaActivity) activity, itp);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If super left the bundle empty, one boolean entry is added so the saved state is never
		// empty.
		if (outState.isEmpty()) {
			// never hand back an empty state
			outState.putBoolean("bug:fix", true);
		}
	}

	protected void setFragmentView(View fragmentView) {
		// A null view is ignored while the activity is gone or finishing; otherwise it throws, and
		// a view that is not a CatchedLinearLayout fails with ClassCastException at the cast
		// below.
		if (fragmentView == null) {
			Activity activity = getActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			throw new IllegalArgumentException("view was null");
		}
		this.fragmentViewRef = new WeakReference<>((CatchedLinearLayout) fragmentView);
	}

	protected abstract boolean supportsAds();

}
