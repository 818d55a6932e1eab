/*
 * Holds one static HTTP client, configured once, that every request in the app goes through. Its
 * cookie store carries the session and the auth cookie. execute adds two headers and runs a
 * request. On a 401 reply, it logs in again with the account and password from SharedFileControl
 * through HumyoApi, then retries once. setProxy switches the client's default proxy. HttpMove
 * builds a MOVE request for renaming or relocating a remote path.
 */
package com.pelsavio.safesync.util;

import android.net.Uri;
import android.util.Log;

import com.pelsavio.safesync.datamanager.ErrorException;
import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpManager {
	
	private static final String LOG_TAG = "SafeSync.HttpManager";
	
	/**
	 * Shared by all callers; login, execute and the cookie helpers all act on this one instance
	 * and its cookie store.
	 */
	public static DefaultHttpClient sClient;

	static {
		init();
	}

	/**
	 * Configures HTTP/1.1, an ISO-8859-1 content charset, Expect: 100-continue, 20-second connect
	 * and read timeouts, 8 KB socket buffers and no Nagle delay. http is registered on port 80 and
	 * https on 443, and the thread-safe pool allows 10 connections per route. Calling it again
	 * replaces sClient, which drops its cookies and proxy setting.
	 */
	public static void init() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setTcpNoDelay(params, true);
		SchemeRegistry sr = new SchemeRegistry();
		sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
				80));

		// Sets the hostname check on the library's shared SSL socket factory to the
		// browser-compatible verifier used for https here.
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		sr.register(new Scheme("https", socketFactory, 443));

		ConnPerRoute connPerRoute = new ConnPerRouteBean(10);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				sr);

		sClient = new DefaultHttpClient(cm, params);
	}

	private HttpManager() {}

	/**
	 * A null or empty host, or a negative port, removes the default proxy; otherwise requests go
	 * through the given host as an http proxy. Always returns 0.
	 */
	public static int setProxy(String proxyServer, int proxyPort) {
		if (proxyServer == null || proxyServer.equalsIgnoreCase("") || proxyPort < 0) {
			if (sClient.getParams() != null) {
				sClient.getParams().removeParameter("http.route.default-proxy");
			}
		} else {
			HttpHost proxy = new HttpHost(proxyServer, proxyPort, "http");
			if (sClient.getParams() != null) {
				sClient.getParams().setParameter(
						"http.route.default-proxy", proxy);
			}
		}

		return 0;
	}

	/**
	 * Retries only once, so a second 401 goes back to the caller unchanged. The status stays -1
	 * when no response comes back, and the request is then not retried. Any failure of the login
	 * call surfaces from HumyoApi.login.
	 */
	public static HttpResponse execute(HttpUriRequest request, String jobID)
			throws ErrorException, IOException {

		request.addHeader("X-Requested-With", "XMLHttpRequest");
		request.addHeader("X-Prototype-Version", "1.6.0");
		HttpResponse resp = executeAndReleaseEmpty(request);
		int status = -1;
		if(null != resp)
		{
			status = resp.getStatusLine().getStatusCode();
		}
		Log.i(LOG_TAG, "executeInternal " + "original response status code: "
				+ status + "  " + request.getURI());

		// Session expired: log in again with the stored credentials and retry once
		if (401 == status) {
			// the 401 reply is not read: give its connection back before signing in again
			if (resp.getEntity() != null)
				resp.getEntity().consumeContent();

			// one renewal at a time: each login clears the cookie store, which would take the new
			// session away from another request's retry
			synchronized (HttpManager.class) {
				// The stored account and password are URI-encoded so characters such as & or
				// spaces cannot break the query string.
				String url = String
						.format(HumyoConstant.LOGIN_URL,
								Uri.encode(SharedFileControl.getAccount()),
								Uri.encode(SharedFileControl.getPassword()));
				HttpGet getSsKey = new HttpGet(url);
				HumyoApi.getInstance().login(getSsKey, jobID);
				// The same request object is sent again; the two headers added above are already
				// on it.
				resp = executeAndReleaseEmpty(request);
			}
		}
		
		return resp;

	}

	/**
	 * No caller reads an empty reply, so its connection goes back to the pool here; left leased,
	 * ten such replies would take every connection of the route and the next request would wait
	 * for ever.
	 */
	private static HttpResponse executeAndReleaseEmpty(HttpUriRequest request) throws IOException {
		HttpResponse resp = sClient.execute(request);
		if (resp != null && resp.getEntity() != null && resp.getEntity().getContentLength() == 0)
			resp.getEntity().consumeContent();
		return resp;
	}
	
	/**
	 * Empties the cookie store before sending, so no earlier session cookie goes with the login;
	 * unlike execute, there is no 401 retry here.
	 */
	public static HttpResponse executeLogin(HttpUriRequest reuqest) throws IOException
	{
		reuqest.addHeader("X-Requested-With", "XMLHttpRequest");
		reuqest.addHeader("X-Prototype-Version", "1.6.0");
		clearCookieStore();
		return sClient.execute(reuqest);
	}

	/**
	 * Returns the auth cookie's value, or an empty string when no cookie has that name.
	 */
	public static String getAuth() {
		return getCookie(HumyoConstant.AUTHORIZATION);
	}
	
	public static void setAuth(String auth) {
		Log.i(LOG_TAG, "setAuth()");
		setCookie(HumyoConstant.AUTHORIZATION, auth);
	}
	
	public static void clearCookieStore()
	{
		sClient.getCookieStore().clear();
	}
	
	public static CookieStore getCookieStore()
	{
		return sClient.getCookieStore();
	}
	
	/**
	 * Scoped to the server domain and the root path, so the cookie goes with requests to any path
	 * on that domain.
	 */
	private static void setCookie(String name, String value)
	{
		BasicClientCookie stdCookie = new BasicClientCookie(name, value);
		stdCookie.setDomain(HumyoConstant.SERVER_DOMAIN);
		stdCookie.setPath("/");
		getCookieStore().addCookie(stdCookie);
		Log.i(LOG_TAG, "setCookie " + name);
	}
	
	/**
	 * Names match ignoring case; if several cookies match, the value of the last one in the store
	 * is returned.
	 */
	private static String getCookie(String name)
	{
		String result = "";
		List<Cookie> cookies = getCookieStore().getCookies();
		Iterator<Cookie> iterator = cookies.iterator();
		
		while (iterator.hasNext()) {
			Cookie cooky = iterator.next();
			
			if (cooky.getName().equalsIgnoreCase(name)) {
				result = cooky.getValue();
			}
		}
		
		Log.i(LOG_TAG, "getCookie() " + name);
		return result;
	}

	/**
	 * A MOVE request whose Overwrite header is F, asking the server not to replace an existing
	 * destination.
	 */
	public static class HttpMove extends HttpEntityEnclosingRequestBase {

		public HttpMove(String sourceUrl, String destinationUrl) {

			String destination = destinationUrl;

			// When the source ends with a slash, the destination gets one too: moving /a/ to /b
			// sends /b/.
			if (sourceUrl.endsWith("/") && !destination.endsWith("/")) {
				destination += "/";
			}

			setHeader("Destination", destination);
			setHeader("Overwrite", "F");
			setURI(URI.create(sourceUrl));
		}

		public String getMethod() {
			return "MOVE";
		}
	}
}
