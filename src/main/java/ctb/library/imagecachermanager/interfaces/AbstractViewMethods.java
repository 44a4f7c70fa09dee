package ctb.library.imagecachermanager.interfaces;

import android.graphics.drawable.Drawable;

import ctb.library.imagecachermanager.ImageManager;
import ctb.library.imagecachermanager.objects.ImageRequest;

/**
 * A view that shows a downloaded image: it gives the link and target size, and is told how the
 * request went.
 */
public interface AbstractViewMethods {

	String getLocation();
	boolean startDownloadImageThread(String uri, boolean waitInQueue, Drawable placeholder);
	ImageRequest getDownloadThread();
	void release();
	void imageDownloadFailed(ImageManager.IMAGE_MANAGER_REQUEST_STATE state);
	void imageDownloadSucced();
	void imageDownloadStarted();
	int getImageWidth();
	int getImageHeight();

}
