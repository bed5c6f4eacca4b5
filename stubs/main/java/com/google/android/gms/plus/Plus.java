// Stand-in for Google+ entry points: the API, its scopes, and the account and person of the
// connected client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus
{
	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

	public static final class AccountApi
	{
		public static String getAccountName(GoogleApiClient client)
		{
			return client.getAccountName();
		}
	}

	public static final class PeopleApi
	{
		/** The connected account's person, whose id is derived from the account, else null. */
		public static Person getCurrentPerson(GoogleApiClient client)
		{
			final String account = client.getAccountName();
			if (account == null) return null;
			return new Person() {
				public String getId() {
					// Unlike Google+, which gives the profile id, this is the account name's hash
					// as an unsigned decimal.
					return Long.toString(account.hashCode() & 0xffffffffL);
				}
			};
		}
	}
}
