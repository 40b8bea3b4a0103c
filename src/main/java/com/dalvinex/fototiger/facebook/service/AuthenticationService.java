/*
 * On bind, builds an AccountAuthenticator for this service and returns its binder, through which
 * the system reaches that authenticator.
 */
package com.dalvinex.fototiger.facebook.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		AccountAuthenticator authenticator = new AccountAuthenticator(this);
		return authenticator.getIBinder();
	}

}
