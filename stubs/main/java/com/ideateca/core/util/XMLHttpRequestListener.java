// Stand-in for the native engine's XMLHttpRequest listener interface.
package com.ideateca.core.util;

public interface XMLHttpRequestListener
{
	void onAbort(XMLHttpRequest xhr);
	void onError(XMLHttpRequest xhr, String error);
	void onLoad(XMLHttpRequest xhr);
	void onLoadEnd(XMLHttpRequest xhr);
	void onLoadStart(XMLHttpRequest xhr);
	void onProgress(XMLHttpRequest xhr, long transfered, long total);
	void onReadyStateChange(XMLHttpRequest xhr, short readyState);
	void onTimeout(XMLHttpRequest xhr, String error);
}
