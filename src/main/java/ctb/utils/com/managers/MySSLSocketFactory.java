/*
 * Builds an SSL socket factory that trusts the system's default store and checks hostnames
 * browser-style. Any failure falls back to the library's default factory.
 */
package ctb.utils.com.managers;

import android.util.Log;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class MySSLSocketFactory extends SSLConnectionSocketFactory {

	public MySSLSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
		super(sslContext, hostnameVerifier);
	}

	public static SSLConnectionSocketFactory getFixedSocketFactory() {
		SSLConnectionSocketFactory socketFactory = null;
		try {
			// default system trust store
			SSLContext ctx = SSLContexts.custom().loadTrustMaterial((KeyStore) null).useSSL().build();

			socketFactory = new MySSLSocketFactory(ctx, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			Log.d("CTB", "MY SOCKET FACTORY WORKED");
		} catch (Throwable t) {
			t.printStackTrace();
			socketFactory = SSLConnectionSocketFactory.getSocketFactory();
		}

		return socketFactory;
	}
}
