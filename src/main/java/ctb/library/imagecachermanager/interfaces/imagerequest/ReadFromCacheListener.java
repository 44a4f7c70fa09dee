/*
 * Callback contract for a cache-reading task, adding thread registration, state reporting, the
 * image link and a local path setter to the cache methods.
 */
package ctb.library.imagecachermanager.interfaces.imagerequest;

import ctb.library.imagecachermanager.interfaces.cache.CacheMethods;

public interface ReadFromCacheListener extends CacheMethods{

	enum ReadCacheState{
		READ_CACHE_STATE_FAILED, READ_CACHE_STATE_STARTED, READ_CACHE_STATE_COMPLETED
	}
	
	void setReadFromCacheThread(Thread thread);
	void handleReadFromCacheState(ReadCacheState state);
	String getImageLink();
	void setLocalFilePath(String path);
	
	
}
