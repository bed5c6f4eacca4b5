/*
 * Helpers that turn Google Play Games sign-in data and status codes into the maps, JSON and text
 * that callers pass on. Each method is static and keeps no state, so they can be called in any
 * order. The two code-to-name switches feed the message field of makeJSONError.
 * createSessionHashmap builds the map that sessions are reported as.
 */
package com.selvinex.googleplaygames;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class provides utils functions and data transformations for the Google Play Games service.
 */
public class GPUtils
{
    /**
     * Creates the session HashMap with the following structure:
     * .- accessToken: the OAuth access token
     * .- scopes: the scopes the token was granted for
     * .- playerId: the id of the signed-in player, or an empty string
     * .- expirationDate: the expiration time of the token in milliseconds, or 0 when unknown
     */
    public static HashMap<String, Object> createSessionHashmap(String accessToken, String[] scopes, String playerId, int expirationDate)
    {
        HashMap<String, Object> session = new HashMap<String, Object>();
        session.put("accessToken", accessToken);
        session.put("scopes", scopes);
        session.put("playerId", playerId);
        // The cast widens the int, so the map holds a Long, and readers must cast the value to
        // Long rather than Integer.
        session.put("expirationDate", (long)expirationDate);
        return session;
    }

    /**
     * Creates a JSON String using the given error code and its message, for example
     * {"code":4,"message":"SIGN_IN_REQUIRED"}.
     */
    public static String makeJSONError(int code, String message)
    {
        try
        {
            return new JSONObject().put("code", code).put("message", message).toString();
        }
        catch (JSONException e)
        {
            // A failed put gives null here rather than an exception, so callers must allow a null
            // error string.
            return null;
        }
    }

    /**
     * Joins the scopes with spaces, as GoogleAuthUtil takes them after "oauth2:".
     */
    public static String scopeArrayToString(String[] scopes)
    {
        // For example, {"games", "drive"} gives "games drive". An empty array gives an empty
        // string.
        return TextUtils.join(" ", scopes);
    }

    /**
     * This is a linear, case-sensitive scan. Each element is the receiver of equals, so elements
     * must be non-null. A null value matches nothing and returns false.
     */
    public static boolean contains(String[] array, String value)
    {
        for (String item : array)
        {
            if (item.equals(value)) return true;
        }
        return false;
    }

    /**
     * Returns the name of a ConnectionResult error code.
     */
    public static String errorCodeToString(int errorCode)
    {
        // Every ConnectionResult code listed maps to its constant's name. Any other code falls to
        // the default, for example 99 gives "Unknown error code 99", so the result is never null.
        switch (errorCode)
        {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case ConnectionResult.INVALID_ACCOUNT: return "INVALID_ACCOUNT";
            case ConnectionResult.RESOLUTION_REQUIRED: return "RESOLUTION_REQUIRED";
            case ConnectionResult.NETWORK_ERROR: return "NETWORK_ERROR";
            case ConnectionResult.INTERNAL_ERROR: return "INTERNAL_ERROR";
            case ConnectionResult.SERVICE_INVALID: return "SERVICE_INVALID";
            case ConnectionResult.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case ConnectionResult.LICENSE_CHECK_FAILED: return "LICENSE_CHECK_FAILED";
            case ConnectionResult.CANCELED: return "CANCELED";
            case ConnectionResult.TIMEOUT: return "TIMEOUT";
            case ConnectionResult.INTERRUPTED: return "INTERRUPTED";
            default: return "Unknown error code " + errorCode;
        }
    }

    /**
     * Returns the name of a Google Play Games activity result code.
     */
    public static String activityResponseCodeToString(int responseCode)
    {
        // The plain Activity codes RESULT_OK (-1) and RESULT_CANCELED (0) are not among these
        // cases. They fall to the default, for example "Unknown activity result code 0".
        switch (responseCode)
        {
            case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED: return "RESULT_RECONNECT_REQUIRED";
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED: return "RESULT_SIGN_IN_FAILED";
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED: return "RESULT_LICENSE_FAILED";
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED: return "RESULT_APP_MISCONFIGURED";
            case GamesActivityResultCodes.RESULT_LEFT_ROOM: return "RESULT_LEFT_ROOM";
            case GamesActivityResultCodes.RESULT_NETWORK_FAILURE: return "RESULT_NETWORK_FAILURE";
            case GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED: return "RESULT_SEND_REQUEST_FAILED";
            case GamesActivityResultCodes.RESULT_INVALID_ROOM: return "RESULT_INVALID_ROOM";
            default: return "Unknown activity result code " + responseCode;
        }
    }
}
