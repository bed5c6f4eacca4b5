/*
 * Drives AndroidFacebookService end to end under Robolectric, against a local Graph server stub
 * that the SDK is pointed at. Each test starts from a cleared active session, an empty record of
 * native callbacks and a fresh service. Tests call a service method with a distinct callback
 * pointer, then await the native call under that pointer and inspect its arguments. Login, dialogs
 * and the friend picker are played by hand: the test runs the started activity or dialog, feeds it
 * the redirect or clicks, and passes the result back through handleContent, as the host activity
 * would.
 */
package com.selvinex.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.FriendPickerFragment;
import com.ideateca.core.framework.ExampleHost;
import com.ideateca.core.framework.NativeApplication;
import com.ideateca.core.framework.NativeCallbacks;
import com.ideateca.core.framework.NativeCallbacks.Call;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import graphstub.GraphServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidFacebookServiceTest
{
	/**
	 * This is the host activity that the service starts login and picker activities from, and that
	 * startActivityForResult calls are recorded on.
	 */
	private Activity activity;
	private GraphServer graph;
	private AndroidFacebookService service;

	@Before
	public void setUp() throws Exception
	{
		// The SDK's active session is static, so it is cleared here, or a session opened in one
		// test would leak into the next.
		Session.setActiveSession(null);
		NativeCallbacks.arrived("", 0);
		// Only calls made during this test stay recorded, so await and the count checks see no
		// earlier callbacks.
		NativeCallbacks.calls.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		NativeApplication.getInstance().setActivity(activity);
		graph = new GraphServer().start();
		// User 100 is given two tokens: the second is the one used after re-authorizing for
		// publish permissions.
		graph.user("100", "Ada", "token-ada", "token-ada-2");
		// This points every SDK Graph and dialog request at the stub, not at the network.
		Settings.setFacebookDomain(graph.domain());
		service = new AndroidFacebookService();
		// Pointer 1 is what session state changes are reported on, as nativeSessionStateChange.
		service.init(1);
	}

	@After
	public void tearDown()
	{
		graph.stop();
	}

	private void initService()
	{
		// An appId is required. Without one, init(HashMap) throws IllegalArgumentException.
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put("appId", "4242");
		service.init(config);
	}

	/** Opens a session from a cached token, as a second launch does. */
	private void openCachedSession()
	{
		ExampleHost.cacheToken(activity, "token-ada", "public_profile");
		initService();
		// The cached token makes init open the session with no login screen. The wait-then-clear
		// keeps that opening call out of the test's own checks.
		NativeCallbacks.await("nativeSessionStateChange", 1);
		NativeCallbacks.calls.clear();
	}

	private static String error(Call call, int index) throws Exception
	{
		JSONObject json = new JSONObject((String)call.args[index]);
		// Error JSON comes either wrapped as {"error":{"message":...}} or flat as {"message":...},
		// and both shapes give the message here.
		return (json.has("error") ? json.getJSONObject("error") : json).getString("message");
	}

	/** Plays Facebook's login page: runs LoginActivity, redirects its dialog, hands on the result. */
	private void completeLogin(String token, String grantedScopes) throws Exception
	{
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// LoginActivity is built from the very intent the service started, so its extras and
		// request code match.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
		// The shadow's calling package is set to the host's own package, as a start for result
		// would set it.
		shadowOf(login.get()).setCallingPackage(activity.getPackageName());
		login.setup();
		WebView webView = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		// The redirect carries the token in the fragment, with a 3600 second expiry and the
		// granted scopes, as the login page would answer.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fbconnect://success#access_token=" + token
				+ "&expires_in=3600&granted_scopes=" + grantedScopes + "&denied_scopes=");
		// The login finishes asynchronously. The looper is idled in 10 ms steps until the activity
		// is finishing, capped at 2000 steps (about 20 s).
		for (int i = 0; i < 2000 && !login.get().isFinishing(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		service.handleContent(started.requestCode, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		// This is a depth-first, pre-order search that returns the first view of the type, or null
		// when none is found.
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				T found = find(((ViewGroup)view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void initOpensACachedTokenSilentlyAndNeedsAnAppId() throws Exception
	{
		assertNull(service.getFacebookSession());
		ExampleHost.cacheToken(activity, "token-ada", "public_profile");
		initService();

		Call change = NativeCallbacks.await("nativeSessionStateChange", 1);
		assertEquals(0, change.session().get("state"));
		assertEquals("token-ada", change.session().get("accessToken"));
		assertEquals("Ada", new JSONObject((String)change.session().get("user")).getString("name"));
		// A null second argument means the session opened with no error.
		assertNull(change.args[1]);
		// The same service refuses a config without an appId.
		assertThrows(IllegalArgumentException.class, () -> service.init(new HashMap<String, Object>()));
	}

	@Test
	public void loginRunsTheWebLoginThenAnswersAtOnceWhileOpen() throws Exception
	{
		initService();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("scope", "public_profile,email");
		service.login(params, 5);
		completeLogin("token-ada", "public_profile,email");

		Call login = NativeCallbacks.await("nativeSessionCallback", 5);
		assertEquals(0, login.session().get("state"));
		assertEquals("token-ada", login.session().get("accessToken"));
		assertTrue(((String)login.session().get("user")).contains("Ada"));
		// The permissions come from the granted_scopes of the redirect.
		assertTrue(Arrays.asList((Object[])login.session().get("permissions")).contains("email"));

		// A second login while the session is open starts no activity and answers at once from the
		// open session.
		service.login(params, 6);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("token-ada", NativeCallbacks.await("nativeSessionCallback", 6).session().get("accessToken"));
	}

	@Test
	public void logoutClosesTheSessionAndClearsTheToken()
	{
		openCachedSession();
		service.logout(7);

		// State 2 is the closed state, and a closed session reports an empty access token, not
		// null.
		assertEquals(2, NativeCallbacks.await("nativeSessionCallback", 7).session().get("state"));
		assertEquals("", service.getFacebookSession().get("accessToken"));
	}

	@Test
	public void apiAnswersTheGraphObjectOrItsError() throws Exception
	{
		// Before init, api answers with an error at once rather than throwing.
		service.api("me", "GET", null, 8);
		assertEquals("Service not initialized", error(NativeCallbacks.await("nativeResponseCallback", 8), 0));
		openCachedSession();

		service.api("100", "GET", null, 9);
		assertEquals("Ada", new JSONObject((String)NativeCallbacks.await("nativeResponseCallback", 9).args[0]).getString("name"));

		HashMap<String, Object> post = new HashMap<String, Object>();
		post.put("message", "Scored!");
		service.api("me/feed", "POST", post, 10);
		String id = new JSONObject((String)NativeCallbacks.await("nativeResponseCallback", 10).args[0]).getString("id");
		// The stub stored the posted object, so its message can be read back by the id the service
		// answered.
		assertEquals("Scored!", graph.object(id).getString("message"));

		service.api("nobody", "GET", null, 11);
		assertTrue(error(NativeCallbacks.await("nativeResponseCallback", 11), 0).contains("Unknown path"));
	}

	@Test
	public void uploadPhotoAnswersTheNewPhoto() throws Exception
	{
		openCachedSession();
		File file = new File(activity.getCacheDir(), "goal.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// A real 4 by 4 PNG is written, so the upload has a decodable image.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		service.uploadPhoto("file://" + file.getPath(), 12);

		JSONObject photo = new JSONObject((String)NativeCallbacks.await("nativeResponseCallback", 12).args[0]);
		assertNotNull(graph.object(photo.getString("id")).getString("picture"));
		assertEquals("100", photo.getJSONObject("from").getString("id"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void uploadPhotoOfAFileThatIsNoImageCantDecodeIt() throws Exception
	{
		openCachedSession();
		File file = new File(activity.getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write("not an image".getBytes());
		}
		service.uploadPhoto(file.getPath(), 13);

		assertTrue(error(NativeCallbacks.await("nativeResponseCallback", 13), 0).startsWith("Can't decode file"));
	}

	@Test
	public void requestAdditionalPermissionsReauthorizesForPublishAndReadsForRead() throws Exception
	{
		openCachedSession();
		// The stub must grant publish_actions before re-authorizing, or the new token would lack
		// it.
		graph.grant("100", "public_profile", "publish_actions");
		service.requestAdditionalPermissions("publish", "publish_actions", 14);
		completeLogin("token-ada-2", "public_profile,publish_actions");

		Call granted = NativeCallbacks.await("nativeSessionCallback", 14);
		assertNull(granted.args[1]);
		assertTrue(Arrays.asList((Object[])granted.session().get("permissions")).contains("publish_actions"));
		assertEquals("token-ada-2", granted.session().get("accessToken"));
		service.logout(26);
		NativeCallbacks.await("nativeSessionCallback", 26);
		// After logout, pointer 14 was still answered only once, so closing the session does not
		// fire the permission callback again.
		assertEquals(1, NativeCallbacks.calls.stream().filter(call -> call.ptr == 14).count());
		// Asking for a publish permission under the "read" type throws at once rather than
		// answering the callback.
		assertThrows(FacebookException.class, () -> service.requestAdditionalPermissions("read", "publish_actions", 15));
	}

	/** Plays Facebook's dialog page: hands the dialog's WebView client the redirect. */
	private static void redirectDialog(String url)
	{
		WebView webView = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void uiAndShareDialogAnswerTheDialogValuesOrTheError() throws Exception
	{
		openCachedSession();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("link", "https://example.com/goal");
		service.ui("feed", params, 20);
		// A success redirect's query values are answered as the JSON result.
		redirectDialog("fbconnect://success?post_id=100_555");
		assertEquals("100_555", new JSONObject((String)NativeCallbacks.await("nativeResponseCallback", 20).args[0]).getString("post_id"));

		service.showShareDialog(params, 21);
		// An error_code in the redirect turns the answer into an error, with '+' decoded to a
		// space in the message.
		redirectDialog("fbconnect://success?error_code=100&error_msg=Bad+link");
		assertEquals("Bad link", error(NativeCallbacks.await("nativeResponseCallback", 21), 0));
	}

	@Test
	public void friendPickerAnswersThePickedFriendsOrTheCancel() throws Exception
	{
		openCachedSession();
		graph.user("101", "Bob");
		graph.user("102", "Cy");
		graph.user("103", "Dee");
		for (String friend : new String[] { "101", "102", "103" }) graph.friend("100", friend);
		service.showFriendPicker(22);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PickerActivity.FRIEND_PICKER, started.intent.getData());
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
		FriendPickerFragment fragment = (FriendPickerFragment)picker.getSupportFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView)picker.findViewById(com.facebook.android.R.id.com_facebook_picker_list_view);
		// The friend list loads asynchronously, so the looper is idled until all three friends are
		// listed, capped at about 20 s.
		for (int i = 0; i < 2000 && list.getCount() < 3; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Disabled rows, such as section headers, are skipped, and clicking stops once two friends
		// are picked. Bob comes first in the answer.
		for (int position = 0; position < list.getCount() && fragment.getSelection().size() < 2; position++)
			if (list.getAdapter().isEnabled(position)) list.performItemClick(null, position, list.getItemIdAtPosition(position));
		picker.findViewById(com.facebook.android.R.id.com_facebook_picker_done_button).performClick();
		service.handleContent(started.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		JSONArray picked = new JSONObject((String)NativeCallbacks.await("nativeResponseCallback", 22).args[0]).getJSONArray("data");
		assertEquals(2, picked.length());
		assertEquals("Bob", picked.getJSONObject(0).getString("name"));

		service.showFriendPicker(23);
		picker = Robolectric.buildActivity(PickerActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		picker.onBackPressed();
		// The first launch's request code is reused here, so this step needs every picker launch
		// to use the same request code.
		service.handleContent(started.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Going back leaves RESULT_CANCELED with no extra, which the service answers as a user
		// cancel.
		assertEquals("Operation canceled by the user", error(NativeCallbacks.await("nativeResponseCallback", 23), 0));
	}

	/** Shows the like dialog and plays the like page's load; returns the view. */
	private FacebookLikeView showLikeDialog(String url, long callbackPtr) throws Exception
	{
		service.likeDialog(url, callbackPtr);
		Object onCancel = shadowOf(ShadowDialog.getLatestDialog()).getOnCancelListener();
		// The dialog's cancel listener is an inner class of the like view. Its outer-instance
		// field this$0 is the only handle the test has on that view.
		Field outer = onCancel.getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		FacebookLikeView view = (FacebookLikeView)outer.get(onCancel);
		// Finishing the page load is played first, as the like page would report it before any
		// like events.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		return view;
	}

	@Test
	public void likeDialogAnswersTrueAfterALikeAndFalseWhenClosed() throws Exception
	{
		initService();
		String url = "https://example.com/slide-soccer";
		FacebookLikeView view = showLikeDialog(url, 24);
		String loaded = shadowOf(view).getLastLoadedUrl();
		// Navigating under the liked URL is not overridden and loads nothing new, as the unchanged
		// last loaded URL shows.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url + "/about"));
		assertEquals(loaded, shadowOf(view).getLastLoadedUrl());
		// The edge.create event is intercepted and answers the like callback with true.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "event:edge.create"));
		assertEquals(true, NativeCallbacks.await("nativeLikeDialogCallback", 24).args[0]);

		view = showLikeDialog(url, 25);
		// The close button is the dialog's only ImageButton, and clicking it answers false.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageButton.class).performClick();
		assertEquals(false, NativeCallbacks.await("nativeLikeDialogCallback", 25).args[0]);
		// A render event after the close, plus a second of looper time, must run without an
		// exception escaping.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "event:xfbml.render");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void endLeavesTheCheckedCallsUninitialized() throws Exception
	{
		initService();
		service.end();
		service.logout(16);

		Call logout = NativeCallbacks.await("nativeSessionCallback", 16);
		// After end, the service answers as uninitialized: a null session and the error in the
		// second argument.
		assertNull(logout.args[0]);
		assertEquals("Service not initialized", error(logout, 1));
	}
}
