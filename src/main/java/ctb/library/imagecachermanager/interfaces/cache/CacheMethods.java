package ctb.library.imagecachermanager.interfaces.cache;

import com.jakewharton.disklrucache.DiskLruCache;

import ctb.library.imagecachermanager.objects.CacheParams;

/**
 * Request side of the disk cache: the cache, its lock and the flag of the task working on it.
 */
public interface CacheMethods {

	DiskLruCache getDiskCache();
	CacheParams getCacheParams();
	Object getCacheLock();
	boolean isCacheWorkStarted();
	void setDiskCacheStarted(boolean started);
	String getLocalFilePath();

}
