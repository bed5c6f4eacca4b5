/*
 * Drives AndroidGooglePlayGamesService under Robolectric, with GoogleApiClient's static
 * deviceAccount deciding whether a connection can sign in. Each test resets that account and the
 * recorded native callbacks, then builds a service whose pointer 1 receives nativeSessionChanged.
 * Sign-in is played by answering the started resolution with RESULT_OK after setting the account.
 * Tests then call service methods with distinct pointers and await the matching native callback.
 */
package com.selvinex.googleplaygames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.PlusShare;
import com.ideateca.core.framework.NativeApplication;
import com.ideateca.core.framework.NativeCallbacks;
import com.ideateca.core.framework.NativeCallbacks.Call;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AndroidGooglePlayGamesServiceTest
{
	/**
	 * This is an extra scope beyond games, used to check that a requested scope reaches the
	 * session.
	 */
	private static final String DRIVE = "https://www.googleapis.com/auth/drive.appdata";

	private Activity activity;
	private AndroidGooglePlayGamesService service;

	@Before
	public void setUp()
	{
		// With no device account, a connect cannot sign in until signIn sets one.
		GoogleApiClient.deviceAccount = null;
		NativeCallbacks.arrived("", 0);
		NativeCallbacks.calls.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		NativeApplication.getInstance().setActivity(activity);
		service = newService(1);
	}

	private static AndroidGooglePlayGamesService newService(long ptr)
	{
		AndroidGooglePlayGamesService service = new AndroidGooglePlayGamesService();
		service.init(ptr);
		// initGameClient must follow init, which gives the pointer that session changes are
		// reported on.
		service.initGameClient();
		return service;
	}

	/** Logs in through the sign-in resolution, the way the player's account picker answers it. */
	private Call signIn(HashMap<String, Object> config, long callbackPtr)
	{
		service.login(config, callbackPtr);
		// Login answers nothing yet. It first starts the sign-in resolution.
		assertFalse(NativeCallbacks.arrived("nativeLoginCallback", callbackPtr));
		IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ConnectionResult.ACTION_SIGN_IN, resolution.intent.getAction());
		// The account is set before handleContent, so the reconnect after RESULT_OK signs in.
		GoogleApiClient.deviceAccount = "ada@example.com";
		service.handleContent(resolution.requestCode, Activity.RESULT_OK, null);
		return NativeCallbacks.await("nativeLoginCallback", callbackPtr);
	}

	private static String message(String errorJSON) throws Exception
	{
		return new JSONObject(errorJSON).getString("message");
	}

	@Test
	public void loginSignsInThroughTheResolutionWithANewScope()
	{
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put("scope", new Object[] { "https://www.googleapis.com/auth/games", DRIVE });
		Call login = signIn(config, 5);

		assertNull(login.args[1]);
		assertTrue(((String)login.session().get("accessToken")).startsWith("ya29."));
		assertTrue(Arrays.asList((String[])login.session().get("scopes")).contains(DRIVE));
		assertFalse(((String)login.session().get("playerId")).isEmpty());
		// The same session is also reported as a session change on pointer 1.
		assertEquals(login.session().get("accessToken"), NativeCallbacks.await("nativeSessionChanged", 1).session().get("accessToken"));
		assertTrue(service.isLoggedIn());
		assertNotNull(service.getSession());
		// Logging in again while connected answers at once, with the same token.
		service.login(null, 18);
		assertEquals(login.session().get("accessToken"), NativeCallbacks.await("nativeLoginCallback", 18).session().get("accessToken"));
	}

	@Test
	public void aCancelledResolutionGivesNoSessionAndAFailedOneAnError() throws Exception
	{
		service.login(null, 6);
		NativeCallbacks.arrived("nativeLoginCallback", 6);
		// Request code 19 is the one the service gives its sign-in resolution, so these results
		// are routed to the pending login.
		service.handleContent(19, Activity.RESULT_CANCELED, null);
		Call cancelled = NativeCallbacks.await("nativeLoginCallback", 6);
		assertNull(cancelled.args[0]);
		// A cancel answers with neither a session nor an error.
		assertNull(cancelled.args[1]);

		service.login(null, 7);
		NativeCallbacks.arrived("nativeLoginCallback", 7);
		service.handleContent(19, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, null);
		// A failed sign-in answers an error named after the Play Games result code.
		assertEquals("RESULT_SIGN_IN_FAILED", message((String)NativeCallbacks.await("nativeLoginCallback", 7).args[1]));
	}

	@Test
	public void aNewServiceConnectsSilentlyOnlyAfterASignIn()
	{
		signIn(null, 5);
		// The device account is still set from signIn, so a new service connects with no login
		// call.
		AndroidGooglePlayGamesService next = newService(2);
		assertNotNull(NativeCallbacks.await("nativeSessionChanged", 2).session());

		next.logout(0);
		newService(3);
		// After logout, a later service makes no silent connection.
		assertFalse(NativeCallbacks.arrived("nativeSessionChanged", 3));
	}

	@Test
	public void logoutEndsTheSession()
	{
		signIn(null, 5);
		service.logout(8);

		assertNotNull(NativeCallbacks.await("nativeCompletionCallback", 8));
		// The session change comes just before the completion callback, so it is second to last.
		Call changed = NativeCallbacks.calls.get(NativeCallbacks.calls.size() - 2);
		assertEquals("nativeSessionChanged", changed.name);
		assertNull(changed.args[0]);
		assertFalse(service.isLoggedIn());
		assertNull(service.getSession());
	}

	@Test
	public void requestAppendsTheTokenOrAnswersTheError() throws Exception
	{
		// Before login, the request answers an error without contacting the address.
		service.request("http://127.0.0.1:1/", "GET", null, null, 9);
		assertEquals("User is not logged into Google Play Game Services", message((String)NativeCallbacks.await("nativeRequestCallback", 9).args[1]));
		String token = (String)signIn(null, 5).session().get("accessToken");

		final String[] seen = new String[2];
		// Port 0 lets the system choose a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			seen[0] = exchange.getRequestURI().getQuery();
			seen[1] = exchange.getRequestHeaders().getFirst("X-Game");
			byte[] body = "{\"score\":3}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/scores?limit=5";
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put("X-Game", "soccer");
		service.request(url, "GET", null, headers, 10);
		Call answer = NativeCallbacks.await("nativeRequestCallback", 10);
		server.stop(0);

		assertEquals("{\"score\":3}", answer.args[0]);
		// The token is appended to the existing query with "&", and the caller's header is sent
		// on.
		assertArrayEquals(new String[] { "limit=5&access_token=" + token, "soccer" }, seen);
		service.request(url, "GET", null, null, 11);
		// The server is stopped by now, so this request fails to connect.
		assertTrue(message((String)NativeCallbacks.await("nativeRequestCallback", 11).args[1]).startsWith("Connection failed"));
	}

	@Test
	public void dialogsStartTheirIntentsAndTheLastOneIsAnsweredOnce()
	{
		signIn(null, 5);
		HashMap<String, Object> share = new HashMap<String, Object>();
		share.put("prefilledText", "I scored!");
		share.put("url", "https://example.com/goal");
		service.shareMessage(share, 12);
		Intent shared = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("I scored!", shared.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("https://example.com/goal", shared.getParcelableExtra(PlusShare.EXTRA_CONTENT_URL).toString());

		service.showAchievements(13);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		service.showLeaderboard("board-1", 0, 14);
		assertEquals("board-1", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
		// An empty leaderboard id opens the list of all leaderboards.
		service.showLeaderboard("", 0, 15);
		IntentForResult all = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", all.intent.getAction());

		// Only the last dialog started, pointer 15, is answered. A second result for the same
		// request is not answered again, so the whole test records one completion call.
		assertTrue(service.handleContent(all.requestCode, Activity.RESULT_OK, null));
		assertNotNull(NativeCallbacks.await("nativeCompletionCallback", 15));
		service.handleContent(all.requestCode, Activity.RESULT_OK, null);
		assertEquals(1, NativeCallbacks.calls.stream().filter(call -> call.name.equals("nativeCompletionCallback")).count());
	}

	@Test
	public void unlockAchievementAnswersItsStatusUnlessTheCallbackIsZero() throws Exception
	{
		service.unlockAchievement("first-goal", true, 16);
		// Unlocking before sign-in answers an error naming the status.
		assertEquals("Error with status: 4", message((String)NativeCallbacks.await("nativeCompletionCallback", 16).args[0]));
		signIn(null, 5);

		service.unlockAchievement("first-goal", true, 17);
		assertNull(NativeCallbacks.await("nativeCompletionCallback", 17).args[0]);
		// Pointer 0 asks for no answer, but the unlock still goes through.
		service.unlockAchievement("hat-trick", false, 0);
		assertFalse(NativeCallbacks.arrived("nativeCompletionCallback", 0));
		assertTrue(Games.Achievements.unlocked.contains("hat-trick"));
	}

	@Test
	public void aSuspendedConnectionLosesTheSessionAndAFailedOneReportsItsCode() throws Exception
	{
		signIn(null, 5);
		NativeCallbacks.calls.clear();
		// A suspended connection reports the session as lost, with no error.
		service.onConnectionSuspended(1);
		Call lost = NativeCallbacks.await("nativeSessionChanged", 1);
		assertNull(lost.args[0]);
		assertNull(lost.args[1]);

		NativeCallbacks.calls.clear();
		// A failed connection reports the ConnectionResult code's name as the error message.
		service.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
		assertEquals("NETWORK_ERROR", message((String)NativeCallbacks.await("nativeSessionChanged", 1).args[1]));
	}

	@Test
	public void endDropsTheClient()
	{
		assertNotNull(AndroidGooglePlayGamesService.getGoogleAPIClient());
		service.end();
		// end clears the static client, so getGoogleAPIClient returns null afterwards.
		assertNull(AndroidGooglePlayGamesService.getGoogleAPIClient());
	}
}
