/*
 * Callback contract for a download task: it gets the link to fetch, registers its thread, learns
 * whether the cache should be consulted, and reports one outcome state.
 */
package ctb.library.imagecachermanager.interfaces.imagerequest;

import ctb.library.imagecachermanager.interfaces.ImageNetworkListener;

public interface ImageDownloadListener extends ImageNetworkListener{
	
	enum DownloadImageStates{
		DOWNLOAD_STARTED, DOWNLOAD_CANCELED, DOWNLOAD_SUCCEED, LOCAL_GENERAL_EXCEPTION, REMOTE_GENERAL_EXCEPTION, BAD_IMAGE_SOURCE, CAN_NOT_USE_CACHE
	}
	
	String getImageLink();
	void setImageDownloadThread(Thread thread);
	void handleDownloadState(DownloadImageStates state);
	boolean isCheckCache();

}
