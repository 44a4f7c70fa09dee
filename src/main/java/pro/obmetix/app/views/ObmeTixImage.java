/*
 * Shows one drawable, either a local resource from XML attributes or a bitmap fetched by the
 * inherited download thread, scaled by a matrix, outlined by a stroked border and covered by a
 * mask drawable. Loading runs setUser, then onAvatarPathFetched (directly, or after the user
 * fetches its avatar link), then setImageLink and the download. On success imageDownloadSucced
 * wraps the bitmap in a 200 ms fade-in and installs it through setImageDrawable, whose
 * updateDrawable and prepareConfig set bounds and mDrawMatrix. onSizeChanged repeats that setup
 * once the real size is known, and onDraw applies the matrix to the image and border only, drawing
 * the mask untransformed on top.
 */
package pro.obmetix.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ctb.library.imagecachermanager.ImageManager;
import ctb.library.imagecachermanager.objects.RecyclingBitmapDrawable;
import ctb.library.imagecachermanager.views.AbstractView;
import ctb.utils.com.utils.StringUtils;

import java.io.UnsupportedEncodingException;

import pro.obmetix.app.R;
import pro.obmetix.app.objects.ShortUser;
import pro.obmetix.app.util.Utils;

public class ObmeTixImage extends AbstractView implements Drawable.Callback,
		ShortUser.AvatarDownloadInteractionListener {
	private ImageDownloadListener imageDownloadListener;
	private Rect borderRect;

	public void setImageDownloadListener(ImageDownloadListener imageDownloadListener) {
		this.imageDownloadListener = imageDownloadListener;
	}

	private Paint borderPaint;

	private SCALE_TYPE scaleType;
	private Drawable maskDrawable;
	private Drawable imageDrawable;

	/**
	 * Scale-and-translate transform used in onDraw; null means the image is drawn at its own
	 * bounds, which happens when a sized drawable already matches the view size.
	 */
	private Matrix mDrawMatrix;
	private Rect paddingRect;
	private ShortUser user;
	/**
	 * Minimum measured size in pixels from attributes or setSize; onMeasure never reports less
	 * than these.
	 */
	private int imageWidth, imageHeight;
	protected int topOffset = 0;
	protected boolean mBlockLayout;

	public ObmeTixImage(Context context) {
		super(context);
		init(null);
	}

	public ObmeTixImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ObmeTixImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@SuppressLint("NewApi")
	private void init(AttributeSet attrs) {
		if (!isInEditMode()) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.setLayerType(LAYER_TYPE_SOFTWARE, null);
			}

			if (attrs != null) {
				TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ObmeTixImage);
				imageWidth = (int) a.getDimension(R.styleable.ObmeTixImage_imageWidth, 0);
				imageHeight = (int) a.getDimension(R.styleable.ObmeTixImage_imageHeight, 0);

				borderPaint = new Paint();
				borderPaint.setColor(a.getColor(R.styleable.ObmeTixImage_pm_border_color, 0));
				borderPaint.setAntiAlias(true);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(a.getDimension(R.styleable.ObmeTixImage_pm_border_width, 0));

				// An absent or unmatched maskImage flag yields -1, so no mask is loaded and onDraw
				// skips it.
				int drawableID = IMAGE_MASK.getDrawableIdByFlag(a.getInt(R.styleable.ObmeTixImage_maskImage, -1));
				if (drawableID != -1) {
					maskDrawable = getResources().getDrawable(drawableID);
				}

				// The scaleType value must be 0 to 2. The default 0 is FIT_VIEW. Without attributes,
				// scaleType stays null, and a drawable that does not fit is centered at scale 1.
				scaleType = SCALE_TYPE.values()[a.getInt(R.styleable.ObmeTixImage_scaleType, 0)];

				// The view size is still 0 here, so the bounds set now are redone by
				// onSizeChanged.
				Drawable d = a.getDrawable(R.styleable.ObmeTixImage_localDrawable);
				if (d != null) {
					setImageDrawable(d);
				}
				a.recycle();
			}

			// Created only outside edit mode; setPaddingRect, setTopOffset and setSize all
			// dereference it.
			paddingRect = new Rect();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		// Spec sizes are used whatever the mode, so the result is never below the image size: a
		// 100 px spec with imageWidth 150 measures 150. The mask is stretched over the whole
		// measured area.
		int widthToSet = Math.max(width, imageWidth);
		int heightToSet = Math.max(height, imageHeight);
		setMeasuredDimension(widthToSet, heightToSet);
		if (maskDrawable != null) {
			maskDrawable.setBounds(0, 0, widthToSet, heightToSet);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bounds set before the first layout used a zero size, so they are computed again.
		if (imageDrawable != null) {
			updateDrawable(imageDrawable);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Saving before concat lets restoreToCount drop the matrix, so the mask below is drawn in
		// view coordinates.
		int saveCount = canvas.getSaveCount();
		canvas.save();

		if (mDrawMatrix != null) {
			canvas.concat(mDrawMatrix);
		}

		if (imageDrawable != null) {
			imageDrawable.draw(canvas);
			// The border is only drawn with an image, and in the same transformed space as it.
			if (borderRect != null && borderPaint != null) {
				canvas.drawRect(borderRect, borderPaint);
			}
		}

		canvas.restoreToCount(saveCount);
		if (maskDrawable != null) {
			maskDrawable.draw(canvas);
		}
	}

	/**
	 * Called when a download starts; onDraw then skips the image until a new one is set.
	 */
	public void showReplaceImage() {
		imageDrawable = null;
	}

	public void clearImage() {

	}

	@Override
	public void imageDownloadSucced() {
		// This local shadows the field; the field ends up holding the TransitionDrawable, not this
		// bitmap drawable.
		Drawable imageDrawable;
		if (Utils.hasHoneycomb()) {
			imageDrawable = new BitmapDrawable(getResources(), getDownloadThread().getImage());
		} else {
			imageDrawable = new RecyclingBitmapDrawable(getResources(), getDownloadThread().getImage());
		}
		// Fades from transparent to the bitmap; the transition's layers are what prepareConfig
		// sizes.
		TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT),
				imageDrawable });
		setImageDrawable(td);
		td.startTransition(200);
		// The border is the inner bitmap's bounds inset by the stroke width. It needs borderPaint,
		// which exists only when the view is built with attributes; without it there is no border.
		if (borderPaint != null) {
			borderRect = getBorderRect(imageDrawable.copyBounds());
		}
	}

	/**
	 * Passing the current instance is a no-op: no bounds or matrix recalculation and no
	 * invalidate.
	 */
	public final void setImageDrawable(Drawable drawable) {
		if (imageDrawable != drawable) {
			updateDrawable(drawable);
			invalidate();
		}
	}

	/**
	 * Detaches the old drawable's callback and scheduled frames before the swap so it can no
	 * longer redraw this view; a null drawable also calls resetImageURL.
	 */
	private void updateDrawable(Drawable d) {
		if (mDrawMatrix == null) {
			mDrawMatrix = new Matrix();
		}
		// prepareConfig may set the field to null when the image fits; it is recreated here on the
		// next update.
		mDrawMatrix.reset();
		if (imageDrawable != null) {
			imageDrawable.setCallback(null);
			unscheduleDrawable(imageDrawable);
		}

		imageDrawable = d;
		if (d != null) {
			d.setCallback(this);
			if (d.isStateful()) {
				d.setState(getDrawableState());
			}
			prepareConfig(imageDrawable);
		} else {
			resetImageURL();
		}
	}

	private void prepareConfig(Drawable drawable) {
		if (drawable == null) {
			Log.wtf("CTB", "imageDrawable is null ");
			return;
		}
		float scale = 1f;
		int dwidth = drawable.getIntrinsicWidth();
		int dheight = drawable.getIntrinsicHeight();
		int vwidth = getWidth();
		int vheight = getHeight();

		// A negative intrinsic size counts as matching: a 100x100 drawable in a 100x100 view fits
		// and gets no matrix.
		boolean fits = (dwidth < 0 || vwidth == dwidth) && (dheight < 0 || vheight == dheight);

		// This uses the current view size, which is 0 before the first layout; onSizeChanged
		// runs it again once the size is known.
		if (dwidth <= 0 || dheight <= 0 || scaleType == SCALE_TYPE.FIT_VIEW) {
			/* If the drawable has no intrinsic size, or we're told to
			    scaletofit, then we just fill our entire view.
			*/
			drawable.setBounds(0, 0, vwidth, vheight);

		} else {
			// We need to do the scaling ourself, so have the drawable
			// use its native size.
			drawable.setBounds(0, 0, dwidth, dheight);

			if (fits) {
				mDrawMatrix = null;
			} else {
				if (scaleType == SCALE_TYPE.CENTER_INSIDE) {
					// Scale down (or maybe up) to fit.
					scale = Math.min((float) vwidth / (float) dwidth, (float) vheight / (float) dheight);
				} else if (scaleType == SCALE_TYPE.CENTER) {
					// Center the image at the view size.
					scale = Math.max((float) vwidth / (float) dwidth, (float) vheight / (float) dheight);
				}

				// Example with a 200x100 drawable in a 100x100 view: CENTER_INSIDE gives scale
				// min(0.5, 1) = 0.5, dx 0, dy (100 - 50) / 2 = 25; CENTER gives scale max(0.5, 1)
				// = 1, dx (100 - 200) / 2 = -50, dy 0. A null scaleType keeps scale 1.
				float dx = (vwidth - dwidth * scale) * 0.5f;
				float dy = (vheight - dheight * scale) * 0.5f;

				mDrawMatrix.setScale(scale, scale);
				mDrawMatrix.postTranslate(dx, dy);
			}
		}
	}

	public Drawable getImageDrawable() {
		return imageDrawable;
	}

	/**
	 * A width or height of 0 means the drawable's intrinsic size; bounds start at (startX,
	 * startY).
	 */
	protected void configureBounds(Drawable drawableToConfig, int startX, int startY, int width, int height) {
		if (drawableToConfig != null) {
			drawableToConfig.setBounds(startX, startY,
					(width == 0 ? drawableToConfig.getIntrinsicWidth() : width) + startX,
					(height == 0 ? drawableToConfig.getIntrinsicHeight() : height) + startY);
		}
	}

	protected void configureBounds(Drawable drawableToConfig, int startX, int startY) {
		configureBounds(drawableToConfig, startX, startY, 0, 0);
	}

	/**
	 * Mutates and returns the passed rect: stroke 4 turns (0,0,200,200) into (4,4,196,196), with
	 * each sum truncated to int.
	 */
	protected Rect getBorderRect(Rect copyBounds) {
		Rect r = copyBounds;
		r.set((int) (r.left + borderPaint.getStrokeWidth()), (int) (r.top + borderPaint.getStrokeWidth()),
				(int) (r.right - borderPaint.getStrokeWidth()), (int) (r.bottom - borderPaint.getStrokeWidth()));
		return r;
	}

	/**
	 * A null user clears the image; an equal user only redraws; a new user clears the image and
	 * loads its avatar, fetching the link first when it is blank.
	 */
	public void setUser(ShortUser user) {
		if (user == null) {
			this.user = null;
			setImageDrawable(null);
			requestLayout();
		} else if (this.user != null && this.user.equals(user)) {
			invalidate();
		} else {
			setImageDrawable(null);
			requestLayout();
			// Assigned before either fetch path so the equality check in onAvatarPathFetched
			// accepts this user's result.
			this.user = user;
			if (StringUtils.isBlank(user.getAvatarLink())) {
				user.updateAvatar(this);
			} else {
				onAvatarPathFetched(user);
			}
		}
	}

	public void setImageLink(String link, boolean checkCache) {
		// A download starts only for a non-empty link that differs, ignoring case, from the
		// current location; otherwise only a layout is requested. An encoding failure is printed
		// and no download starts.
		if (!StringUtils.isNullOrEmpty(link) && (getLocation() == null || !getLocation().equalsIgnoreCase(link))) {
			try {
				startDownloadImageThread(Utils.getEncodedUrl(link), checkCache, null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mBlockLayout = false;
			mBlockLayout = true;
		} else {
			requestLayout();
		}
	}

	@Override
	public void imageDownloadFailed(ImageManager.IMAGE_MANAGER_REQUEST_STATE requestState) {
		super.imageDownloadFailed(requestState);
		// Clears the image, forces a layout while mBlockLayout is false, then tells the listener
		// about the failed state.
		imageDrawable = null;
		mBlockLayout = false;
		requestLayout();
		mBlockLayout = true;
		if (imageDownloadListener != null) {
			imageDownloadListener.onDownloadFailed(requestState);
		}
	}

	@Override
	public void imageDownloadStarted() {
		showReplaceImage();
	}

	@Override
	public int getImageHeight() {
		return imageHeight;
	}

	@Override
	public int getImageWidth() {
		return imageWidth;
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		// Only frames of the current image repaint the view, such as each step of the fade-in
		// transition.
		if (drawable == imageDrawable) {
			invalidate();
		}
	}

	protected final void setPaddingRect(Rect r) {
		paddingRect.set(r);
	}

	protected final void setPaddingRect(int left, int top, int right, int bottom) {
		paddingRect.set(left, top, right, bottom);
	}

	public interface ImageDownloadListener {
		public void onDownloadFailed(ImageManager.IMAGE_MANAGER_REQUEST_STATE requestState);
	}

	public Paint getBorderPaint() {
		return borderPaint;
	}

	private static enum IMAGE_MASK {
		/**
		 * Flag values are the integers of the maskImage attribute read in init.
		 */
		MESSAGE_IMAGE(0, R.drawable.chat_mask), PERSONAL_AVATAR(1, R.drawable.sidebar_photo_mask), PARTICIPANTS_AVATAR(
				2, R.drawable.contacts_mask), PROFILE_AVATAR(3, R.drawable.user_big_mask);

		private int falgValue;
		private int drawableID;

		private IMAGE_MASK(int flagValue, int drawableID) {
			this.falgValue = flagValue;
			this.drawableID = drawableID;
		}

		public static int getDrawableIdByFlag(int flagValue) {
			for (IMAGE_MASK im : IMAGE_MASK.values()) {
				if (im.falgValue == flagValue) {
					return im.drawableID;
				}
			}
			return -1;
		}

	}

	/**
	 * Ordinal order matters, because init indexes values() with the scaleType attribute.
	 */
	private static enum SCALE_TYPE {
		FIT_VIEW, CENTER_INSIDE, CENTER
	}

	protected void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
		// The offset is added to both top and bottom padding on top of paddingRect.
		setPadding(paddingRect.left, paddingRect.top + topOffset, paddingRect.right, paddingRect.bottom + topOffset);
	}

	protected void setSize(int totalW) {
		// Both minimums grow to totalW minus horizontal padding and never shrink.
		imageWidth = Math.max(imageWidth, totalW - paddingRect.left - paddingRect.right);
		imageHeight = Math.max(imageHeight, totalW - paddingRect.left - paddingRect.right);

	}

	protected int getViewWidthSize() {
		return getWidth();
	}

	protected int getViewHeightSize() {
		return getHeight();
	}

	@Override
	public void onAvatarPathFetched(ShortUser user) {
		// Results for a user no longer shown, or after the user was cleared, are ignored.
		if (user.equals(this.user)) {
			setImageLink(user.getAvatarLink(), true);
		}
	}

}
