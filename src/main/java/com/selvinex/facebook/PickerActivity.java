/*
 * Runs the Facebook SDK friend picker as its own screen and hands the outcome back to whoever
 * started it for a result. onCreate creates or reuses the picker fragment and wires its error and
 * done listeners, and onStart loads the friend list. Both listeners end through finishWith, so
 * every path sets a result before the activity closes.
 */
package com.selvinex.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the SDK's friend picker for the active session. The result extra "friend_picker_result"
 * holds the picked friends as {"data":[...]} with RESULT_OK, or the error JSON with
 * RESULT_CANCELED; going back cancels with no extra.
 */
public class PickerActivity extends FragmentActivity
{
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
	public static final String RESULT_EXTRA = "friend_picker_result";

	private FriendPickerFragment friendPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Looking the fragment up first reuses the one the fragment manager restored after
		// recreation, so a second picker is never stacked over it.
		friendPicker = (FriendPickerFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (friendPicker == null)
		{
			friendPicker = new FriendPickerFragment(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, friendPicker).commit();
		}
		// The listeners are set outside the if, so a restored fragment also reports to this
		// activity instance.
		friendPicker.setOnErrorListener(new PickerFragment.OnErrorListener() {
			@Override
			public void onError(PickerFragment<?> fragment, FacebookException error) {
				finishWith(RESULT_CANCELED, FacebookUtils.fromExceptionToJSON(error, true));
			}
		});
		friendPicker.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> fragment) {
				JSONArray friends = new JSONArray();
				// Friends are written in the order getSelection returns them, as the SDK's raw
				// user JSON.
				for (GraphUser user : friendPicker.getSelection()) friends.put(user.getInnerJSONObject());
				JSONObject result = new JSONObject();
				try
				{
					result.put("data", friends);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// If the put fails, the caller still gets RESULT_OK, but with {} and no data key.
				finishWith(RESULT_OK, result.toString());
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The false flag is passed on every start.
		friendPicker.loadData(false);
	}

	private void finishWith(int resultCode, String json)
	{
		// The result must be set before finish() for the caller to receive it.
		setResult(resultCode, new Intent().putExtra(RESULT_EXTRA, json));
		finish();
	}
}
