// Stand-in for the native engine's side of the services: Robolectric shadows of their private
// native callbacks record each call (name, pointer, payload) and print it as it arrives. await()
// runs the main looper and the engine's event loop until a callback arrives.
package com.ideateca.core.framework;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvinex.facebook.AndroidFacebookService;
import com.selvinex.googleplaygames.AndroidGooglePlayGamesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeCallbacks
{
	public static class Call
	{
		public final String name;
		public final long ptr;
		public final Object[] args;

		Call(String name, long ptr, Object... args)
		{
			this.name = name;
			this.ptr = ptr;
			this.args = args;
		}

		@SuppressWarnings("unchecked")
		public HashMap<String, Object> session()
		{
			return (HashMap<String, Object>)args[0];
		}

		@Override
		public String toString()
		{
			StringBuilder text = new StringBuilder(name + "(" + ptr);
			for (Object arg : args)
			{
				text.append(", ");
				if (!(arg instanceof Map)) text.append(arg);
				else for (Map.Entry<?, ?> entry : ((Map<?, ?>)arg).entrySet())
				{
					Object value = entry.getValue();
					text.append(entry.getKey()).append('=').append(value instanceof Object[] ? Arrays.toString((Object[])value) : value).append(' ');
				}
			}
			return text.append(")").toString();
		}
	}

	public static final List<Call> calls = new ArrayList<Call>();

	static synchronized void record(String name, long ptr, Object... args)
	{
		Call call = new Call(name, ptr, args);
		System.out.println("native " + call);
		calls.add(call);
	}

	private static synchronized Call find(String name, long ptr)
	{
		for (Call call : calls) if (call.name.equals(name) && call.ptr == ptr) return call;
		return null;
	}

	/** Runs the main looper and the engine's events until the callback arrives; null after 20 s. */
	public static Call await(String name, long ptr)
	{
		long end = System.currentTimeMillis() + 20000;
		Call call;
		while ((call = find(name, ptr)) == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (NativeApplication.getInstance().processPendingEvents() == 0)
			{
				try { Thread.sleep(10); } catch (InterruptedException e) { break; }
			}
		}
		return call;
	}

	/** Lets pending work settle for a moment, then tells whether the callback arrived. */
	public static boolean arrived(String name, long ptr)
	{
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			NativeApplication.getInstance().processPendingEvents();
		}
		return find(name, ptr) != null;
	}

	@Implements(AndroidFacebookService.class)
	public static class FacebookNative
	{
		@Implementation
		protected void nativeResponseCallback(long callbackPtr, String responseJSON) { record("nativeResponseCallback", callbackPtr, responseJSON); }
		@Implementation
		protected void nativeSessionCallback(long callbackPtr, HashMap<?, ?> sessionDic, String errorJSON) { record("nativeSessionCallback", callbackPtr, sessionDic, errorJSON); }
		@Implementation
		protected void nativeSessionStateChange(long thisPtr, HashMap<?, ?> sessionDic, String errorJSON) { record("nativeSessionStateChange", thisPtr, sessionDic, errorJSON); }
		@Implementation
		protected void nativeLikeDialogCallback(long thisPtr, boolean like) { record("nativeLikeDialogCallback", thisPtr, like); }
	}

	@Implements(AndroidGooglePlayGamesService.class)
	public static class GooglePlayGamesNative
	{
		@Implementation
		protected void nativeSessionChanged(long thisPtr, HashMap<?, ?> session, String error) { record("nativeSessionChanged", thisPtr, session, error); }
		@Implementation
		protected void nativeLoginCallback(long callbackPtr, HashMap<?, ?> session, String error) { record("nativeLoginCallback", callbackPtr, session, error); }
		@Implementation
		protected void nativeRequestCallback(long callbackPtr, String response, String error) { record("nativeRequestCallback", callbackPtr, response, error); }
		@Implementation
		protected void nativeCompletionCallback(long callbackPtr, String error) { record("nativeCompletionCallback", callbackPtr, error); }
	}
}
