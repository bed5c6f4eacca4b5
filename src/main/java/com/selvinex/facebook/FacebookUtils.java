package com.selvinex.facebook;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ideateca.core.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/*
 * This class provides utils functions and data transformations.
 */
public class FacebookUtils 
{
	/**
	 * Converts the given Bundle into a JSON String.
	 * @param bundle the bundle to convert to a JSON String 
	 * @return the created JSON String
	 */
	public static String fromBundleToJSON(Bundle bundle)
	{
		// Keys are written quoted and every value as its quoted toString. verifyJSONString then
		// reparses the text, so for example post_id=123 comes out as {"post_id":"123"}.
		String jsonString = "{";
		int i=0;
		int size = bundle.size();
		for (String key : bundle.keySet()) 
		{
    		Object value = bundle.get(key);
    		// The separator is left out after the last entry; i counts entries to detect it.
    		jsonString+= JSONObject.quote(key) + " : "+ JSONObject.quote(value.toString()) + ((i < size-1)?", ":"");
    		i++;
        }
		jsonString+= "}";
		
		return verifyJSONString(jsonString);
	}
	
	/**
	 * Converts a Bundle in a HashMap.
	 * @param bundle the bundle to convert
	 * @return the created HashMap
	 */
	public static HashMap<String, Object> bundleToHashmap(Bundle bundle)
	{
		// Shallow copy: values are stored as the same objects held in the bundle.
		HashMap<String, Object> hashmap = new HashMap<String, Object>();
		for (String key : bundle.keySet()) 
		{
    		Object value = bundle.get(key);
    		hashmap.put(key, value);
        }
		return hashmap;
	}
	    
    /**
	 * Converts the given Exception into a JSON String.
	 * @param exception the Exception to convert to a JSON String
	 * @param isJSONObject true if the String return should be wrapped into a JSONObject
	 * @return an JSON String describing the Exception, or null if it is not valid JSON
	 */
    public static String fromExceptionToJSON(Exception exception, boolean isJSONObject)
    {
    	// A null exception gives null, and callers then pass a null error string on.
    	if (exception == null) return null;
    	// Always uses code -1. With isJSONObject the result is wrapped, e.g.
    	// {"error":{"code":-1,"message":"..."}}.
    	String jsonString = "{\"code\": -1, \"message\":"+JSONObject.quote(String.valueOf(exception.getLocalizedMessage()))+"}";
    	if (isJSONObject) jsonString = "{\"error\":"+jsonString+"}";
    	
    	return FacebookUtils.verifyJSONString(jsonString);
    }	
    
	/**
	 * Converts the given SessionState into an int value.
	 * @param state the SessionState to convert
	 * @return the int value
	 */
    public static int fromFBSessionStateToInt(SessionState state)
    {
    	return state.isOpened()?0:state.equals(SessionState.CREATED_TOKEN_LOADED)	// 0 when opened
    	        		?1:2;	// 1 when a cached token is loaded, 2 otherwise
    }
    
    /**
     * Converts the given Session instance to an HashMap with the following structure:
     * .- state : the status of the session
     * .- accessToken: the current access token, or an empty string
     * .- expirationDate: the expiration time of the access token in milliseconds, or 0
     * .- user: the JSON String describing the current user of the session (if available)
     * .- permissions: the permissions granted to the session
     * 
     * @param session the instance to convert
     * @param state the state of the session
     * @param user the JSON String describing the current user
     * @return the created HashMap
     */
    public static HashMap<String, Object> fromFBSessionToDictionary(Session session, SessionState state, String user)
    {
    	HashMap<String, Object> resultHash = new HashMap<String, Object>();
        
        // The state comes from the parameter, not from session.getState(), so a caller can report
        // a state such as CLOSED that the session has not reached.
        resultHash.put("state", FacebookUtils.fromFBSessionStateToInt(state));
        
        String token = session.getAccessToken();
        resultHash.put("accessToken", (token == null)?"":token);        
        Date expDate = session.getExpirationDate();
        resultHash.put("expirationDate", (expDate != null)?expDate.getTime():0L);
    
        if (user != null) resultHash.put("user", user);
        
        List<String> permissions = session.getPermissions();
        // Permissions are passed as an Object array, and as an empty String array when the session
        // has none.
        resultHash.put("permissions", (permissions != null)?permissions.toArray():new String[0]);
        
        return resultHash;
    }
    
	/**
	 * Converts the given FacebookRequestError into a JSON String.
	 * @param error the FacebookRequestError to convert to a JSON String
	 * @param isJSONObject true if the String return should be wrapped into a JSONObject
	 * @return an JSON describing the FacebookRequestError
	 */
    public static String fromFacebookRequestErrorToJSON(FacebookRequestError error, boolean isJSONObject)
    {    	
    	if (error == null) return null;
        String jsonString = "{"+
	    		"\"code\":" + error.getErrorCode() + ","+
	    		"\"subcode\":" + error.getSubErrorCode() + ","+
	    		"\"message\": " + JSONObject.quote(String.valueOf(error.getErrorMessage())) +
	    	 "}";
        if (isJSONObject) jsonString = "{\"error\":"+jsonString+"}";
        
    	return jsonString;
    }
    
	/**
	 * Converts the given HashMap into an Bundle.
	 * @param params the HashMap to convert to an Bundle
	 * @return the created Bundle
	 */
    public static Bundle fromHashmapToBundle(HashMap<String,Object> params)
    {    	
    	// A null map gives a null bundle, which the request and dialog builders receive unchanged.
    	if (params == null) return null;
        Bundle parameters = new Bundle(); 
        for (String key : params.keySet()) 
		{
    		Object value = params.get(key);
    	    // Only exact classes match, so subclasses of these types go to the final branch.
    	    Class<?> clazz = value.getClass();
        	if (clazz.isArray()) 
		    {
		        // Array values become one comma-joined string, e.g. {"a","b"} gives "a,b".
		        Object[] array = (Object[])value;
		        StringBuilder concatenated = new StringBuilder();
		        for (int i = 0; i < array.length; i++) 
		        {
		            concatenated.append(array[i].toString());
		            if (i < (array.length - 1)) {
		                concatenated.append(",");
		            }
		        }
		        parameters.putString(key, concatenated.toString());
        	}
	        else if (clazz == String.class)
	        { 
	        	parameters.putString(key, (String)value);
	        }
	        else if (clazz == Double.class)
	        {
	        	parameters.putDouble(key, (Double) value);        	
	        }
	        else if (clazz == Float.class)
	        {
	        	parameters.putFloat(key, (Float) value);        	
	        }
	        else if (clazz == Integer.class)
	        {
	        	parameters.putInt(key, (Integer) value);
	        }
	        else if (clazz == Byte.class)
	        {
	        	parameters.putByte(key, (Byte)value);
	        }
	        else if (clazz == Boolean.class)
	        {
	        	parameters.putBoolean(key, (Boolean)value);
	        }
	        else if (clazz == Long.class)
	        {
	        	parameters.putLong(key, (Long)value);
	        }	        
	        else if (clazz == Short.class)
	        {
	        	parameters.putShort(key, (Short)value);
	        }
	        else if (clazz == Serializable.class)
	        {
	        	parameters.putSerializable(key, (Serializable)value);
	        }
	        else
	        {
	        	// An unsupported type is logged and left out of the bundle; the remaining keys are
	        	// still copied.
	        	Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Could not parse facebook parameter of type" + value.getClass().getName());
	        }
		}
        return parameters;
    }
	
    /**
     * Creates a new JSON String using the given error code and its message.
     * 
     * @param code the error code
     * @param message the message describing the error code
     * @param isJSONObject true if the String return should be wrapped into a JSONObject
     * @return a JSON String or null if it is not valid JSON
     */
    public static String makeJSONError(final int code, final String message, boolean isJSONObject)
    {
    	// For example (0, "Service not initialized", true) gives
    	// {"error":{"code":0,"message":"Service not initialized"}}.
    	String jsonString = "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}";
    	if (isJSONObject) jsonString = "{\"error\":"+jsonString+"}";
    	
    	return verifyJSONString(jsonString);
    }
    

    /**
	 * Parses the given string as a JSON object and serializes it again to ensure
	 * valid data when using it within the web view.
	 * @param jsonString the data to verify
	 * @return the secured string, or null if it could not be parsed
	 */
    
    public static String verifyJSONString(String jsonString)
    {
    	// Any parse failure prints the stack trace and returns null instead of throwing, so
    	// callers can receive a null JSON string.
    	try
    	{
    		JSONObject object = new JSONObject(jsonString);
    		return object.toString();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
		return null;
    }

    
}
