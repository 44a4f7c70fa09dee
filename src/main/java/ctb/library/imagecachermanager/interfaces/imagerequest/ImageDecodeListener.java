/*
 * Callback contract for a decode task: it registers its running thread, reports progress through
 * three states, reads resources and the target size, and hands back the decoded bitmap.
 */
package ctb.library.imagecachermanager.interfaces.imagerequest;

import android.content.res.Resources;
import android.graphics.Bitmap;

import ctb.library.imagecachermanager.interfaces.ImageNetworkListener;

public interface ImageDecodeListener extends ImageNetworkListener{
	
	public enum DecodeDataState{
		DECODE_STATE_FAILED, DECODE_STATE_STARTED, DECODE_STATE_COMPLETED
	}
	
	void setDecodeThread(Thread thread);
	void handleDecodeMessages(DecodeDataState state);
	public Resources getResources();
	public int getTargetWidth();
	public int getTargetHeight();
	void setBitmap(Bitmap bitmap);

}
