// Stand-in for Google Play Games' entry points: the API, its scope, achievements and leaderboards.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

public final class Games
{
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final Achievements Achievements = new Achievements();

	public static final class Leaderboards
	{
		public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

		/**
		 * The client is ignored, so no connection is needed, unlike Play Games, which requires a
		 * connected client.
		 */
		public static Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
		{
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		}
	}
}
