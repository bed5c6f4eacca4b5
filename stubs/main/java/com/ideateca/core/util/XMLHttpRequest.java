// Stand-in for the native engine's XMLHttpRequest: a small HTTP client over HttpURLConnection.
// send() runs the request on a background thread and calls the listeners' onLoad for any HTTP
// answer, onTimeout when the connection times out and onError when it can't be made.
package com.ideateca.core.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLHttpRequest
{
	private static final int TIMEOUT_MILLIS = 30000;

	private final List<XMLHttpRequestListener> listeners = new ArrayList<XMLHttpRequestListener>();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String method;
	private URL url;
	private int status;
	private byte[] response = new byte[0];
	private String encoding = "UTF-8";

	public XMLHttpRequest(Context context)
	{
	}

	/**
	 * Unlike the web XMLHttpRequest, async, user and password are ignored: send() always works on
	 * its own thread and sends no credentials.
	 */
	public void open(String method, String url, boolean async, String user, String password) throws MalformedURLException
	{
		this.method = method.toUpperCase();
		this.url = new URL(url);
	}

	public void setRequestHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void addListener(XMLHttpRequestListener listener)
	{
		listeners.add(listener);
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Returns the response body as text and the encoding it was read with.
	 */
	public String[] getResponseTextAndEncoding(boolean unused)
	{
		try
		{
			return new String[] { new String(response, encoding), encoding };
		}
		catch (IOException e)
		{
			return new String[] { new String(response), encoding };
		}
	}

	public void send(final byte[] content, boolean binary)
	{
		new Thread(new Runnable() {
			public void run() {
				try
				{
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					connection.setRequestMethod(method);
					for (Map.Entry<String, String> header : headers.entrySet())
						connection.setRequestProperty(header.getKey(), header.getValue());
					if (content != null && content.length > 0)
					{
						connection.setDoOutput(true);
						connection.getOutputStream().write(content);
					}
					status = connection.getResponseCode();
					String type = connection.getContentType();
					if (type != null && type.contains("charset=")) encoding = type.substring(type.indexOf("charset=") + 8).trim();
					InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) in.transferTo(body);
					response = body.toByteArray();
					// Only onLoad, onTimeout or onError is ever called; the loadstart, progress,
					// readystatechange and loadend events that the web XMLHttpRequest fires never
					// come.
					for (XMLHttpRequestListener listener : listeners) listener.onLoad(XMLHttpRequest.this);
				}
				catch (SocketTimeoutException e)
				{
					for (XMLHttpRequestListener listener : listeners) listener.onTimeout(XMLHttpRequest.this, e.toString());
				}
				catch (IOException e)
				{
					for (XMLHttpRequestListener listener : listeners) listener.onError(XMLHttpRequest.this, e.toString());
				}
			}
		}, "xhr").start();
	}
}
