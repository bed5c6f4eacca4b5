/*
 * Checks the FacebookUtils converters between SDK and Android types and the JSON strings passed on
 * to native code. It covers Bundle to JSON, exceptions and request errors to error JSON, HashMap
 * to Bundle, and Session to the session map. Each test builds its input, converts it once and
 * reads the result back.
 */
package com.selvinex.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookUtilsTest
{
	@Test
	public void bundleBecomesJSONWithEveryValueAsText() throws Exception
	{
		Bundle values = new Bundle();
		values.putString("post_id", "100_200");
		values.putInt("count", 3);
		// The brackets in the key and the quotes in the value must survive as valid JSON text.
		values.putString("to[0]", "Say \"hi\"");

		JSONObject json = new JSONObject(FacebookUtils.fromBundleToJSON(values));

		assertEquals("100_200", json.getString("post_id"));
		// The int comes back as the string "3", not a number, since every Bundle value is written
		// as text.
		assertEquals("3", json.get("count"));
		assertEquals("Say \"hi\"", json.getString("to[0]"));
	}

	@Test
	public void errorMessagesWithQuotesStayValidJSON() throws Exception
	{
		String exception = FacebookUtils.fromExceptionToJSON(new Exception("No \"to\" given"), true);
		assertEquals("No \"to\" given", new JSONObject(exception).getJSONObject("error").getString("message"));
		// The false flag gives the flat {"message":...} shape, while true wraps the error in an
		// "error" object.
		String request = FacebookUtils.fromFacebookRequestErrorToJSON(new FacebookRequestError(100, "OAuthException", "Bad \"to\""), false);
		assertEquals("Bad \"to\"", new JSONObject(request).getString("message"));
	}

	@Test
	public void mapBecomesBundleWithArraysJoinedAndUnsupportedTypesLeftOut()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("to", new String[] { "a", "b" });
		params.put("limit", 5);
		// This value's type has no Bundle mapping, so it is left out rather than throwing.
		params.put("unsupported", new StringBuilder("x"));

		Bundle bundle = FacebookUtils.fromHashmapToBundle(params);

		// String arrays are joined with commas, so {"a","b"} becomes "a,b".
		assertEquals("a,b", bundle.getString("to"));
		assertEquals(5, bundle.getInt("limit"));
		assertFalse(bundle.containsKey("unsupported"));
	}

	@Test
	public void sessionDictionaryNumbersTheStateAndDefaultsTheToken()
	{
		Session session = new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId("1")
				.setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();

		assertEquals(0, FacebookUtils.fromFBSessionToDictionary(session, SessionState.OPENED, null).get("state"));
		assertEquals(1, FacebookUtils.fromFBSessionToDictionary(session, SessionState.CREATED_TOKEN_LOADED, null).get("state"));
		// The state is numbered OPENED 0, CREATED_TOKEN_LOADED 1 and CLOSED 2. A closed session
		// has no token, so the map holds "" and an empty permissions array.
		HashMap<String, Object> closed = FacebookUtils.fromFBSessionToDictionary(session, SessionState.CLOSED, null);
		assertEquals(2, closed.get("state"));
		assertEquals("", closed.get("accessToken"));
		assertArrayEquals(new Object[0], (Object[])closed.get("permissions"));
	}
}
