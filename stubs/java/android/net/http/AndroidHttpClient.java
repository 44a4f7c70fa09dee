/*
 * Stand-in for the framework class android.net.http.AndroidHttpClient, which the
 * platform dropped after API 22 and android-all 15 no longer has. Only the one
 * member that the code calls is here.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/** The entity's content, unzipped when its Content-Encoding is gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		if (content == null) {
			return null;
		}
		Header encoding = entity.getContentEncoding();
		// Matches "gzip" in any case; the platform class matches lower case only.
		if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
			return new GZIPInputStream(content);
		}
		return content;
	}
}
