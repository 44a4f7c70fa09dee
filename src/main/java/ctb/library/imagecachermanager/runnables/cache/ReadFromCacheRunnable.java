package ctb.library.imagecachermanager.runnables.cache;

import com.jakewharton.disklrucache.DiskLruCache;

import ctb.library.imagecachermanager.interfaces.imagerequest.ReadFromCacheListener;
import ctb.library.imagecachermanager.interfaces.imagerequest.ReadFromCacheListener.ReadCacheState;
import ctb.library.imagecachermanager.utils.Utils;

import java.io.IOException;

/**
 * Looks the task's link up in the disk cache, once no other task works on the cache. A hit is
 * reported as COMPLETED (the task then goes to decoding); a miss, a missing or closed cache, an
 * error or an interrupt as FAILED (the task then goes to download).
 */
public class ReadFromCacheRunnable implements Runnable {

	final ReadFromCacheListener mPhotoTask;

	public ReadFromCacheRunnable(ReadFromCacheListener photoTask) {
		mPhotoTask = photoTask;
	}

	@Override
	public void run() {
		mPhotoTask.setReadFromCacheThread(Thread.currentThread());
		mPhotoTask.handleReadFromCacheState(ReadCacheState.READ_CACHE_STATE_STARTED);

		boolean found = false;
		final Object lock = mPhotoTask.getCacheLock();
		synchronized (lock) {
			try {
				while (mPhotoTask.isCacheWorkStarted())
					lock.wait();
				DiskLruCache diskCache = mPhotoTask.getDiskCache();
				if (diskCache != null && !diskCache.isClosed()) {
					DiskLruCache.Snapshot snapshot = diskCache.get(Utils.hashKeyForDisk(mPhotoTask.getImageLink()));
					if (snapshot != null) {
						found = true;
						snapshot.close();
					}
				}
			} catch (InterruptedException e) {
				// Passes the wake-up on to the other waiters.
				lock.notifyAll();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				// The cache was closed meanwhile.
				e.printStackTrace();
			}
		}

		mPhotoTask.setReadFromCacheThread(null);
		Thread.interrupted();
		mPhotoTask.handleReadFromCacheState(found ? ReadCacheState.READ_CACHE_STATE_COMPLETED
				: ReadCacheState.READ_CACHE_STATE_FAILED);
	}

}
