// Stand-in for Google+ sharing: the builder makes a send intent that carries the share's values.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare
{
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	public static class Builder
	{
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		/**
		 * The activity is ignored; the real builder aims the intent at the Google+ app.
		 */
		public Builder(Activity activity)
		{
		}

		public Builder setType(String type)
		{
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text)
		{
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri)
		{
			intent.putExtra(EXTRA_CONTENT_URL, uri);
			return this;
		}

		public Intent getIntent()
		{
			return intent;
		}
	}
}
