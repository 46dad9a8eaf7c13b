/*
 * Google sign-in tab of the onboarding process. The sign-in button forwards clicks to the host
 * auth activity. A menu provider adds the init menu, whose offline item is shown and handled only
 * when the host is an AbstractLoginActivity. While resumed, the fragment is registered as an
 * enable state listener so the activity can switch the button on or off.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.SignInButton;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;

import androidx.core.view.MenuProvider;

/**
 * Fragment presenting the Google based login screen of the onboarding process.
 * 
 */
public class InitServerLoginGoogleFragment extends AbstractCalneNiaFragment implements IUpdateEnableStateListener {
	private IAuthActivity getInitActivity() {
		return (IAuthActivity) getActivity();
	}

	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		devLog("InitServerLoginGoogleFragment", "onCreateView");
		View view = inflater.inflate(R.layout.init_server_login_google_tab, container, false);
		setFragmentView(view);
		// The button is looked up only after setFragmentView; a layout without it gets no click
		// handling.
		SignInButton signInButton = (SignInButton) findViewById(R.id.google_sign_in_button);
		if (signInButton != null) {
			signInButton.setSize(SignInButton.SIZE_STANDARD);
			signInButton.setOnClickListener(v -> {
				// Google sign in button clicked
				IAuthActivity initActivity = getInitActivity();
				if (initActivity != null) {
					initActivity.pressedGoogleLoginButton(v);
				}
			});
		}
		FragmentActivity fragmentActivity = getActivity();
		if ((fragmentActivity != null) && !fragmentActivity.isFinishing()) {
			// The menu provider is added only while the activity is alive. Each call to
			// onCreateView adds one, which is removed when its view is destroyed.
			fragmentActivity.addMenuProvider(new MenuProvider() {
				@Override
				public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
					menuInflater.inflate(R.menu.init, menu);
				}

				// Returns true only when the offline item was handled; every other item is left
				// unconsumed.
				@Override
				public boolean onMenuItemSelected(MenuItem item) {
					IAuthActivity activity = getInitActivity();
					if ((activity == null) || activity.isFinishing()) {
						return false;
					}
					if (item.getItemId() == R.id.offlineButton) {
						if (activity instanceof AbstractLoginActivity) {
							((AbstractLoginActivity) activity).pressedOfflineButton();
							return true;
						}
					}
					return false;
				}

				// Hides the offline item when the host is not an AbstractLoginActivity, which
				// matches onMenuItemSelected handling the item only for that type.
				@Override
				public void onPrepareMenu(Menu menu) {
					IAuthActivity activity = getInitActivity();
					if (activity == null) {
						return;
					}
					MenuItem item = menu.findItem(R.id.offlineButton);
					if (item != null) {
						item.setVisible(activity instanceof AbstractLoginActivity);
					}
					MenuProvider.super.onPrepareMenu(menu);
				}
			}, getViewLifecycleOwner());
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		IAuthActivity initActivity = getInitActivity();
		if ((initActivity == null) || initActivity.isFinishing()) {
			return;
		}
		initActivity.addUpdateListener(this);
	}

	@Override
	public void onStop() {
		IAuthActivity initActivity = getInitActivity();
		if (initActivity != null) {
			initActivity.removeUpdateListener(this);
		}
		super.onStop();
	}

	@Override
	protected boolean supportsAds() {
		return false;
	}

	/**
	 * Only the sign-in button follows the enable state.
	 */
	@Override
	public void updateEnableState(boolean enableState) {
		View view = getFragmentView();
		if (view == null) {
			return;
		}
		View xView = view.findViewById(R.id.google_sign_in_button);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
	}
}
