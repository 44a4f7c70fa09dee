/*
 * Shows a live camera preview on a SurfaceView and opens, configures and releases the camera
 * around the surface's lifecycle. surfaceCreated counts the cameras and allows starting. Each
 * surfaceChanged calls startView, which runs initCamera on a background task after a one-second
 * wait and reports success or failure to the ICameraResponder. initCamera reopens the current
 * camera, sets display orientation, picture size and preview size, then starts the preview.
 * surfaceDestroyed blocks further starts and releases the camera, and changeCamera moves to the
 * next camera index and starts again.
 */
package pro.obmetix.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.opengl.GLES10;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import ctb.utils.com.managers.AsyncTask;
import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.ErrorCallback {
    private static final double ASPECT_RATIO = 3.0D / 4.0D;
    private SurfaceHolder mydHolder;
    public Camera camera = null;
    /**
     * Set by surfaceCreated and changeCamera, cleared by surfaceDestroyed; initCamera opens
     * nothing while it is false.
     */
    private boolean canstart;
    private ICameraResponder responder;
    private int maxCameras;
    private int currentCamera;
    /**
     * Display rotation in degrees passed to setDisplayOrientation; it keeps its previous value
     * when a responder exists but returns no activity.
     */
    private int angle;

    public CameraView(Context context) {
        super(context);

        mydHolder = getHolder();
        mydHolder.addCallback(this);
        mydHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public CameraView(Context context, AttributeSet attr) {
        super(context, attr);
        mydHolder = getHolder();
        mydHolder.addCallback(this);
        mydHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogs.getInstance(15).writeLog(new LogObject(
                this.getClass(), true, new String[]{"surfaceCreated " + Camera.getNumberOfCameras()}));
        maxCameras = Camera.getNumberOfCameras();
        canstart = true;
        currentCamera = 0;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogs.getInstance(15).writeLog(new LogObject(this.getClass()
                , true, new String[]{"surfaceDestroyed " + camera}));
        canstart = false;
        releaseCamera();
    }

    /**
     * Stops callbacks and the preview, then releases the camera. Does nothing when no camera is
     * open. It waits for an initCamera running on the background task.
     */
    public synchronized void releaseCamera() {
        if (camera != null) {
            camera.cancelAutoFocus();
            AppLogs.getInstance(15).writeLog(new LogObject(this.getClass(), false,
                    new String[]{"BEFORE setPreviewCallback"}));
            camera.setPreviewCallback(null);
            AppLogs.getInstance(15).writeLog(new LogObject(this.getClass(), false,
                    new String[]{"BEFORE stopPreview"}));
            camera.stopPreview();
            AppLogs.getInstance(15).writeLog(new LogObject(this.getClass(), false,
                    new String[]{"BEFORE release"}));
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the sizes from both specs whatever their mode, so the view takes all the space it
        // is offered and the preview is not held to any aspect ratio.
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        AppLogs.getInstance(15).writeLog(new LogObject(this.getClass(),
                true, new String[]{"surfaceChanged "}));
        if (holder.getSurface() == null) {
            return;
        }
        // Runs on every surface change; initCamera releases an open camera first, so each change
        // reopens it.
        startView();
    }

    public void startView() {
        if (canstart) {

            // the camera is opened in the background after a short delay
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return initCamera();
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        if (responder != null) {
                            responder.onInitialisationDone();
                        }
                    } else {
                        if (responder != null) {
                            responder.failedToInit();
                        }
                    }
                }
            }.startTaskInParalell();
        }
    }

    /**
     * Synchronized with releaseCamera on this view, and its own call to releaseCamera re-enters
     * the same lock. Returns false when starting is not allowed or Camera.open throws, and true
     * once the preview is started.
     */
    public synchronized boolean initCamera() {
        if (camera != null) {
            releaseCamera();
        }
        // The surface may have gone during the task's delay, and then no camera is opened.
        if (!canstart) {
            return false;
        }
        try {
            camera = Camera.open(currentCamera);
        } catch (RuntimeException e1) {
            return false;
        }
        camera.setErrorCallback(this);
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Redraws the view on each preview frame.
                    CameraView.this.invalidate();
                }
            });
        } catch (Exception e) {
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size result = null;
        Activity activity = null;
        if (responder != null) {
            activity = responder.getActivity();
            if (activity != null) {
                Camera.CameraInfo info = new Camera.CameraInfo();

                Camera.getCameraInfo(currentCamera, info);

                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                // The front camera image is mirrored, so its angle is reversed: sensor orientation
                // 270 with the display at 90 gives (270+90)%360=0, then (360-0)%360=0. A back
                // camera with orientation 90 and the display at 0 gives (90-0+360)%360=90.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    angle = (info.orientation + degrees) % 360;
                    angle = (360 - angle) % 360;
                } else {
                    angle = (info.orientation - degrees + 360) % 360;
                }
            }
        } else {
            // Without a responder there is no activity to read the rotation from, so portrait gets
            // 90 and landscape 0.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                angle = 90;
            } else {
                angle = 0;
            }
        }
        camera.setDisplayOrientation(angle);
        int[] maxTextureSize = new int[1];
        // The longer picture side is kept below the GL maximum texture size; a reported size of 0
        // turns that limit off.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int maximSize = maxTextureSize[0];
        AppLogs.getInstance(15).writeLog(new LogObject(this.getClass(),
                false, new String[]{"maxSize " + maximSize}));
        // A size replaces the current pick when it is wider or taller than it and its longer side
        // is under the limit; with a limit of 4096, 4160x3120 is skipped while 3264x2448 can be
        // taken.
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            int max = Math.max(size.width, size.height);
            if (result == null || result.width < size.width || result.height < size.height) {
                if (maximSize == 0 || max < maximSize) {
                    result = size;
                }
            }
        }
        params.setPictureSize(result.width, result.height);
        result = null;
        int maxArea = getWidth() * getHeight();
        Camera.Size firstSize = null;
        // Among preview sizes that fit inside the view, the first one found is taken, then
        // replaced by any with a larger area still below the view's area; if none fits, the first
        // listed size is used. For a 1080x1920 view, 1920x1080 does not fit, while 1280x720 and
        // 640x480 both fit and 1280x720 wins by area.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (firstSize == null) {
                firstSize = size;
            }
            if (size.width <= getWidth() && size.height <= getHeight()) {
                boolean check;
                if (result == null) {
                    check = true;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    check = (newArea > resultArea && newArea < maxArea);
                }
                if (check) {
                    result = size;
                }

            }
        }
        if (result == null) {
            result = firstSize;
        }
        AppLogs.getInstance(15).writeLog(new LogObject(this.getClass(),
                false, new String[]{"Camera size " + result.width + "X" + result.height}));
        params.setPreviewSize(result.width, result.height);
        camera.setParameters(params);
        camera.startPreview();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    public void changeCamera() {
        AppLogs.getInstance(15).writeLog(new LogObject(this.getClass(),
                false, new String[]{maxCameras + "/" + currentCamera}));
        // Cycles through camera indices; with two cameras, 0 becomes 1 and 1 wraps back to 0.
        if ((maxCameras - currentCamera) > 1) {
            currentCamera++;
        } else {
            currentCamera = 0;
        }
        // Re-enables starting so that startView opens the newly chosen camera.
        canstart = true;
        startView();
    }

    public void setResponderd(ICameraResponder responder) {
        this.responder = responder;
    }

    public int getCurrentCamera() {
        return currentCamera;
    }

    @Override
    public void onError(int error, Camera camera) {
        // Camera errors are forwarded only when a responder is set; otherwise they are dropped.
        if (responder != null) {
            responder.onCameraError(error, camera);
        }
    }

    /**
     * Callbacks the view needs from its host: the activity for reading rotation, plus the results
     * of initialisation and any camera errors.
     */
    public interface ICameraResponder {
        public Activity getActivity();

        public void onInitialisationDone();

        public void onCameraError(int error, Camera camera);

        public void failedToInit();
    }
}
