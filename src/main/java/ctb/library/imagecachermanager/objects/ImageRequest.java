/*
 * Represents one image load and acts as the shared listener for its three worker runnables:
 * download, decode and read-from-cache. The constructor creates each runnable once and passes this
 * object to it. initializeDownloaderTask must run before use: it sets the static manager, the
 * link, a weak view reference, the target size and the expected disk-cache file path. Workers
 * record their thread through setCurrentThread and report states, which go on to
 * ImageManager.handleState. Manager-owned cache state is read while holding the ImageManager
 * instance's monitor.
 */
package ctb.library.imagecachermanager.objects;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.jakewharton.disklrucache.DiskLruCache;

import ctb.library.imagecachermanager.ImageManager;
import ctb.library.imagecachermanager.interfaces.AbstractViewMethods;
import ctb.library.imagecachermanager.interfaces.imagerequest.ImageDecodeListener;
import ctb.library.imagecachermanager.interfaces.imagerequest.ImageDownloadListener;
import ctb.library.imagecachermanager.interfaces.imagerequest.ReadFromCacheListener;
import ctb.library.imagecachermanager.runnables.cache.ReadFromCacheRunnable;
import ctb.library.imagecachermanager.runnables.image.ImageDecodeRunnable;
import ctb.library.imagecachermanager.runnables.image.ImageDownloadRunnable;
import ctb.library.imagecachermanager.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageRequest implements ImageDownloadListener, ImageDecodeListener, ReadFromCacheListener{

	/**
	 * Static, so every request shares the manager set by the most recent initializeDownloaderTask
	 * call. The synchronized blocks below lock on this object, so it must be set before they run,
	 * or they throw NullPointerException.
	 */
	public static ImageManager imageManager;

	private Runnable						 mDownloadRunnable;
	private Runnable						 mDecodeRunnable;
	private Runnable						 mReadFromCacheRunnable;

	private String 							 mImageLink;
	/**
	 * Weak, so a pending request does not keep the view reachable; getPhotoView returns null once
	 * the view is collected or after recycle.
	 */
	private WeakReference<AbstractViewMethods>mImageWeakRef;
	private Bitmap 							 mDecodedImage;
	/**
	 * Holds the thread working on whichever stage is active. Reads and writes go through the
	 * manager's monitor.
	 */
	private Thread 							 mCurrentThread;
	private byte[]							 mImageBuffer;
	private int 							 mTargetWidth;
	private int 							 mTargetHeight;
	Thread threadThis;
	
	
	private boolean checkCache;
	private String 	localFilePath;
	private DecodeConfiguration decodConfig;
	
	public ImageRequest(){

		//create an instance of our runnable object for download images.
		mDownloadRunnable = new ImageDownloadRunnable(this);
		
		//create an instance of our runnable object for decoding images.
		mDecodeRunnable = new ImageDecodeRunnable(this);
		
		//create an instance of our runnable object for reading cache data to get a decodable string.
		mReadFromCacheRunnable = new ReadFromCacheRunnable(this);
	}
	
	public void initializeDownloaderTask(ImageManager photoManager, AbstractViewMethods photoView,
			boolean cacheFlag) {
		
		imageManager = photoManager;
		
		mImageLink = photoView.getLocation();
		mImageWeakRef = new WeakReference<AbstractViewMethods>(photoView);
		
		this.checkCache = cacheFlag;
		// The path is built only when cache checking is requested and the manager has a disk
		// cache. It is the cache directory, a separator, Utils.hashKeyForDisk of the link and a
		// ".fff" suffix; otherwise it is null.
		if(checkCache && getDiskCache() != null)
			localFilePath = imageManager.cacheParams.diskCacheDir.getAbsolutePath().concat(File.separator).concat(Utils.hashKeyForDisk(mImageLink)).concat(".fff");
		else
			localFilePath = null;
		
		mTargetWidth = photoView.getImageWidth();
		mTargetHeight = photoView.getImageHeight();
		
		// A bitmap left from an earlier use of this object is recycled, freeing its pixel memory
		// before the new load.
		if (mDecodedImage != null) {
			mDecodedImage.recycle();
			mDecodedImage = null;
		}
	}

	@Override
	public byte[] getByteBuffer() {
		return mImageBuffer;
	}

	/**
	 * Lets the view release itself, then clears and drops the weak reference and discards the
	 * buffer and bitmap references.
	 */
	public void recycle() {

		if (mImageWeakRef != null) {
			AbstractViewMethods absView = mImageWeakRef.get();
			if (absView != null)
				absView.release();
			mImageWeakRef.clear();
			mImageWeakRef = null;
		}

		mImageBuffer = null;
		mDecodedImage = null;
	}
	
	@Override
	public int getTargetWidth() {
		return mTargetWidth;
	}

	@Override
	public int getTargetHeight() {
		return mTargetHeight;
	}
	
	public Bitmap getImage() {
		return mDecodedImage;
	}


	public Runnable getDownloadRunnable() {
		return mDownloadRunnable;
	}


	public Runnable getDecodeRunnable() {
		return mDecodeRunnable;
	}

	public Runnable getReadFromCacheRunnable(){
		return mReadFromCacheRunnable;
	}


	public AbstractViewMethods getPhotoView() {
		return mImageWeakRef != null ? mImageWeakRef.get() : null;
	}


	/**
	 * Synchronizing on the manager makes a thread stored by a worker visible to other threads
	 * reading it here.
	 */
	public Thread getCurrentThread() {
		synchronized (imageManager) {
			return mCurrentThread;
		}
	}


	public void setCurrentThread(Thread thread) {
		synchronized (imageManager) {
			mCurrentThread = thread;
		}
	}
	
	@Override
	public void handleDownloadState(DownloadImageStates state) {
		imageManager.handleState(this, state);
	}

	/**
	 * The decode, download and cache-read thread setters all feed the one current-thread slot, so
	 * it always names the latest registered stage.
	 */
	@Override
	public void setDecodeThread(Thread decodeThread) {
		setCurrentThread(decodeThread);
	}

	@Override
	public void handleDecodeMessages(DecodeDataState decodeMessages) {
		imageManager.handleState(this , decodeMessages);
	}


	@Override
	public void setBitmap(Bitmap bitmap) {
		mDecodedImage = bitmap;
	}


	@Override
	public Resources getResources() {
		synchronized (imageManager) {
			return imageManager.cacheParams.context.getResources();
		}
	}
	
	@Override
	public void setImageDownloadThread(Thread thread) {
		setCurrentThread(thread);
	}

	@Override
	public boolean isCheckCache() {
		return checkCache;
	}


	@Override
	public String getImageLink() {
		return mImageLink;
	}

	@Override
	public void setReadFromCacheThread(Thread thread) {
		setCurrentThread(thread);
	}
	
	/**
	 * On COMPLETED the decode config becomes a CACHE-source config holding the bytes of the link
	 * string, not image data. On FAILED the config is cleared, and STARTED leaves it unchanged.
	 * The config is updated before the manager is told, so handleState sees the new value.
	 */
	@Override
	public void handleReadFromCacheState(ReadCacheState readFromCacheState) {
		switch (readFromCacheState) {
		case READ_CACHE_STATE_FAILED:
			setDecodeConfig(null);
			break;

		case READ_CACHE_STATE_COMPLETED:
			setDecodeConfig(new DecodeConfiguration(DecodeConfiguration.DECODE_SOURCE.CACHE, mImageLink.getBytes()));
			break;

		default:
			break;
		}

		imageManager.handleState(this, readFromCacheState);
	}
	
	/**
	 * May return null; initializeDownloaderTask treats a null cache as "no disk cache" and builds
	 * no file path.
	 */
	@Override
	public DiskLruCache getDiskCache() {
    	synchronized (imageManager) {
    		return imageManager.diskLruCache;    		
		}
	}
	
	@Override
	public CacheParams getCacheParams() {
    	synchronized (imageManager) {
    		return imageManager.cacheParams;    		
		}
	}
	
	public boolean isDecodeFromCache() {
		return false;
	}

	/**
	 * Returns the manager's separate lock object for disk-cache work, not the manager monitor
	 * taken here.
	 */
	@Override
	public Object getCacheLock(){
		synchronized(imageManager){
			return imageManager.diskCacheLock;
		}
	}

	@Override
	public boolean isCacheWorkStarted() {
		synchronized (imageManager) {
			return imageManager.diskCacheStarted;			
		}
	}


	@Override
	public void setDiskCacheStarted(boolean value) {
		synchronized (imageManager) {
			imageManager.setDiskCacheStarted(value);
		}
	}

	@Override
	public void setLocalFilePath(String path) {
		
	}

	@Override
	public String getLocalFilePath() {
		return localFilePath;
	}


	public void setDecodeCache(boolean decodeCache) {
		
	}

	@Override
	public DecodeConfiguration getDecodeConfig() {
		return decodConfig;
	}

	/**
	 * The previous config is released before it is replaced; passing null just releases and clears
	 * it.
	 */
	@Override
	public void setDecodeConfig(DecodeConfiguration decodeConfig) {
		if(decodConfig != null)
			decodConfig.release();
		
		decodConfig = decodeConfig;
	}


}
