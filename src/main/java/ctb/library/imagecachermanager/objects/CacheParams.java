package ctb.library.imagecachermanager.objects;

import android.content.Context;
import android.graphics.Bitmap;

import ctb.library.imagecachermanager.interfaces.ImageManagerListener;
import ctb.utils.com.utils.UtilsAPI;

import java.io.File;
import java.io.IOException;

/**
 * This class contains all of the cache parameters used by the image manager.
 */
public class CacheParams {
	/**
	 * Minimum size of disk cache
	 */
	public long minimalDiskCacheSize = 10 * 1024 * 1024; // 10MB
	/**
	 * Compress format when caching images to disk
	 */
	public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	/**
	 * Quality when caching images to disk
	 */
	public int compressQuality = 70;
	/**
	 * Size of memory cache
	 */
	public int memCacheSize;
	/**
	 * Whether to use memory cache
	 */
	public boolean memoryCacheEnabled = false;
	/**
	 * Whether to use disk cache
	 */
	public boolean diskCacheEnabled = true;
	/**
	 * Context to use
	 */
	public Context context;
	
	public File diskCacheDir;
	
	private ThreadConnectionSettings threadSettings;
	private ImageManagerListener responder;
	
	/**
	 * Creates default cache parameters
	 * 
	 * @param context
	 *            Context to use
	 * @param flickrMaximumDiskSize
	 *            Disk cache size
	 * @param diskCacheDirectoryName
	 *            Directory to store cache to
	 * @param threadSettings
	 *            Thread settings to use
	 * @param responder
	 *            Listener of the image manager
	 */
	public CacheParams(Context context, long flickrMaximumDiskSize, String diskCacheDirectoryName, ThreadConnectionSettings threadSettings, ImageManagerListener responder) {
		this.context = context;
		// The argument replaces the default of 10 * 1024 * 1024 = 10485760 bytes.
		minimalDiskCacheSize = flickrMaximumDiskSize;
		// A failed delete of the name with "1" appended is only printed, so construction still
		// goes on.
		try {
			UtilsAPI.deleteFile(context, diskCacheDirectoryName.concat("1"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		diskCacheDir = UtilsAPI.getDiskCacheDir(context, diskCacheDirectoryName);
		// Without a cache directory the disk cache is switched off.
		if (diskCacheDir == null)
			diskCacheEnabled = false;
		
		this.threadSettings = threadSettings;
		this.responder = responder;
	}

	/**
	 * Checks that a memory cache size percentage is between 0.05 and 0.8
	 * (inclusive).
	 * 
	 * @param percent
	 *            Percent to use (0.05 - 0.8 inclusive)
	 */
	private void setMemCacheSizePercent(float percent) {
		// Both bounds are inclusive: 0.05 and 0.8 pass, while 0.04 or 0.81 throw. No value is
		// stored.
		if (percent < 0.05f || percent > 0.8f) {
			throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
					+ "between 0.05 and 0.8 (inclusive)");
		}
	}
	
	public ThreadConnectionSettings getThreadSettings() {
		return threadSettings;
	}
	
	public ImageManagerListener	getResponder(){
		return responder;
	}

	/**
	 * Only the directory reference is cleared; the context, thread settings and listener are kept.
	 */
	public void dispose() {
		diskCacheDir = null;
	}

}
