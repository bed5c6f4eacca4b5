// Stand-in for Google Play services' connection result; the codes keep the public API's values.
// The sign-in resolution starts the stand-in's sign-in screen for result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int INVALID_ACCOUNT = 5;
	public static final int RESOLUTION_REQUIRED = 6;
	public static final int NETWORK_ERROR = 7;
	public static final int INTERNAL_ERROR = 8;
	public static final int SERVICE_INVALID = 9;
	public static final int DEVELOPER_ERROR = 10;
	public static final int LICENSE_CHECK_FAILED = 11;
	public static final int CANCELED = 13;
	public static final int TIMEOUT = 14;
	public static final int INTERRUPTED = 15;

	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	private final int errorCode;

	public ConnectionResult(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * This sends a fixed sign-in intent, while Play services sends the result's own resolution
	 * PendingIntent and may throw SendIntentException.
	 */
	public void startResolutionForResult(Activity activity, int requestCode)
	{
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
	}
}
