package ctb.library.imagecachermanager.runnables.cache;

import com.jakewharton.disklrucache.DiskLruCache;

import ctb.library.imagecachermanager.interfaces.cache.ICacheMethods;
import ctb.library.imagecachermanager.objects.CacheParams;
import ctb.library.imagecachermanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Opens the disk cache. The manager sets the cache-busy flag before this starts; it is cleared
 * here on every path and the waiting tasks are woken. When the disk has less free space than
 * the cache size, the cache stays closed (images are then downloaded to memory) and the manager
 * is told, with the free size.
 */
public class InitCacheRunnable implements Runnable {
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;

	private final CacheParams cacheParams;
	private final ICacheMethods cacheManager;

	public InitCacheRunnable(CacheParams cacheParams, ICacheMethods cacheManager) {
		this.cacheParams = cacheParams;
		this.cacheManager = cacheManager;
	}

	@Override
	public void run() {
		final Object lock = cacheManager.getDiskCacheLock();
		synchronized (lock) {
			try {
				File dir = cacheParams.diskCacheDir;
				if (cacheParams.diskCacheEnabled && dir != null) {
					if (!dir.exists())
						dir.mkdirs();
					long available = FileUtils.getUsableSpace(dir);
					if (available >= cacheParams.minimalDiskCacheSize)
						cacheManager.setDiskCache(DiskLruCache.open(dir, APP_VERSION, VALUE_COUNT,
								cacheParams.minimalDiskCacheSize));
					else
						cacheManager.showCacheProblemDialog(available);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				cacheManager.setDiskCacheStarted(false);
				lock.notifyAll();
			}
		}
	}

}
