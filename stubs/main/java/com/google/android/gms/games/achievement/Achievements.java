// Stand-in for Google Play Games' achievements: unlocks are kept by id while the client is
// connected; unlockImmediate answers status 0 then, else SIGN_IN_REQUIRED.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Achievements
{
	public interface UpdateAchievementResult extends Result
	{
	}

	/**
	 * Play Games has no such public set; here it records the ids unlocked while the client was
	 * connected.
	 */
	public final Set<String> unlocked = new CopyOnWriteArraySet<String>();

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public void unlock(GoogleApiClient client, String id)
	{
		if (client.isConnected()) unlocked.add(id);
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
	{
		unlock(client, id);
		final Status status = new Status(client.isConnected() ? 0 : ConnectionResult.SIGN_IN_REQUIRED);
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
			public Status getStatus() {
				return status;
			}
		});
	}
}
