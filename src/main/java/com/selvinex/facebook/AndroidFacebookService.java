/*
 * Bridges a native host to the Facebook Android SDK, covering session login, logout and
 * permissions, Graph requests, web dialogs, the friend picker, photo upload and a like dialog.
 * Public calls first check that the service is initialized, run SDK work on the UI thread through
 * the activity, and post Runnables to NativeApplication.processEvent that hand results to native
 * methods keyed by a callback pointer. The services share applicationID, which marks
 * initialization and is cleared by end, the activity, and userJSON, the user data cached from the
 * last opened session. init(long) supplies the activity and native object pointer that
 * init(HashMap) and the later calls use.
 */
package com.selvinex.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.ideateca.core.framework.NativeApplication;

import java.util.HashMap;
import java.util.List;

public class AndroidFacebookService {
		 
	public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
	/**
	 * Passed to startActivityForResult in showFriendPicker and matched in handleContent, so picker
	 * results are answered here rather than forwarded to the session.
	 */
	private static final int FRIENDS_PICKER_REQUEST_CODE = 1;
	public static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
	
	/**
	 * Set by init(long) and cleared by end; it is the context for building sessions and the target
	 * of runOnUiThread.
	 */
	private Activity activity;
	
	/**
	 * A null value means not initialized: isInitialized tests only this field, and end resets it.
	 */
	String applicationID = null;
    /**
     * Nonzero while a friend picker result is pending; handleContent answers it and then resets it
     * to 0.
     */
    private long friendPickerCallbackPtr = 0;
    /**
     * Native object pointer that every nativeSessionStateChange notification is sent to.
     */
    private long nativeThisPtr = 0;
    /**
     * User graph JSON from the last successful open; it is cleared when a non-opened state arrives
     * without an exception, and it is included in the session dictionaries.
     */
    private String userJSON;
    /**
     * The single open-state listener this service attaches; init and login remove the previous one
     * before replacing it, so repeated calls don't stack listeners.
     */
    private com.facebook.Session.StatusCallback statusCallback = null;
    
    
    /**
     * If the service is not initialized, it answers callbackPtr with a wrapped error such as
     * {"error":{"code":0,...}} on the native event queue and returns false so the caller skips its
     * work.
     */
    private boolean checkInitialized(final long callbackPtr)
    {
    	if (!isInitialized()) 
        {
        	NativeApplication.getInstance().processEvent(new Runnable() {
        		@Override
        		public void run() {
        			nativeResponseCallback(
    					callbackPtr, FacebookUtils.makeJSONError(0, "Service not initialized", true));
        		}
    		});
        	return false;
        }
    	return true;
    }

    /**
     * This is the session-call variant: the failure goes through nativeSessionCallback with a null
     * dictionary and an unwrapped error object.
     */
    private boolean checkInitializedForNativeSessionCallback(final long callbackPtr) 
    {
        if (!isInitialized()) 
        {
        	NativeApplication.getInstance().processEvent(new Runnable() {
        		@Override
        		public void run() {
        			nativeSessionCallback(callbackPtr, null, FacebookUtils.makeJSONError(0, "Service not initialized", false));
        		}
    		});
        	return false;
        }
    	return true;
    }
    
    /*
     * Returns the current session of the service and creates one if it's needed.
     */
    synchronized private com.facebook.Session getSession()
    {
    	com.facebook.Session session = com.facebook.Session.getActiveSession();
    	// A closed session, for example after logout, is replaced by a new one for the same
    	// applicationID. The token cache in SharedPreferences lets a stored token be loaded again.
    	if (session == null || session.isClosed())
    	{
    		session = new com.facebook.Session.Builder(activity).setApplicationId(applicationID).setTokenCachingStrategy(
					  new com.facebook.SharedPreferencesTokenCachingStrategy(activity)).build();
			// Registering the session makes later getActiveSession calls, including the one in
			// init(HashMap), return it.
			com.facebook.Session.setActiveSession(session);
    	}
    	return session;
    }
    
    private boolean isInitialized()
    {
    	return this.applicationID != null;
    }

    private native void nativeResponseCallback(long callbackPtr, String responseJSON);
    private native void nativeSessionCallback(long callbackPtr, HashMap<?,?> sessionDic, String errorJSON);
    private native void nativeSessionStateChange(long thisPtr, HashMap<?,?> sessionDic, String errorJSON);
    private native void nativeLikeDialogCallback(long thisPtr, boolean like);
    
    /**
     * Turns an SDK state change into native notifications. nativeSessionStateChange always fires,
     * and the per-call session callback fires as well when callback is nonzero.
     */
    private void processSessionStateChange(final com.facebook.Session session, final com.facebook.SessionState state, Exception exception, final long callback)
    {
    	if (exception != null)
    	{
    		// On an exception the error is unwrapped and the dictionary carries no user data.
    		final String errorJSON = FacebookUtils.fromExceptionToJSON(exception, false);
    		final HashMap<?, ?> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, state, null);
    		NativeApplication.getInstance().processEvent(new Runnable() {
        		@Override
        		public void run() {  
        			nativeSessionStateChange(nativeThisPtr, sessionDic, errorJSON);
        			if (callback != 0) nativeSessionCallback(callback, sessionDic, errorJSON);
        		}
    		});
    	}
    	else
    	{
    		// An opened state is only reported after the /me request completes, so userJSON is
    		// already set when native code sees the open state.
    		if (state.isOpened())
    		{
    			//If the session is opened we must access the user graph data before notifying
    			com.facebook.Request.executeMeRequestAsync(session, new com.facebook.Request.GraphUserCallback() {					
					@Override
					public void onCompleted(com.facebook.model.GraphUser user, com.facebook.Response response) {
						com.facebook.FacebookRequestError error = response.getError();
						final String errorJSON = (error != null) ? FacebookUtils.fromFacebookRequestErrorToJSON(error, false) : null;
						userJSON = (user != null) ? user.getInnerJSONObject().toString() : null;
						final HashMap<?, ?> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, state, userJSON);
						NativeApplication.getInstance().processEvent(new Runnable() {
			        		@Override
			        		public void run() {  
			        			nativeSessionStateChange(nativeThisPtr, sessionDic, errorJSON);
			        			if (callback != 0) nativeSessionCallback(callback, sessionDic, errorJSON);
			        		}
			    		});
					}
				});
    		}
    		else
    		{
    			final HashMap<?, ?> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, state, null);
    			// In a non-opened state without an exception, the per-call callback receives null
    			// for both the dictionary and the error, while the state-change listener still
    			// gets the dictionary.
    			userJSON = null;
    			NativeApplication.getInstance().processEvent(new Runnable() {
	        		@Override
	        		public void run() {  
	        			nativeSessionStateChange(nativeThisPtr, sessionDic, null);
	        			if (callback != 0) nativeSessionCallback(callback, null, null);
	        		}
	    		});
    		}
    	}
    }
    
	/**
	 * Sends a Graph request. Any httpMethod other than "get" (case-insensitive) is sent as POST,
	 * so "DELETE" goes out as POST.
	 */
	public void api(final String openGraph,final String httpMethod,final HashMap<String, Object> params, final long callbackDataPtr)
    {
		if (checkInitialized(callbackDataPtr))
	    {
	    	activity.runOnUiThread(new Runnable() 
	    	{
				@Override
				public void run() {
					// If params is null, fromHashmapToBundle returns null and the request carries
					// no parameters.
					Bundle parameters = FacebookUtils.fromHashmapToBundle(params);
			        com.facebook.HttpMethod method = httpMethod.equalsIgnoreCase("get")?com.facebook.HttpMethod.GET:com.facebook.HttpMethod.POST;
					com.facebook.Request request = new com.facebook.Request(getSession(), openGraph, parameters, method, new com.facebook.Request.Callback() {
			            @Override
			            public void onCompleted(com.facebook.Response response) {
			        		// The response is an error wrapped under "error" if there is one,
			        		// otherwise the graph object's JSON, otherwise "{}".
			        		String json = "{}";
			            	if (response.getError() != null)
				        	{
			            		json = FacebookUtils.fromFacebookRequestErrorToJSON(response.getError(),true);
				        	}
				        	else if (response.getGraphObject() != null)
				        	{
				        		json = response.getGraphObject().getInnerJSONObject().toString();
				        	}	            		
			            	final String responseJSON = json;
			            	NativeApplication.getInstance().processEvent(new Runnable() {
						      public void run() {
						    	  nativeResponseCallback(callbackDataPtr, responseJSON);
						    }});
			            }
			        });
					request.executeAsync();
				}
	    	});
	    }	
    }
    
    /**
     * After this call, every initialization check fails with "Service not initialized".
     * nativeThisPtr and userJSON are left as they are.
     */
    public void end() {
    	this.activity = null;
    	this.applicationID = null;
    }
    
    /**
     * Returns null when not initialized. Otherwise it describes the current session, creating one
     * if needed, and includes the cached userJSON.
     */
    public HashMap getFacebookSession() 
    {
    	HashMap<?,?> sessionDic = null;
    	if (isInitialized()) 
    	{
    		com.facebook.Session session = getSession();
	    	sessionDic = FacebookUtils.fromFBSessionToDictionary(session, session.getState(), userJSON);
    	}
    	return sessionDic;
    }
     
    public boolean handleContent(int requestCode, int resultCode, Intent data)
    {
    	// Returning false lets the host route the result elsewhere. Request codes other than the
    	// picker's are passed to the session's onActivityResult, whose result is returned.
    	if (!isInitialized()) return false;
    	else if (requestCode == FRIENDS_PICKER_REQUEST_CODE)
    	{
    		String jsonResult = null;
    		if (resultCode == Activity.RESULT_OK)
    		{
    			// An OK result without the "friend_picker_result" extra becomes an empty
    			// selection, {"data":[]}.
    			if (data != null) jsonResult = data.getExtras().getString("friend_picker_result");
		    	if (jsonResult == null) jsonResult = FacebookUtils.verifyJSONString("{\"data\":[]}");
    		}
    		else if (resultCode == Activity.RESULT_CANCELED)
    		{
    			if (data != null) jsonResult = data.getExtras().getString("friend_picker_result");
		    	if (jsonResult == null) {
		    		// The unquoted keys are accepted by org.json's lenient parser, and
		    		// verifyJSONString rewrites them as standard JSON. Result codes other than OK
		    		// or CANCELED leave jsonResult null.
		    		jsonResult = FacebookUtils.verifyJSONString(
		    				"{ error : { code : -1, message: \"Operation canceled by the user\"} }");
		    	}
    		}
    		// The pointer is cleared inside the Runnable, after the answer is sent, so one picker
    		// launch gets exactly one answer.
    		if (this.friendPickerCallbackPtr > 0)
    		{
    			final String resJSON = jsonResult;
    			NativeApplication.getInstance().processEvent(new Runnable() {
			      public void run() {
			    	  nativeResponseCallback(friendPickerCallbackPtr, resJSON);
			    	  friendPickerCallbackPtr = 0;
			      }
    			});
    		}
    		return true;
    	}    	
    	else return getSession().onActivityResult(this.activity, requestCode, resultCode, data);
    }
    
    /**
     * Must run before the other calls, because it provides the activity that init(HashMap) and the
     * UI-thread work depend on.
     */
    public void init(long thisNativePtr)
    {
    	this.nativeThisPtr = thisNativePtr;
		this.activity = NativeApplication.getInstance().getActivity();
    }
    
    public void init(HashMap<String, Object> params) {
    	
        if (params == null || !(params instanceof HashMap))
            throw new IllegalArgumentException("The given data is not a hashmap.");
        
        // A non-null appId marks the service initialized from this point on.
        applicationID = (String)params.get("appId");
        if (applicationID == null) throw new IllegalArgumentException("No applicationID was provided in the request initialization.");
        
        com.facebook.Session session = com.facebook.Session.getActiveSession();
        // A new session is built when none is active or when the active one belongs to a different
        // app id.
        if (session == null || !applicationID.equals(session.getApplicationId()))
		{
			session = new com.facebook.Session.Builder(activity).setApplicationId(applicationID).setTokenCachingStrategy(
										  new com.facebook.SharedPreferencesTokenCachingStrategy(activity)).build();
			com.facebook.Session.setActiveSession(session);
		}
		// With a cached token, the session is opened for read with SSO fallback. Its states other
		// than OPENING are reported with callback 0, so only nativeSessionStateChange fires. An
		// already-open session is reported at once; in any other state nothing is sent.
		if (session.getState().equals(com.facebook.SessionState.CREATED_TOKEN_LOADED)) 
		{
			if (statusCallback != null) session.removeCallback(statusCallback);
			com.facebook.Session.OpenRequest openRequest = new com.facebook.Session.OpenRequest(this.activity);
			openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			
	        statusCallback = new com.facebook.Session.StatusCallback() 
	        {
				@Override
				public void call(com.facebook.Session session, SessionState state, Exception exception) {
					if (!state.equals(SessionState.OPENING))
					{
						processSessionStateChange(session, state, exception, 0);				
					}
				}
	        };
			openRequest.setCallback(statusCallback);
			session.openForRead(openRequest);
		}
		else if (session.isOpened())
		{
			processSessionStateChange(session, session.getState(), null, 0);	
		}
    }
    public void likeDialog(final String urlWithLikeButton, final long callbackPtr) {
    	
    	// Uses the activity the application holds at call time rather than the field; the like
    	// result goes to nativeLikeDialogCallback with callbackPtr.
    	Activity activity = NativeApplication.getInstance().getActivity();
    	activity.runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				FacebookLikeView fbLikeView = new FacebookLikeView(activity);
				fbLikeView.show(urlWithLikeButton, applicationID ,new FacebookLikeView.Listener() {
					@Override
					public void facebookLikeResult(final boolean likeResult) {
						NativeApplication.getInstance().processEvent(new Runnable() {
				      public void run() {
				    	  nativeLikeDialogCallback(callbackPtr, likeResult);
				      }});
					}});
			}
    	});
    }
    
	public void login(final HashMap<String, Object> params, final long callbackPtr) 
	{
		if (checkInitializedForNativeSessionCallback(callbackPtr))
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					final com.facebook.Session session = getSession();
					
					// An already-open session is answered at once with the cached userJSON, and no
					// new open request is made.
					if (session.isOpened())
					{
						NativeApplication.getInstance().processEvent(new Runnable() {
				      	public void run() {  
				      		HashMap<String,Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, session.getState(), userJSON);	      	    	  
				      		nativeSessionCallback(callbackPtr, sessionDic, null);
				      	}});
					}
					else
					{
						if (statusCallback != null) session.removeCallback(statusCallback);
						com.facebook.Session.OpenRequest openRequest = new com.facebook.Session.OpenRequest(activity);
						// "scope" is split on commas without trimming: "email,user_likes" gives
						// ["email","user_likes"], while "email, user_likes" keeps the leading
						// space.
						String permissions =  (String)params.get("scope");
						if (permissions != null) openRequest.setPermissions(java.util.Arrays.asList(permissions.split(",")));
						
						openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						
						// This mutable holder lets the listener clear the pointer after the first
						// state other than OPENING. Later changes, such as a close, then reach
						// only nativeSessionStateChange.
						final class CallbackHolder { long callbackPtr; };
						final CallbackHolder holder = new CallbackHolder();
						holder.callbackPtr = callbackPtr;
						
				        statusCallback = new com.facebook.Session.StatusCallback() 
				        {
							@Override
							public void call(com.facebook.Session session, SessionState state, Exception exception) {
								if (!state.equals(SessionState.OPENING))
								{
									processSessionStateChange(session, state, exception, holder.callbackPtr);
									holder.callbackPtr = 0;
								}
							}
				        };
						openRequest.setCallback(statusCallback);
						session.openForRead(openRequest);
					}
					
				}
			});
		}
	}	
    
    /**
     * The cached token is closed and cleared only for an open session. callbackPtr is answered in
     * every case with a dictionary forced to the CLOSED state and no user data.
     */
    public void logout(final long callbackPtr) 
    { 
    	if (checkInitializedForNativeSessionCallback(callbackPtr))
	    {
    		activity.runOnUiThread(new Runnable() 
			{
    			@Override
    			public void run() {	
    				
			    	final com.facebook.Session session = getSession();
			    	
			    	if (session != null && session.isOpened()) session.closeAndClearTokenInformation();   
					
			    	NativeApplication.getInstance().processEvent(new Runnable() {
		      			public void run() {  
		      				HashMap<String,Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, com.facebook.SessionState.CLOSED, null);
		      				nativeSessionCallback(callbackPtr, sessionDic, null);
		      			}});
    			}
			});
	    }	
    }



    
	public void requestAdditionalPermissions(final String permissionsType, final String permissions, final long callbackPtr)
	{		
    	if (checkInitializedForNativeSessionCallback(callbackPtr))
	    {
    		activity.runOnUiThread(new Runnable() 
			{
    			@Override
    			public void run() 
    			{					
			    	final com.facebook.Session currentSession= getSession();
				    // A "publish" type (case-insensitive) requests publish permissions; any other
				    // value requests read permissions. The split works as in login, with no
				    // trimming.
				    List<String> perms = java.util.Arrays.asList(permissions.split(","));
				    final com.facebook.Session.NewPermissionsRequest request = new com.facebook.Session.NewPermissionsRequest(activity, perms);
				    request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				    // The first call of this status callback answers callbackPtr; the callback then
				    // leaves the session, so later state changes don't answer it again.
				    request.setCallback( new com.facebook.Session.StatusCallback() 
				    {
						@Override
						public void call(com.facebook.Session session, SessionState state, Exception exception) {
							session.removeCallback(this);
							// The error is reported unwrapped, and the dictionary reflects the
							// state the SDK passed in.
							final String errorJSON = (exception != null)?FacebookUtils.fromExceptionToJSON(exception, false):null;
							NativeApplication.getInstance().processEvent(new Runnable() {
					      public void run() {  
					    	  HashMap<String,Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, state, userJSON);
					    	  nativeSessionCallback(callbackPtr, sessionDic, errorJSON);
					    }});
						}    	
					});
				    if (permissionsType.equalsIgnoreCase("publish"))
				    {
				    	currentSession.requestNewPublishPermissions(request);
				    }
				    else
				    {
				    	currentSession.requestNewReadPermissions(request);
				    }
    			}
			});
	    }
    }
 
    /**
     * Runs on the calling thread, not through runOnUiThread. Calling it again before a result
     * arrives overwrites the stored pointer, so only the latest caller is answered.
     */
    public void showFriendPicker(final long friendPickerCallbackPtr)
    {
    	if (checkInitialized(friendPickerCallbackPtr))
	    {
    		com.facebook.Session session = getSession();
	    	this.friendPickerCallbackPtr = friendPickerCallbackPtr;
	    	
	    	// Re-registers this session as the SDK's active session before the picker activity
	    	// starts.
	    	com.facebook.Session.setActiveSession(session);

	    	Intent intent = new Intent();
	        intent.setData(PickerActivity.FRIEND_PICKER);
	        intent.setClass(activity, PickerActivity.class);
	        this.activity.startActivityForResult(intent, FRIENDS_PICKER_REQUEST_CODE);
	    }
	}

    public void showShareDialog(HashMap<String,Object> params, final long callbackPtr)
    {
    	// The share dialog is the "feed" web dialog.
    	ui("feed", params, callbackPtr);
    }
    
    public void ui(final String methodName, final HashMap<String,Object> params, final long callbackPtr) 
    {
    	if (checkInitialized(callbackPtr))
	    {
    		activity.runOnUiThread(new Runnable() 
			{
    			@Override
    			public void run() 
    			{				
			    	final com.facebook.Session session = getSession();
			    	Bundle parameters = FacebookUtils.fromHashmapToBundle(params);
			    		
					com.facebook.widget.WebDialog dialog;
					// An open session backs the dialog with its token; otherwise the dialog is
					// built from the app id alone.
					if (session.isOpened())
					{
						dialog = (new com.facebook.widget.WebDialog.Builder(activity, session, methodName, parameters)).build();
					}
					else
					{
						dialog = (new com.facebook.widget.WebDialog.Builder(activity, applicationID, methodName, parameters)).build();
					}
					
					com.facebook.widget.WebDialog.OnCompleteListener listener = new com.facebook.widget.WebDialog.OnCompleteListener() {
						
						@Override
						public void onComplete(Bundle values, com.facebook.FacebookException error) {
							
							// The result is an error wrapped under "error" if there is one,
							// otherwise the returned values with each one stringified, otherwise
							// "{}".
							String json = "{}";
							if (error != null)
							{
				            	json = FacebookUtils.fromExceptionToJSON(error,true);
				            }							
				        	else if (values != null)
				        	{
				        		json = FacebookUtils.fromBundleToJSON(values);
				        	}
							
							final String responseJSON = json;
							NativeApplication.getInstance().processEvent(new Runnable() {
				      		public void run() {  
				      			nativeResponseCallback(callbackPtr, responseJSON);
				      		}});
						}
					};
					dialog.setOnCompleteListener(listener);
					dialog.show();
				}
			});
	    }
    }

    public void uploadPhoto(final String filename,final long callbackPtr)
    {
    	if (checkInitialized(callbackPtr))
	    {
    		activity.runOnUiThread(new Runnable() 
			{
    			@Override
    			public void run() 
    			{				
			    	final com.facebook.Session session = getSession();
			    	final Bitmap bitmap = BitmapFactory.decodeFile(filename.replace("file://", ""));
					
					if (bitmap == null)
					{
						NativeApplication.getInstance().processEvent(new Runnable() {
		              public void run() {
		            	  nativeResponseCallback(callbackPtr, 
		            			  FacebookUtils.makeJSONError(0,"Can't decode file: "+filename,true));
					}});
					}
					else
					{
						com.facebook.Request request = com.facebook.Request.newUploadPhotoRequest(session, bitmap, new com.facebook.Request.Callback() {
				            public void onCompleted(com.facebook.Response response) {
				            	
				            	if (response.getError() != null)
					        	{
				            		final String responseJSON = FacebookUtils.fromFacebookRequestErrorToJSON(response.getError(), true);
				            		NativeApplication.getInstance().processEvent(new Runnable() {
				      		            public void run() {
				      		            	nativeResponseCallback(callbackPtr, responseJSON);				                
				            		}});
					        	}
					        	else
					        	{
					        		// The upload response itself is not returned. The new photo id
					        		// is fetched with api, which checks initialization again and
					        		// answers callbackPtr with the photo's graph object.
					        		String id = response.getGraphObject().getProperty("id").toString();
					        		api(id, "GET", null, callbackPtr);
					        	}
				            	
				            }
				        });
						request.executeAsync();
					}
				}
			});
	    }
    }
}
