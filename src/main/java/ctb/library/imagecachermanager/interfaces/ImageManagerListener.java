package ctb.library.imagecachermanager.interfaces;

/**
 * Told on the UI thread when the disk cache could not be opened for lack of space.
 */
public interface ImageManagerListener {

	void onCannotInitCache(long availableSize);

}
