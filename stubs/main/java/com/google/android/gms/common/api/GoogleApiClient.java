// Stand-in for Google Play services' API client. The device has one account, signed in when the
// host sets deviceAccount (none at first). connect() answers on the main looper: onConnected when
// an account is signed in, else onConnectionFailed with SIGN_IN_REQUIRED; while connected it does
// nothing.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	/**
	 * Play services has no such field; here the host sets it to act as the account the user signs
	 * in with.
	 */
	public static volatile String deviceAccount;

	public interface ConnectionCallbacks
	{
		void onConnected(android.os.Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/**
		 * addApi and addScope are ignored here, while Play services keeps them, and its build()
		 * fails when no API was added.
		 */
		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(callbacks, failedListener);
		}
	}

	private ConnectionCallbacks callbacks;
	private OnConnectionFailedListener failedListener;
	private volatile String account;

	private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect()
	{
		if (isConnected()) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				account = deviceAccount;
				if (account != null && callbacks != null) callbacks.onConnected(null);
				else if (account == null && failedListener != null) failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
			}
		});
	}

	public void disconnect()
	{
		account = null;
	}

	public boolean isConnected()
	{
		return account != null;
	}

	/** The signed-in account's name while connected, else null. */
	public String getAccountName()
	{
		return account;
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks)
	{
		if (this.callbacks == callbacks) this.callbacks = null;
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener)
	{
		if (this.failedListener == listener) this.failedListener = null;
	}
}
