/*
 * Fetches one image for its listener task, either through a disk LRU cache or straight into
 * memory, and reports the outcome to the task as a state plus a decode configuration. With a disk
 * cache, run waits on the task's cache lock until no cache work is flagged, then calls
 * getSnapShot, which downloads into a cache editor on a miss, and gives the decoder the link to
 * look up again. With no disk cache, the image is downloaded into a byte array instead. Each path
 * maps each checked exception to a failure state, drops the thread reference and clears the
 * interrupt flag before it ends.
 */
package ctb.library.imagecachermanager.runnables.image;

import ctb.library.imagecachermanager.ImageManager;
import ctb.library.imagecachermanager.exceptions.BadUrlException;
import ctb.library.imagecachermanager.exceptions.CacheException;
import ctb.library.imagecachermanager.exceptions.CanceledException;
import ctb.library.imagecachermanager.exceptions.GeneralException;
import ctb.library.imagecachermanager.exceptions.GeneralException.GENERAL_TYPE;
import ctb.library.imagecachermanager.interfaces.imagerequest.ImageDownloadListener;
import ctb.library.imagecachermanager.interfaces.imagerequest.ImageDownloadListener.DownloadImageStates;
import ctb.library.imagecachermanager.objects.DecodeConfiguration;
import ctb.library.imagecachermanager.objects.DecodeConfiguration.DECODE_SOURCE;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jakewharton.disklrucache.DiskLruCache.Snapshot;
import ctb.library.imagecachermanager.utils.Utils;
import ctb.utils.com.utils.UtilsAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloadRunnable implements Runnable {
	final private boolean showLogs = true ;
	/**
	 * getSnapShot runs once, then up to 4 more times while it returns null, so there are at most 5
	 * attempts.
	 */
	private final static int RETRY_COUNT = 4 ;
	
	/**
	 * Supplies the link, cache, lock and flags, and receives the running thread, the decode
	 * configuration and every state change.
	 */
	final ImageDownloadListener mPhotoTask;
	
	public final static int HTTP_STATE_FAILED = -1;
	public final static int HTTP_STATE_STARTED = 0;
	public final static int HTTP_STATE_COMPLETED = 1;

	public ImageDownloadRunnable(ImageDownloadListener photoTask) {
		mPhotoTask = photoTask;
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// Storing the running thread lets the task reach it, and interruption is what the wait and
		// the copy loop below treat as a cancel.
		mPhotoTask.setImageDownloadThread(Thread.currentThread());
		
		mPhotoTask.handleDownloadState(DownloadImageStates.DOWNLOAD_STARTED);
		
		final DiskLruCache diskCache = mPhotoTask.getDiskCache();
		final String link = mPhotoTask.getImageLink() ;
		
		UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "link " + link + " " + diskCache) );
		if (diskCache != null) {
			final Object diskCacheLock = mPhotoTask.getCacheLock() ;
			synchronized (diskCacheLock) {
				// The flag is checked again after each wake, because notifyAll wakes every waiter
				// and another may have claimed the cache first.
				while (mPhotoTask.isCacheWorkStarted()) {
					try {
						diskCacheLock.wait();
					} catch (InterruptedException e) {
						// An interrupt while waiting counts as a cancel, and this return comes
						// before the flag is set, so the flag is left as it was.
						mPhotoTask.setDecodeConfig(null) ;
						mPhotoTask.handleDownloadState(DownloadImageStates.DOWNLOAD_CANCELED);
						mPhotoTask.setImageDownloadThread(null);
						// Clears the interrupt flag so the thread does not carry the cancel into
						// its next job.
						Thread.interrupted() ;
						return ;
					}
				}
				
				// Set while holding the lock, so only one runner at a time works on the cache
				// through this flag.
				mPhotoTask.setDiskCacheStarted(true);
				try {
					DiskLruCache.Snapshot snapshot = getSnapShot(mPhotoTask.getImageLink() , mPhotoTask.getDiskCache() , mPhotoTask.isCheckCache() , null) ;
					int count = 0 ;
					while (snapshot == null && count < RETRY_COUNT )
					{
						snapshot = getSnapShot(link , diskCache , mPhotoTask.isCheckCache() , null) ;
						count ++ ;
					}
					
					if (snapshot == null )
					{
						mPhotoTask.setDecodeConfig(null) ;
						// Still null after every attempt, for example when the entry was busy in
						// another editor or each download was short.
						mPhotoTask.handleDownloadState(DownloadImageStates.CAN_NOT_USE_CACHE);
						return ;
					}
					// Only its presence is needed; the decoder opens the entry again.
					snapshot.close() ;
					
					// The bytes are the link, encoded with the platform default charset, not image
					// data.
					mPhotoTask.setDecodeConfig( new DecodeConfiguration(DECODE_SOURCE.CACHE , link.getBytes())) ;
					
					mPhotoTask.handleDownloadState(DownloadImageStates.DOWNLOAD_SUCCEED);
					return ;
				} catch (CanceledException e) {
					e.printStackTrace() ;
					UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "CanceledException HANDLE FAILED STATE") );
					mPhotoTask.setDecodeConfig(null) ;
					mPhotoTask.handleDownloadState(DownloadImageStates.DOWNLOAD_CANCELED);
					return ;
				} catch (BadUrlException e) {
					e.printStackTrace() ;
					UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "BadUrlException HANDLE FAILED STATE") );
					mPhotoTask.setDecodeConfig(null) ;
					mPhotoTask.handleDownloadState(DownloadImageStates.BAD_IMAGE_SOURCE);
					return ;
				} catch (GeneralException e) {
					e.printStackTrace() ;
					UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "GeneralException HANDLE FAILED STATE") );
					mPhotoTask.setDecodeConfig(null) ;
					
					// Local read or write failures and remote status failures are reported as
					// different states.
					mPhotoTask.handleDownloadState(e.getExceptionType() == GENERAL_TYPE.LOCAL_IO_EXCEPTION
							? DownloadImageStates.LOCAL_GENERAL_EXCEPTION : DownloadImageStates.REMOTE_GENERAL_EXCEPTION);
					return ;
				} catch (CacheException e) {
					e.printStackTrace() ;
					UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "CacheException HANDLE FAILED STATE") );
					mPhotoTask.setDecodeConfig(null) ;
					mPhotoTask.handleDownloadState(DownloadImageStates.CAN_NOT_USE_CACHE);
					return ;
				} finally {
					// Runs on each return above while still inside the synchronized block, so
					// notifyAll is legal here and wakes the runners waiting at the loop.
					mPhotoTask.setDiskCacheStarted(false);
					diskCacheLock.notifyAll();
					mPhotoTask.setImageDownloadThread(null);
					Thread.interrupted() ;
				}
			}
		}
		
		// Reached only when there is no disk cache, since every outcome of the cache branch
		// returns or throws.
		ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
		try {
			final boolean downloadState = downloadUrlToStream(link , baos ) ;
			if (downloadState)
			{

				mPhotoTask.setDecodeConfig( new DecodeConfiguration(DECODE_SOURCE.BYTES , baos.toByteArray())) ;
				mPhotoTask.handleDownloadState(DownloadImageStates.DOWNLOAD_SUCCEED);
			}
			else
			{
				mPhotoTask.setDecodeConfig(null) ;
				// A false result means the body was shorter than its declared length.
				mPhotoTask.handleDownloadState(DownloadImageStates.LOCAL_GENERAL_EXCEPTION);
			}
			
		} catch (CanceledException e1) {
			e1.printStackTrace() ;
			UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "CanceledException HANDLE FAILED STATE") );
			mPhotoTask.setDecodeConfig(null) ;
			mPhotoTask.handleDownloadState(DownloadImageStates.DOWNLOAD_CANCELED);
			return ;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "UnsupportedEncodingException HANDLE FAILED STATE") );
			mPhotoTask.setDecodeConfig(null) ;
			mPhotoTask.handleDownloadState(DownloadImageStates.BAD_IMAGE_SOURCE);
		} catch (BadUrlException e) {
			e.printStackTrace() ;
			UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "BadUrlException HANDLE FAILED STATE") );
			mPhotoTask.setDecodeConfig(null) ;
			mPhotoTask.handleDownloadState(DownloadImageStates.BAD_IMAGE_SOURCE);
			return ;
		} catch (GeneralException e) {
			e.printStackTrace() ;
			UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "GeneralException HANDLE FAILED STATE") );
			mPhotoTask.setDecodeConfig(null) ;
			
			mPhotoTask.handleDownloadState(e.getExceptionType() == GENERAL_TYPE.LOCAL_IO_EXCEPTION
					? DownloadImageStates.LOCAL_GENERAL_EXCEPTION : DownloadImageStates.REMOTE_GENERAL_EXCEPTION);
			return ;
		} finally {
			if (baos != null) {
				 
				 try {
										        baos.close();
									        } catch (IOException e) {
										       e.printStackTrace();
									        }
			}
			// The cache flag is cleared here too, even though this path never set it.
			mPhotoTask.setDiskCacheStarted(false);
			mPhotoTask.setImageDownloadThread(null);
			Thread.interrupted() ;
		}
	}
	
	/**
	 * Returns the cache entry for the link, downloading it into a new entry on a miss, or null
	 * when the cache is missing or closed or the entry could not be made.
	 */
	public Snapshot getSnapShot(String urlToData , DiskLruCache diskCache , boolean checkCash , String option ) throws CanceledException, BadUrlException, GeneralException, CacheException
	{
		final String key = Utils.hashKeyForDisk(urlToData);
		Snapshot snapshot = null;
		if (diskCache != null && !diskCache.isClosed()) {
			// With checking turned off, the old entry is removed first so a fresh copy is
			// downloaded; a failed removal is only logged.
			if (!checkCash)
				try {
					diskCache.remove(key);
				} catch (IOException e) {
					e.printStackTrace() ;
				}
			try {
				snapshot = diskCache.get(key);
				if (snapshot == null) {
					// edit gives null while the same key is already being edited, so the download
					// is skipped and the read below may still return null.
					final DiskLruCache.Editor editor = diskCache.edit(key);
					if (editor != null) {
						try {
							if (downloadUrlToStream(urlToData  ,  editor.newOutputStream(ImageManager.DISK_CACHE_INDEX))) {
								// The download's finally block has already closed its stream,
								// flushing buffered bytes into the editor, before commit runs.
								editor.commit();
							} else {
								UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "editor not null and NOT downloaded ") );
								editor.abort();
							}
						} catch (CanceledException canceled )
						{
							// Each failure aborts the editor so no partial entry is kept, then
							// passes the error on; I/O errors come back as CacheException.
							editor.abort() ;
							throw new CanceledException("Download Canceled") ;
						} catch (GeneralException generalException )
						{
							editor.abort() ;
							throw generalException ;
						} catch (BadUrlException badUrlException )
						{
							editor.abort() ;
							throw badUrlException ;
						} catch (IOException e) {
							editor.abort();
							UtilsAPI.logE(showLogs , e, UtilsAPI.prepareLog(getClass(), "processBitmap ") );
							throw (new CacheException(e.getMessage())) ;
						}
					}
					snapshot = diskCache.get(key);
				}
			} catch (IOException e) {
				UtilsAPI.logE(showLogs , e, UtilsAPI.prepareLog(getClass(), "processBitmap ") );
				throw (new CacheException(e.getMessage())) ;
			} catch (IllegalStateException e) {
				UtilsAPI.logE(showLogs , e, UtilsAPI.prepareLog(getClass(), "processBitmap ") );
				throw (new CacheException(e.getMessage())) ;
			}
		}
		return snapshot;
	}
	
	@SuppressWarnings("resource")
	private boolean downloadUrlToStream(String urlToData, OutputStream newOutputStream) throws CanceledException, BadUrlException, GeneralException, UnsupportedEncodingException {
		HttpClient client = new DefaultHttpClient();
		SSLSocketFactory customFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
		// Registers https on port 443 with a verifier that lets a wildcard certificate match host
		// names at any depth below its domain.
		customFactory.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		// Set verifier
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", customFactory, 443));

		BufferedOutputStream fileOut = null ;
		BufferedInputStream responseIn = null ;
		try {
			HttpGet httpGet = new HttpGet(urlToData);
			HttpResponse httpResp = client.execute(httpGet);
			int statusCode = httpResp.getStatusLine().getStatusCode();
			// 206 Partial Content is accepted as well as 200; any other status ends as a remote
			// failure.
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) 
				throw new GeneralException(GENERAL_TYPE.REMOTE_IO_EXCEPTION ,"statusCode " + statusCode );
			else {
				// -1 when the length is not known, as with a chunked reply.
				long max = httpResp.getEntity().getContentLength() ;
				responseIn = new BufferedInputStream(httpResp.getEntity().getContent());
				fileOut = new BufferedOutputStream(newOutputStream);

				byte[] buffer = new byte[1024];
				int read;
				long progress = 0 ;
				
				try {
					while ((read = responseIn.read(buffer)) != -1) {
						fileOut.write(buffer, 0, read);
						progress += read ;
						
						// Interruption is checked after each chunk of up to 1024 bytes, and
						// Thread.interrupted also clears the flag.
						if( Thread.interrupted() )
						{
							throw new CanceledException("Download Canceled") ;
						}
					}
				} catch (IOException e) {
					// A read or write error during the copy is reported as local, unlike
					// connection errors, which are caught below.
					throw new GeneralException(GENERAL_TYPE.LOCAL_IO_EXCEPTION, e.getMessage() ) ;
				}
				
				UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), max + "/" + progress ) );
				// With a declared length of 5000, reading 5000 bytes gives true and 4096 gives
				// false; an unknown length of -1 is always accepted.
				if (max < 0 || max == progress)
					return true  ;
				else
					return false ;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace() ;
			throw new BadUrlException("Exception on link " + urlToData,e) ;
		} catch (IOException e) {
			e.printStackTrace() ;
			throw new BadUrlException("badUrl " + urlToData,e) ;
		} finally 
		{
			if (responseIn != null) 
				try {
					responseIn.close();
				} catch (IOException e) {
					e.printStackTrace() ;
				}
			if (fileOut != null) 
				try {
					// Closing flushes the buffer and also closes the stream it wraps, which is the
					// caller's editor stream or byte array.
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace() ;
				}
			// Releases the connections of the client built for this call.
			client.getConnectionManager().shutdown() ;
		}
	}
}
