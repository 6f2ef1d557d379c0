/*
 * Wraps one shared static async HTTP client, so callers pass a relative path, parameters and a
 * response handler. get and post reapply the 20 s timeout and the retry policy on each call, then
 * send the request to the absolute URL built from getBaseUrl. The base and image URLs come from a
 * system property if it is set, otherwise from the development or production constant chosen by
 * Constants.DESARROLLO.
 */
package com.dradanor.cityserviceandroid.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.constants.Constants;

import java.net.SocketTimeoutException;

public class ClicoAPI {
	
	private static final String BASE_URL_PRO = "http://ciudadapp.example/api/";
	private static final String IMG_URL_PRO = "http://ciudadapp.example/imagenes/";
	private static final String BASE_URL_DEV = "http://dev.ciudadapp.example/api/";	
	private static final String IMG_URL_DEV = "http://dev.ciudadapp.example/imagenes/";

	// Tiempo límite 20s
	private static final int TIMEOUT = 20000;
	// Intentos
	private static final int RETRIES = 2;
	// Tiempo límite rescate
	private static final int TIMEOUT_RETRY = 5000;
  // Cliente
	private static AsyncHttpClient client = new AsyncHttpClient();
	
  public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
  	client.setTimeout(TIMEOUT);
  	// Adds socket timeouts to the library's static list of retryable exceptions, so a timed-out
  	// request is retried up to RETRIES times with TIMEOUT_RETRY between tries.
  	AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
    client.setMaxRetriesAndTimeout(RETRIES, TIMEOUT_RETRY);
  	client.get(getAbsoluteUrl(url), params, responseHandler);
  }

  public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
  	client.setTimeout(TIMEOUT);
  	AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
    client.setMaxRetriesAndTimeout(RETRIES, TIMEOUT_RETRY);
  	client.post(getAbsoluteUrl(url), params, responseHandler);
  }

  private static String getAbsoluteUrl(String relativeUrl) {
  	// The constant bases end in '/', so a relative path such as "negocios" is appended as is,
  	// giving BASE_URL_PRO followed by negocios.
  	return getBaseUrl() + relativeUrl;
  }
  
  // The system properties clico.api.url and clico.img.url point the app at another server
  public static String getBaseUrl() {
  	// Read on every request, so changing DESARROLLO or the property at runtime redirects later
  	// calls.
  	return System.getProperty("clico.api.url", Constants.DESARROLLO ? BASE_URL_DEV : BASE_URL_PRO);
  }
  
  public static String getImgUrl() {
  	return System.getProperty("clico.img.url", Constants.DESARROLLO ? IMG_URL_DEV : IMG_URL_PRO);
  }  
}
