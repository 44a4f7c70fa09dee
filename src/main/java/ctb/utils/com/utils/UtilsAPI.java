package ctb.utils.com.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

/**
 * Helpers shared by the ctb libraries: logging, hex coding, digests and files.
 */
public final class UtilsAPI {

	private static final String TAG = "CTB";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private UtilsAPI() {
	}

	/** One log line: the class name followed by the parts. */
	public static String prepareLog(Class<?> objClass, String... parts) {
		StringBuilder builder = new StringBuilder(objClass == null ? "" : objClass.getSimpleName());
		if (parts != null) {
			for (String part : parts) {
				builder.append(' ').append(part);
			}
		}
		return builder.toString();
	}

	public static void logI(boolean show, String message) {
		if (show) Log.i(TAG, String.valueOf(message));
	}

	public static void logW(boolean show, String message) {
		if (show) Log.w(TAG, String.valueOf(message));
	}

	public static void logD(boolean show, String message) {
		if (show) Log.d(TAG, String.valueOf(message));
	}

	public static void logE(boolean show, String message) {
		if (show) Log.e(TAG, String.valueOf(message));
	}

	public static void logE(boolean show, Throwable thr, String message) {
		if (show) Log.e(TAG, String.valueOf(message), thr);
	}

	public static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/** The inverse of {@link #bytesToHex(byte[])}; either case is accepted. */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) + Character.digit(hex.charAt(i * 2 + 1), 16));
		}
		return bytes;
	}

	/** The MD5 digest of the text, as lower-case hex. */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return bytesToHex(digest.digest(text.getBytes("UTF-8"))).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getStackTrace(Throwable thr) {
		StringWriter writer = new StringWriter();
		thr.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** The text of a private file of the app, or null when there is none yet. */
	public static String readFromFile(Context context, String fileName) throws IOException {
		FileInputStream in;
		try {
			in = context.openFileInput(fileName);
		} catch (FileNotFoundException e) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Writes (or appends) the text to a private file of the app. */
	public static void saveToFile(Context context, String data, String fileName, boolean append) throws IOException {
		FileOutputStream out = context.openFileOutput(fileName, append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** Deletes the cache directory of that name, with all it holds. */
	public static void deleteFile(Context context, String name) throws IOException {
		File dir = getDiskCacheDir(context, name);
		if (dir != null && dir.exists() && !deleteRecursive(dir)) {
			throw new IOException("Cannot delete " + dir);
		}
	}

	private static boolean deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		return file.delete();
	}

	/**
	 * A directory of that name in the external cache when storage is mounted,
	 * else in the internal cache; null when neither is there.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return cacheDir == null ? null : new File(cacheDir, uniqueName);
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}
