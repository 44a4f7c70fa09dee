package ctb.library.imagecachermanager.runnables.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import ctb.library.imagecachermanager.ImageManager;
import ctb.library.imagecachermanager.interfaces.imagerequest.ImageDecodeListener;
import ctb.library.imagecachermanager.interfaces.imagerequest.ImageDecodeListener.DecodeDataState;
import ctb.library.imagecachermanager.objects.DecodeConfiguration;
import ctb.library.imagecachermanager.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the task's image from where its decode config points: the disk cache entry of the
 * link (CACHE), bytes in memory (BYTES) or a file (FILE). The image is subsampled by a power of
 * two, as far as it stays at least as large as the task's target size (a size of 0 keeps the
 * full image). The bitmap is handed to the task before COMPLETED is reported; an empty result, an
 * error or an interrupt gives FAILED.
 */
public class ImageDecodeRunnable implements Runnable {

	final ImageDecodeListener mPhotoTask;

	public ImageDecodeRunnable(ImageDecodeListener photoTask) {
		mPhotoTask = photoTask;
	}

	@Override
	public void run() {
		mPhotoTask.setDecodeThread(Thread.currentThread());
		mPhotoTask.handleDecodeMessages(DecodeDataState.DECODE_STATE_STARTED);

		Bitmap bitmap = null;
		try {
			DecodeConfiguration config = mPhotoTask.getDecodeConfig();
			if (config != null && config.getDecodeSource() != null && config.getData() != null) {
				switch (config.getDecodeSource()) {
				case CACHE:
					bitmap = decode(readCache(new String(config.getData())), null);
					break;
				case BYTES:
					bitmap = decode(config.getData(), null);
					break;
				case FILE:
					bitmap = decode(null, new String(config.getData()));
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			// The cache was closed meanwhile.
			e.printStackTrace();
		}

		mPhotoTask.setDecodeThread(null);
		if (bitmap != null && !Thread.interrupted()) {
			mPhotoTask.setBitmap(bitmap);
			mPhotoTask.handleDecodeMessages(DecodeDataState.DECODE_STATE_COMPLETED);
		} else {
			mPhotoTask.handleDecodeMessages(DecodeDataState.DECODE_STATE_FAILED);
		}
	}

	private byte[] readCache(String link) throws IOException {
		DiskLruCache diskCache = mPhotoTask.getDiskCache();
		if (diskCache == null || diskCache.isClosed())
			return null;
		DiskLruCache.Snapshot snapshot = diskCache.get(Utils.hashKeyForDisk(link));
		if (snapshot == null)
			return null;
		try {
			InputStream in = snapshot.getInputStream(ImageManager.DISK_CACHE_INDEX);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			return out.toByteArray();
		} finally {
			snapshot.close();
		}
	}

	/**
	 * Decodes the bytes, or the file when bytes is null: once for the size, then subsampled.
	 */
	private Bitmap decode(byte[] bytes, String path) {
		if (bytes == null && path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (bytes != null)
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		else
			BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		int width = mPhotoTask.getTargetWidth();
		int height = mPhotoTask.getTargetHeight();
		if (width > 0 && height > 0)
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
				sampleSize *= 2;

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		if (bytes != null)
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		return BitmapFactory.decodeFile(path, options);
	}

}
