// Stand-in for android-async-http 2.x (com.loopj.android.http.util.IOUtil).
package com.loopj.android.http.util;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtil {

	private IOUtil() {
	}

	public static void silentCloseInputStream(InputStream stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			// nothing to do: the stream is no longer needed
		}
	}
}
