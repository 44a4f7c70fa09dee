/*
 * Runs a camera screen that takes a photo, saves it as a timestamped JPEG with an EXIF orientation
 * tag, and returns its file URI to the calling activity. A tap on the capture button autofocuses
 * when the focus mode allows it, then calls takePicture. The JPEG callback writes the file on a
 * background task and finishes with RESULT_OK, or shows an alert. The device angle from the
 * orientation listener is kept in rotationAngle and read when the photo is saved. A UI freezer is
 * shown while the camera starts or switches and is dismissed by the CameraView responder
 * callbacks.
 */
package pro.obmetix.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;

import ctb.utils.com.managers.AsyncTask;
import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.SingleMediaScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CameraView;

public class CameraActivity extends AbstractActivity implements CameraView.ICameraResponder {
    private OrientationEventListener orientationListener;
    /**
     * Last raw angle from the orientation listener, in degrees; converted to a camera-relative
     * rotation by roundOrientation when a photo is saved.
     */
    private int rotationAngle;
    private ImageView capture;
    private CameraView cameraView;
    private ImageView changeCamera;
    private Camera.PictureCallback cameraCallback;
    private Camera.ShutterCallback shutterCallback;
    private Camera.PictureCallback rawCallBack;
    private String fileName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Format pattern filled with System.currentTimeMillis(), so a shot at 1700000000000 ms is
        // saved as "1700000000000.jpg".
        fileName = "%s.jpg";
        shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {

            }
        };

        rawCallBack = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

            }
        };

        // Receives the JPEG bytes, stops the preview, and saves them off the UI thread while the
        // freezer blocks input.
        cameraCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                camera.stopPreview();
                mainHandler.showUIFreezer();
                new AsyncTask<Void,Void,Uri>(){
                    @Override
                    protected Uri doInBackground(Void... params) {
                        // A null result here leads onPostExecute to show the NO_SPACE alert.
                        if(data == null) return null;
                        FileOutputStream out = null;
                        boolean wasError = false;
                        File file = Utils.getPickFolder(getApplicationContext());
                        File newImage = null;
                        try {
                            if (!file.exists()) {
                                if (!file.mkdirs()) {
                                    // Thrown so that a folder that cannot be created goes through
                                    // the same error path as a failed write.
                                    throw new FileNotFoundException("Can not create folder");
                                }
                            }
                            newImage = new File(file, String.format(fileName, System.currentTimeMillis()));
                            if(!newImage.canWrite()){
                                newImage.setWritable(true,false);
                            }
                            out = new FileOutputStream(newImage);
                            Camera.CameraInfo info =
                                    new Camera.CameraInfo();
                            Camera.getCameraInfo(
                                    cameraView.getCurrentCamera(), info);
                            // Rotation is computed from the angle at save time and the facing of
                            // the current camera, then stored in EXIF rather than by rotating
                            // pixels.
                            int rotation =
                                    roundOrientation(rotationAngle, info);
                            out.write(data);
                            ExifInterface exif=new ExifInterface(newImage.getAbsolutePath());
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Utils.getExifByAngle(rotation));
                            exif.saveAttributes();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            wasError = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            wasError = true;
                        }
                        finally {
                            if (out != null) {
                                try {
                                    out.flush();
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Waits two seconds on the background thread before the result URI is
                        // built.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Uri path = null;
                        // The URI is built only when no IOException was caught and a target file
                        // exists; otherwise null is returned.
                        if(!wasError && newImage != null){
                            SingleMediaScanner scanner = new SingleMediaScanner(getApplicationContext(), newImage);
                            path = Uri.parse("file://" + newImage.getAbsolutePath());
                        }
                        return path;
                    }

                    @Override
                    protected void onPostExecute(Uri result) {
                        mainHandler.dismissUIFreezer();
                        // Any null result, including a failed folder creation or write, is
                        // reported with the NO_SPACE alert.
                        if(result == null){
                            showCanNotExecuteRequest(AlertObjectUtils.ALERT_TYPE.NO_SPACE);
                            return;
                        }
                        cameraView.releaseCamera();
                        Intent in = new Intent(Constants.CAMERA_INTENT_ACTION,result);
                        setResult(Activity.RESULT_OK,in);
                        CameraActivity.this.finish();
                    }
                }.startTaskInParalell();
            }
        };
        
        capture = (ImageView) findViewById(R.id.captureImg);
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden to block repeated taps while a shot is in progress; it is shown again
                // only when autofocus fails or the activity resumes.
                capture.setVisibility(View.INVISIBLE);
                if(cameraView == null){
                    showCanNotExecuteRequest(AlertObjectUtils.ALERT_TYPE.APP_ERROR);
                    return;
                }
                if(cameraView.camera == null){
                    showCanNotExecuteRequest(AlertObjectUtils.ALERT_TYPE.APP_ERROR);
                }else{
                    Camera.Parameters parameters = cameraView.camera.getParameters();
                    if(parameters == null){
                        showCanNotExecuteRequest(AlertObjectUtils.ALERT_TYPE.APP_ERROR);
                    }else{
                        String mode = parameters.getFocusMode();
                        // Only these three focus modes autofocus before shooting; any other mode,
                        // such as fixed or infinity, shoots at once.
                        if(Camera.Parameters.FOCUS_MODE_AUTO.equalsIgnoreCase(mode)
                                || Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equalsIgnoreCase(mode)
                                || Camera.Parameters.FOCUS_MODE_MACRO.equalsIgnoreCase(mode)){
                            cameraView.camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    // A failed focus takes no picture and restores the button so
                                    // the user can retry.
                                    if(success){
                                        takePicture(camera);
                                    }else{
                                        capture.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }else{
                            takePicture(cameraView.camera);
                        }
                    }
                }
            }
        });
        changeCamera = (ImageView) findViewById(R.id.changeCamera);
        changeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The freezer is dismissed in onInitialisationDone once the switched camera is
                // ready, or in failedToInit.
                mainHandler.showUIFreezer();
                cameraView.changeCamera();
            }
        });

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles are ignored until onResume has set cameraView.
                if(cameraView == null) return;
                rotationAngle = orientation;
            }
        };
    }

    private void takePicture(Camera camera){
        // Clears any preview callback before capture.
        camera.setPreviewCallback(null);
        camera.takePicture(shutterCallback, rawCallBack, cameraCallback);
    }

    /**
     * Shows an error alert whose cancel button releases the camera and leaves the screen via
     * onBackPressed.
     */
    private void showCanNotExecuteRequest(AlertObjectUtils.ALERT_TYPE type) {
        mainHandler.showAlert(AlertObjectUtils.getObjectOfLocalError(type,new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cameraView.releaseCamera();
                CameraActivity.this.onBackPressed();
            }
        })));
    }

    /**
     * Snaps the device angle to the nearest multiple of 90 and combines it with the sensor
     * mounting angle. Example: angle 130 gives (130+45)/90*90 = 90; a back camera mounted at 90
     * gives (90+90)%360 = 180, and a front camera mounted at 270 gives (270-90+360)%360 = 180.
     * Angle 350 snaps to 360, which the modulo folds back into range.
     */
    private int roundOrientation(int orientation, Camera.CameraInfo camInfo) {
        int displayOrientation = 0;
        orientation = (orientation + 45) / 90 * 90;
        if (camInfo.facing ==Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the device angle is subtracted; adding 360 keeps the
            // result non-negative before the modulo.
            displayOrientation = (camInfo.orientation - orientation + 360) % 360;
        } else {  // back-facing camera
            displayOrientation = (camInfo.orientation + orientation) % 360;
        }
        return displayOrientation;
    }

    /**
     * Shows the freezer until the CameraView reports onInitialisationDone or failedToInit.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(orientationListener != null){
            orientationListener.enable();
        }
        mainHandler.showUIFreezer();
        // The first resume only looks up the view and registers this activity as responder; later
        // resumes also call startView, because onPause released the camera.
        if(cameraView == null){
            cameraView = (CameraView) findViewById(R.id.cameraView1);
            cameraView.setResponderd(this);
        }else{
            cameraView.setResponderd(this);
            cameraView.startView();
        }
        capture.setVisibility(View.VISIBLE);
    }

    /**
     * Releases the camera and stops orientation updates whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(orientationListener != null){
            orientationListener.disable();
        }
        if(cameraView != null){
            cameraView.releaseCamera();
        }
        mainHandler.dismissUIFreezer();
    }

    @Override
    public void onInitialisationDone() {
        mainHandler.dismissUIFreezer();
    }

    @Override
    public void failedToInit() {
        logger.writeLog(new LogObject(getClass(), showLogs, "failedToInit "));
        mainHandler.dismissUIFreezer();
    }

    @Override
    public void onCameraError(int error, Camera camera) {
        logger.writeLog(new LogObject(getClass(),showLogs,"CAMERA ERRO " + error));
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
