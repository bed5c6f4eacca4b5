/*
 * Connects a native game engine to Google Play Games and Google+ through one GoogleApiClient, and
 * turns connection events into session maps or JSON errors that go back to native code. init must
 * run first to capture the activity, stored preferences and native pointer. initGameClient or
 * login then builds and connects the client. Every native callback is posted through
 * NativeApplication.processEvent, and results of activities started here arrive only when the host
 * forwards them to handleContent.
 */
package com.selvinex.googleplaygames;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.ideateca.core.framework.NativeApplication;
import com.ideateca.core.util.XMLHttpRequest;
import com.ideateca.core.util.XMLHttpRequestListener;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;

public class AndroidGooglePlayGamesService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request codes for the activities started here; handleContent uses them to tell the Play
	 * dialogs (achievements, leaderboards, share) apart from a sign-in resolution.
	 */
	private static final int GP_DIALOG_REQUEST_CODE = 18;
	private static final int RESOLUTION_REQUEST_CODE = 19;
	/**
	 * Preference key recording a past successful connection, so the next start can connect without
	 * asking.
	 */
	private static final String GP_SIGNED_IN_PREFERENCE = "gp_signedIn";

    /**
     * Run on every successful connection, after the token fetch has been scheduled but possibly
     * before it has finished.
     */
    public static Runnable onConnectedCallback;
    /**
     * Set from the connection hint when it carries an invitation; nothing in this class clears it.
     */
    public static Invitation multiplayerInvitation;

	/**
	 * Native object handle, passed back on every session change.
	 */
	long nativeThisPtr;
	/**
	 * Requested OAuth scopes. Login can replace the whole array, and the same array is reported in
	 * each session map and joined into the token scope string.
	 */
	String[] scopes = { "https://www.googleapis.com/auth/games", "https://www.googleapis.com/auth/plus.login"};
	Activity activity;
	GoogleApiClient client;
    String authToken;
    /**
     * Last instance passed to init, cleared by end, so static callers can reach the client.
     */
    private static AndroidGooglePlayGamesService sharedInstance = null;

	/**
	 * Native callbacks awaiting a result, with zero meaning none. A new login or dialog call
	 * overwrites any pending pointer, so only the latest caller is answered.
	 */
	long loginCallbackPtr = 0;
	long intentCallbackPtr = 0;
	/**
	 * Mirrors the stored preference; when true, initGameClient connects at once.
	 */
	boolean trySilentAuthentication = false;

	private native void nativeSessionChanged(long nativeThisPtr, HashMap<?, ?> session, String error);
	private native void nativeLoginCallback(long loginCallbackPtr, HashMap<?, ?> session, String error);
	private native void nativeRequestCallback(long requestCallbackPtr, String response, String error);
	private native void nativeCompletionCallback(long completionCallbackPtr, String error);

	/**
	 * Builds a fresh client with the Games and Plus APIs and their scopes; needs init to have set
	 * the activity first.
	 */
	private void createClient()
	{
		// The old client is disconnected and unhooked so that it no longer calls into this
		// instance after being replaced.
		if(client != null){
			client.disconnect();
			client.unregisterConnectionCallbacks(this);
			client.unregisterConnectionFailedListener(this);
		}

		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity,this, this);
		builder.addApi(Games.API);
		builder.addScope(Games.SCOPE_GAMES);

        builder.addApi(Plus.API);
        builder.addScope(Plus.SCOPE_PLUS_LOGIN);
        builder.addScope(Plus.SCOPE_PLUS_PROFILE);
		client = builder.build();
	}

	/**
	 * Returns null before init and after end.
	 */
	public static GoogleApiClient getGoogleAPIClient() {
		return sharedInstance != null ? sharedInstance.client : null;
	}

	/**
	 * Gives the signed-in Plus person's id, or an empty string when there is no client or no
	 * current person.
	 */
	private String getMyId() {
		if (client != null) {
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(client);
			if (currentPerson != null) {
				return currentPerson.getId();
			}
		}
		return "";
	}
	
	/**
	 * Stores the token, where null clears it, and reports the outcome to native code on the event
	 * queue. With a token, a session map goes out with no error. Without one, the error is JSON
	 * only when a message was given, so a cancelled sign-in reports both a null session and a null
	 * error. The login callback fires once and is then zeroed.
	 */
	private void processSessionChange(final String accessToken, int errorCode, String errorMessage) {
        authToken = accessToken;
        if (accessToken != null) {
			final HashMap<?, ?> session = GPUtils.createSessionHashmap(
                    accessToken, scopes, getMyId(), 0);

			NativeApplication.getInstance().processEvent(new Runnable() {
				public void run() {
					nativeSessionChanged(nativeThisPtr, session, null);
					if (loginCallbackPtr != 0) {
						nativeLoginCallback(loginCallbackPtr, session, null);
						loginCallbackPtr = 0;
					}
				}
			});
		} else {
			final String errorJSON = (errorMessage != null ? GPUtils.makeJSONError(errorCode, errorMessage) : null);
			NativeApplication.getInstance().processEvent(new Runnable() {
				public void run() {
					nativeSessionChanged(nativeThisPtr, null, errorJSON);
					if (loginCallbackPtr != 0) {
						nativeLoginCallback(loginCallbackPtr, null, errorJSON);
						loginCallbackPtr = 0;
					}
				}
			});
		}
	}

	/**
	 * Afterwards getGoogleAPIClient returns null, and methods that use the activity need init to
	 * run again.
	 */
	public void end() {
		if (client != null) client.disconnect();
		activity = null;
        sharedInstance = null;
	}

	public Object getSession() {
		Object session = null;
		if(authToken != null && client != null){
            session =  GPUtils.createSessionHashmap(authToken, scopes, getMyId(),0);
		}
		return session;
	}

	/**
	 * Must receive the host activity's results. Returns true only for the Play dialog code; a
	 * resolution result is acted on but still returns false.
	 */
	public boolean handleContent(int requestCode, int responseCode, Intent intent) {
		boolean ret = false;
        if (requestCode == RESOLUTION_REQUEST_CODE ) {
            // The user resolved the sign-in problem, so connecting again should now reach
            // onConnected.
            if ( responseCode == Activity.RESULT_OK ) {
                client.connect();
            } else if(responseCode != Activity.RESULT_CANCELED)   {
                // Any other code that is not a cancel is reported as an error with a readable
                // message.
                processSessionChange(null, responseCode, GPUtils.activityResponseCodeToString(responseCode));
            }
            else {
                // A cancel reports a logged-out state with no error message.
                processSessionChange(null, responseCode, null);
            }
        }
		else if (requestCode == GP_DIALOG_REQUEST_CODE) {
			// Answers whichever dialog callback is pending, whatever the dialog's own result code,
			// then zeroes it.
			if (intentCallbackPtr != 0) {
				NativeApplication.getInstance().processEvent(new Runnable() { public void run() {
					nativeCompletionCallback(intentCallbackPtr, null);
					intentCallbackPtr = 0;
				}});
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Reads the stored sign-in flag. This must come before initGameClient, login and the dialog
	 * methods, which all use the activity.
	 */
	public void init(long nativeThisPtr) {
        sharedInstance = this;
		this.nativeThisPtr = nativeThisPtr;
		this.activity = NativeApplication.getInstance().getActivity();
		SharedPreferences sp = activity.getPreferences(Activity.MODE_PRIVATE);
		trySilentAuthentication = sp.getBoolean(GP_SIGNED_IN_PREFERENCE, false);
	}

	/**
	 * Connects silently only when an earlier session succeeded; otherwise it waits for login.
	 */
	public void initGameClient() {
        createClient();
		if(trySilentAuthentication) {
            client.connect();
		}
	}
	
	public boolean isLoggedIn() {
		return client != null && client.isConnected();
	}

	/**
	 * completionCallback becomes the pending login callback and is answered once by
	 * processSessionChange. An optional "scope" entry must be an Object array, and each item is
	 * turned into a string.
	 */
	public void login(HashMap<String, Object> config, long completionCallback) {
		this.loginCallbackPtr = completionCallback;

        String[] newScopes = null;
        if (config != null && config.containsKey("scope")) {
            Object[] jsonArray = (Object[])config.get("scope");
            newScopes = new String[jsonArray.length];
            for(int i=0;i<jsonArray.length;++i){
                newScopes[i] = jsonArray[i].toString();
            }
            // Rebuild the client only if a requested scope is not already granted
            for (String newScope : newScopes) {
                // Example: with scopes {g, p}, requesting {g} keeps the client, while requesting
                // {g, x} replaces scopes with exactly {g, x} and rebuilds the client.
                if (!GPUtils.contains(scopes, newScope)) {
                    scopes = newScopes;
                    createClient();
                    break;
                }
            }
		}
        // Covers login being called before initGameClient.
        if(client == null){
            createClient();
        }
        // A connected client with its token answers at once, since connect() does nothing then.
        if (client.isConnected() && authToken != null) {
            processSessionChange(authToken, 0, null);
        } else {
            client.connect();
        }
	}

	/**
	 * Disconnecting also drops the token and clears the stored flag, so the next start will not
	 * connect silently. Native code is told the session ended and then the callback runs; when not
	 * connected, only the callback runs.
	 */
	public void logout(final long callbackPtr) {
        if(client.isConnected()) {
            client.disconnect();
            authToken = null;
            if (trySilentAuthentication) {
                trySilentAuthentication = false;
                activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean(GP_SIGNED_IN_PREFERENCE, false).commit();
            }
            NativeApplication.getInstance().processEvent(new Runnable() {
                public void run() {
                    nativeSessionChanged(nativeThisPtr, null, null);
                    if (callbackPtr != 0) {
                        nativeCompletionCallback(callbackPtr, null);
                    }
                }
            });
        }
        else {
            NativeApplication.getInstance().processEvent(new Runnable() {
                public void run() {
                    nativeCompletionCallback(callbackPtr, null);
                }
            });
        }
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The flag is persisted only on the first connection since it was last cleared.
		if(!trySilentAuthentication){
			trySilentAuthentication = true;
			activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean(GP_SIGNED_IN_PREFERENCE, true).commit();
		}

        // GoogleAuthUtil.getToken blocks, so it runs on the background scheduler. Success or
        // failure reaches native code through processSessionChange.
        NativeApplication.getInstance().getScheduler().scheduleInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String scopeString = "oauth2:" + GPUtils.scopeArrayToString(scopes);
                    String accessToken = GoogleAuthUtil.getToken(activity, Plus.AccountApi.getAccountName(client), scopeString);
                    processSessionChange(accessToken,0, null);
                } catch (Exception e) {
                    processSessionChange(null,1,e.getMessage());
                }
            }
        }, true);


        // An invitation in the hint is kept for other code; a hint without one leaves the earlier
        // value in place.
        if(connectionHint != null){
            Invitation inv = connectionHint.getParcelable("invitation");
            if (inv != null) {
                multiplayerInvitation = inv;
            }
        }

        if(onConnectedCallback != null){
            onConnectedCallback.run();
        }
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
        // Sign-in and resolution errors open the Play services resolution screen, whose result
        // comes back through handleContent. Other failures, or a failure to start that screen, are
        // reported as errors.
        int code = result.getErrorCode();
        if (code == ConnectionResult.SIGN_IN_REQUIRED || code == ConnectionResult.RESOLUTION_REQUIRED) {
            try
            {
                result.startResolutionForResult(activity, RESOLUTION_REQUEST_CODE);
            }catch (Exception ex){
                processSessionChange(null,result.getErrorCode(),GPUtils.errorCodeToString(result.getErrorCode()) + " " + ex.getMessage());
            }
            return;
        }
        processSessionChange(null,result.getErrorCode(),GPUtils.errorCodeToString(result.getErrorCode()));
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is reported as a logged-out session with no error message.
		processSessionChange(null, 0, null);
	}

	/**
	 * Sends an authenticated HTTP call with the access token added as a query parameter. The
	 * native callback gets either the response text or a JSON error.
	 */
	public void request(String path, String method, byte[] content, HashMap<String, Object> headers, final long completeCallback) throws MalformedURLException {

		// Fails at once when the client is not connected or the token has not been fetched yet,
		// which can still be the case just after onConnected.
		if (!client.isConnected() || authToken == null) {
			NativeApplication.getInstance().processEvent(new Runnable() {
				public void run() {
					nativeRequestCallback(completeCallback, null, GPUtils.makeJSONError(0, "User is not logged into Google Play Game Services"));
				}
			});
			return;
		}

        XMLHttpRequest xhr = new XMLHttpRequest(activity);
        // Example: path "p" becomes "p?access_token=T", while "p?a=1" becomes
        // "p?a=1&access_token=T".
        String urlString = path;
        urlString += (path.contains("?") ? "&" : "?");
        urlString += "access_token=" + authToken;

        try{
            xhr.open(method, urlString, true, null, null);
        }
        catch (final Exception ex){
            NativeApplication.getInstance().processEvent(new Runnable() {
                public void run() {
                    nativeRequestCallback(completeCallback, null, GPUtils.makeJSONError(0, ex.toString()));
                }
            });
            return;
        }

        // Each header value is sent in its toString form.
        if (headers != null) {
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                xhr.setRequestHeader(key, headers.get(key).toString());
            }
        }

        xhr.addListener(new XMLHttpRequestListener() {
            // Reports the HTTP status both as the error code and inside the message.
            @Override
            public void onError(final XMLHttpRequest xhr, String error) {
                NativeApplication.getInstance().processEvent(new Runnable() {
                    public void run() {
                        nativeRequestCallback(completeCallback, null, GPUtils.makeJSONError(xhr.getStatus(), "Connection failed: " + xhr.getStatus()));
                    }
                });
            }
            @Override
            public void onLoad(XMLHttpRequest request) {
                // Only the text part of the response is passed on.
                final String responseText = request.getResponseTextAndEncoding(false)[0];
                NativeApplication.getInstance().processEvent(new Runnable() {
                    public void run() {
                        nativeRequestCallback(completeCallback, responseText,null);
                    }
                });
            }
            @Override
            public void onAbort(XMLHttpRequest xhr) {
            }
            @Override
            public void onLoadEnd(XMLHttpRequest xhr) {
            }
            @Override
            public void onLoadStart(XMLHttpRequest xhr) {
            }
            @Override
            public void onProgress(XMLHttpRequest xhr, long transfered, long total) {
            }
            @Override
            public void onReadyStateChange(XMLHttpRequest xhr, short readyState) {
            }
            @Override
            public void onTimeout(final XMLHttpRequest xhr, String error) {
                NativeApplication.getInstance().processEvent(new Runnable() {
                    public void run() {
                        // A timeout is reported with code 1.
                        nativeRequestCallback(completeCallback, null, GPUtils.makeJSONError(1, "Timeout"));
                    }
                });
            }
        });
        // Sent last so that the headers and listener are in place before any response can arrive.
        xhr.send(content, false);
    }

	/**
	 * Both "prefilledText" and "url" must be present, since toString is called on each; an empty
	 * url skips the content link. The callback is answered in handleContent when the share screen
	 * returns.
	 */
	public void shareMessage(HashMap<String, Object> options, long shareCompletionCallback) {
		this.intentCallbackPtr = shareCompletionCallback;

		String message = options.get("prefilledText").toString();
		PlusShare.Builder builder = new PlusShare.Builder(activity)
		.setType("text/plain")
		.setText(message);
		
		String url = options.get("url").toString();
		if (url.length() > 0)
        	builder.setContentUrl(Uri.parse(url));

		activity.startActivityForResult(builder.getIntent(), GP_DIALOG_REQUEST_CODE);
	}

	/**
	 * Opens the Play achievements screen; the callback is answered in handleContent whatever the
	 * result.
	 */
	public void showAchievements(long presentCompletionCallback) {
		this.intentCallbackPtr = presentCompletionCallback;
		activity.startActivityForResult(Games.Achievements.getAchievementsIntent(client), GP_DIALOG_REQUEST_CODE);
	}
	
	/**
	 * A null or empty id opens the list of all leaderboards instead of a single one.
	 */
	public void showLeaderboard(String leaderboardId, int timeScope, long presentCompletionCallback) {
		this.intentCallbackPtr = presentCompletionCallback;
		if (leaderboardId == null || leaderboardId.length() == 0)
			activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(client), GP_DIALOG_REQUEST_CODE);
		else
			activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(client, leaderboardId), GP_DIALOG_REQUEST_CODE);
	}

	/**
	 * With a callback, the unlock waits for the server and treats status 0 as success and any
	 * other code as a JSON error. With zero, the unlock is sent and nothing is reported.
	 */
	public void unlockAchievement(String id, boolean showBanner, final long callbackPtr) {
		if(callbackPtr != 0) {
			PendingResult<Achievements.UpdateAchievementResult> pr = Games.Achievements.unlockImmediate(client, id);
			pr.setResultCallback(new ResultCallback() {
				@Override
				public void onResult(Result result) {
                    final int code = result.getStatus().getStatusCode();
                    final String error = code == 0? null: GPUtils.makeJSONError(code,"Error with status: " + code);
					NativeApplication.getInstance().processEvent(new Runnable() {public void run() {
						nativeCompletionCallback(callbackPtr,error);
					}});
				}
			});
		}
		else{
            Games.Achievements.unlock(client, id);
		}
	}
}
