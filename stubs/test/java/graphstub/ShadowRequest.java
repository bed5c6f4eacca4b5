// Host-side fix for the Facebook SDK under the JVM: Request.createConnection sets chunked
// streaming, which the JVM's HttpURLConnection (unlike Android's) refuses on a GET. This opens the
// same connection without it.
package graphstub;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Request.class)
public class ShadowRequest
{
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		// Sends a fixed User-Agent, whereas the real SDK method appends its own version number to
		// this name.
		connection.setRequestProperty("User-Agent", "FBAndroidSDK");
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
