package service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to a bound database service. It is bound once the service has handed out its binder.
 */
public class DatabaseServiceConnection implements ServiceConnection {

	private volatile IBinder service;

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {
		this.service = service;
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		this.service = null;
	}

	public boolean isBound() {
		return service != null;
	}

	public IBinder getService() {
		return service;
	}
}
