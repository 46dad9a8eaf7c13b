/*
 * Email login tab of the onboarding process; it moves login data between its two text fields and a
 * WorldLoginData object when the auth activity asks. While resumed it is registered with the
 * activity as a transfer, enable state and display values listener, and onStop removes all three
 * registrations. transferGuiValues copies the field contents into the data, updateValues copies
 * the data back into the fields, and updateEnableState switches the tab's controls on or off
 * together.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData;

/**
 * Fragment presenting the email based login screen of the onboarding process.
 * 
 */
public class InitServerLoginEmailFragment extends AbstractCalneNiaFragment
		implements ITransferLoginDataListener, IUpdateEnableStateListener, IUpdateValuesListener {
	/**
	 * Casts the host activity, so this fragment only works inside an activity that implements
	 * IAuthActivity.
	 */
	private IAuthActivity getInitActivity() {
		return (IAuthActivity) getActivity();
	}

	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		devLog("InitServerLoginEmailFragment", "onCreateView");
		View view = inflater.inflate(R.layout.init_server_login_email_tab, container, false);
		setFragmentView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		IAuthActivity initActivity = getInitActivity();
		// Nothing is registered while the activity is finishing.
		if ((initActivity == null) || initActivity.isFinishing()) {
			return;
		}
		initActivity.addTransferListener(this);
		initActivity.addUpdateListener(this);
		initActivity.addDisplayValuesListener(this);
	}

	@Override
	public void onStop() {
		IAuthActivity initActivity = getInitActivity();
		if (initActivity != null) {
			initActivity.removeTransferListener(this);
			initActivity.removeUpdateListener(this);
			initActivity.removeDisplayValuesListener(this);
		}
		super.onStop();
	}

	@Override
	protected boolean supportsAds() {
		return false;
	}

	/**
	 * Writes the email and password fields into the given data; a missing field leaves its value
	 * in loginData unchanged. Returns early when there is no view.
	 */
	@Override
	public void transferGuiValues(WorldLoginData loginData) {
		View view = getFragmentView();
		if (view == null) {
			return;
		}
		EditText editText = (EditText) view.findViewById(R.id.emailEmailEditText);
		if (editText != null) {
			loginData.setEmail(editText.getText().toString());
		}
		editText = (EditText) view.findViewById(R.id.emailPasswordEditText);
		if (editText != null) {
			loginData.setPassword(editText.getText().toString());
		}
	}

	/**
	 * Applies the same state to the email and password fields and to the login, reset password,
	 * register and support controls. Any control missing from the layout is skipped.
	 */
	@Override
	public void updateEnableState(boolean enableState) {
		View view = getFragmentView();
		if (view == null) {
			return;
		}
		View xView = view.findViewById(R.id.emailEmailEditText);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
		xView = view.findViewById(R.id.emailPasswordEditText);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
		xView = view.findViewById(R.id.emailLoginButton);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
		xView = view.findViewById(R.id.resetPasswordTextView);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
		xView = view.findViewById(R.id.resetPasswordButton);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
		xView = view.findViewById(R.id.registerTextView);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
		xView = view.findViewById(R.id.registerButton);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
		xView = view.findViewById(R.id.supportTextView);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
		xView = view.findViewById(R.id.supportButton);
		if (xView != null) {
			xView.setEnabled(enableState);
		}
	}

	@Override
	public void updateValues(WorldLoginData loginData) {
		String email = loginData.getEmail();
		String password = loginData.getPassword();
		displayName(email, R.id.emailEmailEditText);
		displayPassword(password, R.id.emailPasswordEditText);
	}

	/**
	 * Clears the field first, so a null name leaves it empty instead of keeping the previous text.
	 */
	private void displayName(String name, int editViewResId) {
		View view = getFragmentView();
		if (view == null) {
			return;
		}
		EditText editText = (EditText) view.findViewById(editViewResId);
		if (editText != null) {
			editText.setText("");
			if (name != null) {
				editText.append(name);
			}
		}
	}

	/**
	 * Works like displayName for the password field: a null password leaves the field empty.
	 */
	private void displayPassword(String password, int editViewResId) {
		View view = getFragmentView();
		if (view == null) {
			return;
		}
		EditText editText = (EditText) view.findViewById(editViewResId);
		if (editText != null) {
			editText.setText("");
			if (password != null) {
				editText.append(password);
			}
		}
	}
}
