// The example host (the start): plays the engine's part and no more. It gives the engine an
// activity, starts the Graph API stand-in, creates both services, inits them and drives a short
// session, printing each native callback as it arrives. Run: mvn -q test -Dtest=ExampleHost
package com.ideateca.core.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessTokenSource;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.google.android.gms.common.api.GoogleApiClient;
import com.selvinex.facebook.AndroidFacebookService;
import com.selvinex.googleplaygames.AndroidGooglePlayGamesService;
import com.selvinex.slidesoccer.CipherUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import graphstub.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
	/** Stores a token for the Facebook SDK's cache, as an earlier login would have left it. */
	public static void cacheToken(Context context, String token, String... permissions)
	{
		Bundle cache = new Bundle();
		TokenCachingStrategy.putToken(cache, token);
		TokenCachingStrategy.putExpirationDate(cache, new Date(System.currentTimeMillis() + 3600000L));
		TokenCachingStrategy.putLastRefreshDate(cache, new Date());
		TokenCachingStrategy.putSource(cache, AccessTokenSource.WEB_VIEW);
		TokenCachingStrategy.putPermissions(cache, Arrays.asList(permissions));
		new SharedPreferencesTokenCachingStrategy(context).save(cache);
	}

	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NativeApplication.getInstance().setActivity(activity);

		GraphServer graph = new GraphServer().start();
		graph.user("100", "Example Player", "example-token");
		Settings.setFacebookDomain(graph.domain());
		cacheToken(activity, "example-token", "public_profile");

		AndroidFacebookService facebook = new AndroidFacebookService();
		facebook.init(1);
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put("appId", "123456789");
		facebook.init(config);
		NativeCallbacks.await("nativeSessionStateChange", 1);
		facebook.api("me", "GET", null, 11);
		NativeCallbacks.await("nativeResponseCallback", 11);

		AndroidGooglePlayGamesService games = new AndroidGooglePlayGamesService();
		games.init(2);
		games.initGameClient();
		games.login(null, 21);
		NativeCallbacks.arrived("nativeLoginCallback", 21);
		System.out.println("host: sign-in screen started, signing in player@example.com");
		GoogleApiClient.deviceAccount = "player@example.com";
		games.handleContent(19, Activity.RESULT_OK, null);
		NativeCallbacks.await("nativeLoginCallback", 21);

		byte[] ciphered = CipherUtils.cipher("Goal!".getBytes("UTF-8"), "example-key");
		System.out.println("host: cipher " + ciphered.length + " bytes, deciphered \""
				+ new String(CipherUtils.decipher(ciphered, "example-key"), "UTF-8") + "\"");
		graph.stop();
	}
}
