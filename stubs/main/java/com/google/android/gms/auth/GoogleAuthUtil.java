// Stand-in for Google Play services' token service: gives a token for the signed-in account and
// scope, and fails without an account.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil
{
	public static String getToken(Context context, String accountName, String scope) throws IOException
	{
		if (accountName == null) throw new IOException("No account is signed in");
		// Play services fetches tokens remotely; this hashes locally.
		return "ya29." + Integer.toHexString((accountName + " " + scope).hashCode());
	}
}
