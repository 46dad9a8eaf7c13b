/*
 * Hosts the Facebook sign-in tab of the login screen. It works with the hosting
 * AbstractLoginActivity, which owns the Facebook CallbackManager and the WorldLoginData.
 * onCreateView binds the LoginButton to that CallbackManager, and onActivityResult forwards
 * activity results to it so the SDK can fire the registered callback. A successful sign-in starts
 * an asynchronous Graph "me" request for id and email. Its callback fills the activity's login
 * data with the Facebook mode, account id and token, then hands it to
 * checkForLoginChangeAndPerformLogin. Between onResume and onStop the fragment is an update
 * listener, so the activity can enable or disable the sign-in button, and the options menu offers
 * an offline item that is visible only in the WORLD edition.
 */
package org.calnenia.ccnf.common.gui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.Arrays;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.prefs.server.UserAuthenticationMode;
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData;
import org.json.JSONException;
import org.json.JSONObject;

public class InitServerLoginFacebookFragment extends AbstractCalneNiaFragment implements IUpdateEnableStateListener {

	/**
	 * A null lifecycle activity casts to null, which is why every caller checks the result; a host
	 * of any other type would throw ClassCastException.
	 */
	private AbstractLoginActivity getInitActivity() {
		return (AbstractLoginActivity)getLifecycleActivity();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}



	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// setFragment(this) below makes the login flow deliver its result to this fragment, so
		// without this forwarding the registered FacebookCallback would never run.
		final AbstractLoginActivity activity = getInitActivity();
		if (activity != null) {
			final CallbackManager callbackManager = activity.getFacebookCallbackManager();
			if (callbackManager != null) {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}
	}



	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.init, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}



	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		final AbstractLoginActivity activity = getInitActivity();
		// A missing or finishing host gets no view at all, so no button or callback is set up.
		if ((activity == null) || activity.isFinishing()) {
			return null;
		}

		final View v = inflater.inflate(R.layout.init_server_login_facebook_tab, container, false);
		setFragmentView(v);

		final LoginButton loginButton = (LoginButton) v.findViewById(R.id.facebook_sign_in_button);
		// Routes the login result to this fragment's onActivityResult rather than the activity's.
		loginButton.setFragment(this);
		// Only these two read permissions are requested, and the email field read in the Graph
		// callback depends on the second.
		loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));

		final CallbackManager callbackManager = activity.getFacebookCallbackManager();
		// Without a CallbackManager the button is still shown, but sign-in results go unhandled.
		if (callbackManager != null) {
			loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

				@Override
				public void onCancel() {
					// Show error info message
					SnackbarManager.show(Snackbar.with(activity).type(SnackbarType.MULTI_LINE).text(R.string.init_server_login_error_no_facebook_signin).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), activity);
					
				}

				@Override
				public void onError(FacebookException error) {
					String message;
					final String originalEnglishErrMsg = error.getMessage();
					// Show localized error info message
					message = getString(R.string.init_server_login_error_no_facebook_signin);
					
					
					// Only failures whose message contains this text are recorded in Crashlytics;
					// every failure still gets the snackbar below.
					if ((originalEnglishErrMsg != null) && originalEnglishErrMsg.contains("Invalid key hash.")) {
						// Log message for debugging only
						final Throwable throwable = new RuntimeException("InitServerLoginFacebookFragment.onCreateView(...).onError(...)", error);
                        FirebaseCrashlytics.getInstance().recordException(throwable);
					}
					final String originalLocalizedErrMsg = error.getLocalizedMessage();
					// The snackbar text becomes the localized prefix followed by the SDK's
					// localized message in parentheses.
					message += " (" + originalLocalizedErrMsg + ")";

					SnackbarManager.show(Snackbar.with(activity).type(SnackbarType.MULTI_LINE).text(message).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), activity);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					// The token-retry flag is reset before any early return, so it is cleared even
					// when no token comes back.
					activity.setIsTokenRetry(false);
					final String token = loginResult.getAccessToken().getToken();
					if (token == null) {
						return;
					}

					
					// Runs when the asynchronous Graph request finishes; a missing user object or
					// id ends it silently and leaves the login data unchanged.
					GraphRequest.GraphJSONObjectCallback graphJSONObjectCallback = new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(final JSONObject jsonUser, final GraphResponse response) {
							if (jsonUser == null) {
								return;
							}
							String accountId;
							try {
								accountId = jsonUser.getString("id");
								if (accountId == null) {
									return;
								}
							} catch (final JSONException e) {
								return;
							}
							String email;
							// Email is optional: a JSONException leaves it null, and the stored
							// email is then left as it was.
							try {
								email = jsonUser.getString("email");
							} catch (final JSONException e) {
								email = null;
							}
							
							// The activity-owned WorldLoginData is changed in place, and that same
							// instance is passed back to the activity.
							final WorldLoginData worldLoginData = activity.getLoginData();
							worldLoginData.setAuthMode(UserAuthenticationMode.FACEBOOK);
							worldLoginData.setAccountId(accountId);
							worldLoginData.setToken(token);
							
							if (email != null) {
								worldLoginData.setEmail(email);
							}
							
							activity.checkForLoginChangeAndPerformLogin(worldLoginData);
						}
					};
					
					final Bundle params = new Bundle();
					// Limits the "me" response to the two fields read in the callback.
					params.putString("fields", "id, email");
					final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), graphJSONObjectCallback);
					request.setParameters(params);
					// executeAsync returns at once, so login continues only inside
					// graphJSONObjectCallback.
					request.executeAsync();
				}
			});
			
			
		}	
			
		return v;
	}



	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final AbstractLoginActivity activity = getInitActivity();
		if ((activity == null) || activity.isFinishing()) {
			return false;
		}
		// Only the offline item is consumed here; every other item goes to super.
		if (item.getItemId() == R.id.offlineButton) {
			activity.pressedOfflineButton();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		final AbstractCalneNiaActivity activity = getInitActivity();
		if (activity == null) {
			return;
		}

		final ICcnfAppContext appContext = (ICcnfAppContext)activity.getAppContext();
		// The offline item is shown only when the app edition is WORLD and is hidden for every
		// other edition.
		final boolean isWorldEdition = CcnfEdition.WORLD.equals(appContext.getEdition());

		final MenuItem offlineItem = menu.findItem(R.id.offlineButton);
		if (offlineItem != null) {
			offlineItem.setVisible(isWorldEdition);
		}

		super.onPrepareOptionsMenu(menu);
	}



	@Override
	public void onResume() {
		super.onResume();
		final AbstractLoginActivity activity = getInitActivity();
		if ((activity != null) && !activity.isFinishing()) {
			// Added here and removed in onStop, so updateEnableState reaches the fragment only
			// while it is started.
			activity.addUpdateListener(this);
		}
	}


	
	@Override
	public void onStop() {
		final AbstractLoginActivity activity = getInitActivity();
		if (activity != null) {
			activity.removeUpdateListener(this);
		}
		super.onStop();
	}


	@Override
	public void updateEnableState(final boolean enabled) {
		// The button is looked up on every call, and a missing button is ignored.
		final View button = getFragmentView().findViewById(R.id.facebook_sign_in_button);
		if (button != null) {
			button.setEnabled(enabled);
		}
	}


	/**
	 * Ads are switched off for this fragment, so no ad unit id is supplied.
	 */
	@Override
	protected String getAdMobUnitId() {
		return null;
	}



	@Override
	protected boolean supportsAds() {
		return false;
	}

}
