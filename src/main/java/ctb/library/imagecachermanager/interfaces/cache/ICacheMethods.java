package ctb.library.imagecachermanager.interfaces.cache;

import com.jakewharton.disklrucache.DiskLruCache;

/**
 * Manager side of the disk cache, used by the task that opens it.
 */
public interface ICacheMethods {

	void setDiskCache(DiskLruCache diskCache);
	void setDiskCacheStarted(boolean started);
	DiskLruCache getDiskCache();
	Object getDiskCacheLock();
	void initCache();
	boolean isCacheWorkStarted();
	void showCacheProblemDialog(long availableSize);

}
