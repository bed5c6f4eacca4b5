// Stand-in for Facebook's Graph API server: HTTPS on loopback over an in-memory graph that the host
// seeds (users with their tokens, edges such as friends and permissions). It answers GET of an
// object or an edge, POST to an edge (form-encoded, gzip or multipart) with the new object's id,
// batch POSTs to the root, and a Graph error for an unknown token or path. Its certificate is the
// JVM's trust store (made by keytool at build time, see pom.xml).
package graphstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphServer
{
	/** The Graph host is "graph." + this name; the hosts file sends it to loopback. */
	public static final String DOMAIN = "fbstub.test";

	private final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
	private final Map<String, JSONArray> edges = new HashMap<String, JSONArray>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private int nextId = 1000;
	private HttpsServer server;

	/** Starts the server on a free loopback port; the SDK's domain is domain(). */
	public GraphServer start() throws Exception
	{
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public String domain()
	{
		return DOMAIN + ":" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized JSONObject user(String id, String name, String... userTokens) throws Exception
	{
		JSONObject user = new JSONObject().put("id", id).put("name", name);
		objects.put(id, user);
		for (String token : userTokens) tokens.put(token, id);
		return user;
	}

	public synchronized void friend(String userId, String friendId)
	{
		edge(userId, "friends").put(objects.get(friendId));
	}

	public synchronized void grant(String userId, String... permissions) throws Exception
	{
		for (String permission : permissions)
			edge(userId, "permissions").put(new JSONObject().put("permission", permission).put("status", "granted"));
	}

	public synchronized JSONObject object(String id)
	{
		return objects.get(id);
	}

	private JSONArray edge(String id, String name)
	{
		String key = id + "/" + name;
		if (!edges.containsKey(key)) edges.put(key, new JSONArray());
		return edges.get(key);
	}

	private void handle(HttpExchange exchange)
	{
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			if (type != null && type.startsWith("multipart/form-data")) parseMultipart(text, type.substring(type.indexOf("boundary=") + 9), params);
			else parseForm(text, params);
			String path = exchange.getRequestURI().getPath();
			Object[] answer;
			if (params.containsKey("batch"))
			{
				JSONArray batch = new JSONArray(params.get("batch"));
				JSONArray results = new JSONArray();
				for (int i = 0; i < batch.length(); i++)
				{
					JSONObject request = batch.getJSONObject(i);
					String[] url = request.getString("relative_url").split("\\?", 2);
					Map<String, String> requestParams = new HashMap<String, String>(params);
					if (url.length > 1) parseForm(url[1], requestParams);
					parseForm(request.optString("body", null), requestParams);
					Object[] result = answer(request.optString("method", "GET"), "/" + url[0], requestParams);
					// Each result's headers list is left empty, while the Graph API fills it with
					// that response's headers.
					results.put(new JSONObject().put("code", result[0]).put("headers", new JSONArray()).put("body", result[1].toString()));
				}
				answer = new Object[] { 200, results };
			}
			else answer = answer(exchange.getRequestMethod(), path, params);
			byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders((Integer)answer[0], bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.close();
		}
	}

	/** Answers one Graph call as {HTTP status, JSON}. */
	private synchronized Object[] answer(String method, String path, Map<String, String> params) throws Exception
	{
		// Only the access_token parameter is read, while the Graph API also takes the token from
		// an Authorization header.
		String userId = tokens.get(params.get("access_token"));
		if (userId == null) return error(190, "Invalid OAuth access token.");
		String[] parts = path.replaceFirst("^/+(v\\d+\\.\\d+/)?", "").split("/");
		String id = parts[0].equals("me") ? userId : parts[0];
		// The Graph API answers code 803 only for an unknown id and 2500 for extra path
		// components; here both get 803 with this message.
		if (!objects.containsKey(id) || parts.length > 2) return error(803, "Unknown path components: " + path);
		// Every method on an object path returns the object here, while the Graph API updates it
		// on POST and deletes it on DELETE.
		if (parts.length == 1) return new Object[] { 200, objects.get(id) };
		if (method.equals("GET")) return new Object[] { 200, new JSONObject().put("data", edge(id, parts[1])) };
		JSONObject created = new JSONObject().put("id", Integer.toString(nextId++)).put("from", objects.get(userId));
		for (Map.Entry<String, String> param : params.entrySet())
			if (!param.getKey().equals("access_token") && !created.has(param.getKey())) created.put(param.getKey(), param.getValue());
		objects.put(created.getString("id"), created);
		edge(id, parts[1]).put(created);
		return new Object[] { 200, new JSONObject().put("id", created.getString("id")) };
	}

	private static Object[] error(int code, String message) throws Exception
	{
		return new Object[] { 400, new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code)) };
	}

	private static void parseForm(String form, Map<String, String> params) throws Exception
	{
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
	}

	/** Text parts become parameters; a file part gives its name and its size in bytes. */
	private static void parseMultipart(String body, String boundary, Map<String, String> params)
	{
		for (String part : body.split("--" + boundary))
		{
			int split = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (split < 0 || name < 0 || name > split) continue;
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			String value = part.substring(split + 4).replaceFirst("\r\n$", "");
			params.put(key, part.substring(0, split).contains("filename=") ? Integer.toString(value.length()) : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}
}
