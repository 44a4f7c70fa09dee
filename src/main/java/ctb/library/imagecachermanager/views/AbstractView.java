/*
 * Binds one image URL to an ImageManager download and manages that request over the view's life.
 * startDownloadImageThread swaps the URL, cancels the old request and starts a new one, or puts
 * the start off to onDraw while isDrawn is false. Detaching cancels through the same method with a
 * null URL, then drops the request and the sibling view reference.
 */
package ctb.library.imagecachermanager.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ctb.library.imagecachermanager.ImageManager;
import ctb.library.imagecachermanager.interfaces.AbstractViewMethods;
import ctb.library.imagecachermanager.objects.ImageRequest;
import ctb.utils.com.utils.UtilsAPI;

import java.lang.ref.WeakReference;

public abstract class AbstractView extends View implements AbstractViewMethods
{
	private static final boolean showLogs = false;
	private boolean isDrawn;
	private boolean waitInQueue;
	private ImageRequest downloadThread;
	private WeakReference<View> thisView;
	private int hideShowResID = -1;
	
	private String mImageURL;
	
	public AbstractView(Context context)
	{
		super(context);
	}
	
	public AbstractView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getAttributes(attrs);
	}
	
	@SuppressLint("NewApi")
	public AbstractView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		getAttributes(attrs);
	}
	
	private void getAttributes(AttributeSet attrs)
	{
		// Only the two inflation constructors run this, so views built from attributes can start
		// downloads at once.
		isDrawn = true;
	}
	
	@Override
	public final String getLocation()
	{
		return mImageURL;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		//Will use this view hide/show when being attaching
		if(hideShowResID != -1 && getParent() instanceof View)
		{
			View hideShowView = ((View)getParent()).findViewById(hideShowResID);
			if(hideShowView != null)
				thisView = new WeakReference<View>(hideShowView);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// A null uri removes the current download, clears mImageURL and returns false without
		// starting anything.
		startDownloadImageThread(null, false, null);
		if(thisView != null)
		{
			thisView.clear();
			thisView = null;
		}
		downloadThread = null;
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(!isDrawn && mImageURL != null)
		{
			// Set first so later redraws do not start the same download again.
			isDrawn = true;
			// Starts the download that startDownloadImageThread put off until the first draw.
			imageDownloadStarted();
			downloadThread = ImageManager.startDownload(this, waitInQueue);
		}
		super.onDraw(canvas);
	}
	
	@Override
	public boolean startDownloadImageThread(String uri, boolean waitInQueue, Drawable drawable)
	{
		// A call with the same non-null URL as the current one returns true at once: with
		// mImageURL "a", a call with "a" neither cancels nor restarts.
		boolean canStart;
		if(mImageURL == null)
			canStart = true;
		else if(uri == null)
			canStart = true;
		else
			canStart = !mImageURL.equals(uri);
		
		if(!canStart)
		{
			UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "startDownload with same ulr " + mImageURL));
			return true;
		}
		
		// The old request is removed before the URL is overwritten, because removeDownload takes
		// the old URL.
		if(mImageURL != null)
			ImageManager.removeDownload(downloadThread, mImageURL);
		
		mImageURL = uri;
		// Kept so that a start put off to onDraw uses the same queueing choice.
		this.waitInQueue = waitInQueue;
		// Only the Context-only constructor leaves isDrawn false. Then the URL is recorded, the
		// download starts at the first draw, and the call returns false.
		if(isDrawn && uri != null)
		{
			imageDownloadStarted();
			downloadThread = ImageManager.startDownload(this, waitInQueue);
		}
		else
		{
			UtilsAPI.logW(showLogs, UtilsAPI.prepareLog(getClass(), "startDownload will return false " + mImageURL));
			return false;
		}
		return true;
	}
	
	@Override
	public ImageRequest getDownloadThread()
	{
		return downloadThread;
	}
	
	protected final void setDownloadThread(ImageRequest downloadThread)
	{
		this.downloadThread = downloadThread;
	}
	
	@Override
	public void release()
	{

	}
	
	public final void resetImageURL()
	{
		// Forgets the URL without touching downloadThread, so a later call with that URL starts a
		// fresh download.
		mImageURL = null;
	}
	
	@Override
	public void imageDownloadFailed(ImageManager.IMAGE_MANAGER_REQUEST_STATE code)
	{
		// Clearing the URL lets a retry with the same address pass the duplicate check in
		// startDownloadImageThread.
		mImageURL = null;
	}
	
}
