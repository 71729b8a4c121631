/*
 * A ViewGroup that shows a camera preview on its single SurfaceView, letterboxed to a chosen
 * preview size, and saves still captures as rotated JPEG files under DCIM. A camera comes in
 * through setCamera or switchCamera, which record its supported preview sizes. onMeasure then
 * picks mPreviewSize for the measured view size, and onLayout centers the surface at that ratio.
 * The surface callbacks bind, configure and start or stop the preview, and configuring reuses
 * mPreviewSize. takePictureCamera writes the JPEG, rotates and mirrors it by content orientation,
 * EXIF and camera-id parity, then re-saves it and broadcasts a media scan.
 */
package com.elmelix.hypermedia.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    /**
     * Holder of mSurfaceView, with this view registered as its callback; getHolder returns it for
     * setPreviewDisplay.
     */
    private SurfaceHolder mHolder;
    /**
     * Chosen in onMeasure from mSupportedPreviewSizes for the measured size. onLayout,
     * setCameraPrePicSize and rotate all read it, so a measure pass with a camera already set must
     * come before configuring or capturing.
     */
    private Size mPreviewSize;
    /**
     * Filled by setCamera from the camera parameters; while it is null, onMeasure leaves
     * mPreviewSize as it was.
     */
    private List<Size> mSupportedPreviewSizes;
    private SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * Supplies the content orientation, checked against 0 and 1, for both display rotation and
     * capture rotation, and is told through disableCameara once a capture has been handled.
     */
    private MTopLayout mTopLayout;
    private Activity mActivity;
    /**
     * Parity picks the capture handling: even ids are treated as back cameras, and odd ids as
     * front cameras whose pictures rotate mirrors.
     */
    private int mCameraId;

    /**
     * Only creates and wires the surface; no camera is attached until setCamera or switchCamera
     * runs.
     */
    public CameraPreview(Context context, Activity activity, int defaultCameraId, MTopLayout mtl) {
        super(context);

        mActivity = activity;
        mTopLayout = mtl;
        mCameraId = defaultCameraId;

        mSurfaceView = new SurfaceView(context);
        // Place the preview surface above other media surfaces so it stays visible.
        mSurfaceView.setZOrderMediaOverlay(true);

        // The SurfaceView is the only child, which is why onLayout positions child 0.
        addView(mSurfaceView);

        // Install a mHolder callback so we get notified when the underlying surface is created and destroyed.
        mHolder = mSurfaceView.getHolder();
        // Registering this view means the three surface callbacks below drive the preview's start
        // and stop.
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i("DBPlayer", "Preview onMeasure");

        // resolveSize gives the spec size under EXACTLY, the smaller of minimum and spec size
        // under AT_MOST, and the minimum under UNSPECIFIED, so the parent's spec largely decides
        // the preview area.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        Log.i("DBPlayer", "Measured Size : " + width + " / " + height);

        if (mSupportedPreviewSizes != null) {
            // The size is re-chosen on every measure, so turning the view changes the target
            // ratio; a 1080x1920 view, for example, targets 1080/1920 = 0.5625.
            mPreviewSize = getOptimalSize(mSupportedPreviewSizes, width, height);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.i("DBPlayer", "Preview onLayout");

        // Only the first child is placed, and only when the bounds changed; otherwise the previous
        // child layout is kept.
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            // Without a chosen preview size the view's own size is used, so the ratio test below
            // is equal and the child fills the view exactly.
            int previewWidth = width;
            int previewHeight = height;
            if (mPreviewSize != null) {
                previewWidth = mPreviewSize.width;
                previewHeight = mPreviewSize.height;
            }

            Log.i("DBPlayer", "Preview onLayout : " + l + " / " + t + " / " + r + " / " + b);
            Log.i("DBPlayer", "Preview in if : " + width + " / " + height + " / " + previewWidth + " / " + previewHeight);

            // Center the child SurfaceView within the parent.
            if (width * previewHeight > height * previewWidth) {
                // The view is wider than the preview, so the child keeps full height and gets a
                // scaled width with equal side bars.
                final int scaledChildWidth = previewWidth * height / previewHeight;
                layoutTest(child, (width - scaledChildWidth) / 2, 0,
                        (width + scaledChildWidth) / 2, height);
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                layoutTest(child, 0, (height - scaledChildHeight) / 2,
                        width, (height + scaledChildHeight) / 2);
            }
        }
    }

    /**
     * Only binds the display; starting the preview is left to surfaceChanged, which follows
     * creation with the surface's size.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("DBPlayer", "Preview surfaceCreated");

        // The Surface has been created, tell the camera where to draw.
        try {
            // If no camera is set yet, binding happens later in switchCamera or surfaceChanged
            // instead.
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.i("DBPlayer", "IOException caused by setPreviewDisplay()", exception);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("DBPlayer", "Preview surfaceDestroyed");

        // Surface will be destroyed when we return, so stop the preview.
        if (mCamera != null) {
            // Stopping here keeps the camera from drawing into a surface that is going away; the
            // camera itself is not released.
            mCamera.stopPreview();
        }
    }

    /**
     * Reconfigures on every size or format change: display rotation first, then preview and
     * picture sizes derived from mPreviewSize, then rebinding and starting the preview.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i("DBPlayer", "Preview surfaceChanged");

        if (mCamera != null) {
            CameraPreview.setCameraDisplayOrientation(mActivity, mCameraId,
                    mCamera, mTopLayout.getContentInfo().getOrientation());
            Camera.Parameters parameters = mCamera.getParameters();

            // Parameters are fetched, edited and written back as one set; the w and h arguments
            // play no part in the size choice.
            mCamera.setParameters(setCameraPrePicSize(parameters));

            Log.i("DBPlayer", "camera preview size : " + mCamera.getParameters().getPreviewSize().width + " / " + mCamera.getParameters().getPreviewSize().height);
            Log.i("DBPlayer", "camera picture size : " + mCamera.getParameters().getPictureSize().width + " / " + mCamera.getParameters().getPictureSize().height);
            Log.i("DBPlayer", "mContentInfo orientation : " + mTopLayout.getContentInfo().getOrientation());

            try {
                mCamera.setPreviewDisplay(getHolder());
            } catch (IOException e) {
                Log.i("DBPlayer", "IOException caused by setPreviewDisplay()", e);
            }
            mCamera.startPreview();
        }
    }

    /**
     * Same sequence as surfaceChanged, but run directly for a newly opened camera instead of
     * waiting for a surface callback. When w and h are both positive, setCamera writes them into
     * the first supported preview size entry.
     */
    public void switchCamera(Camera camera, int w, int h) {
        Log.i("DBPlayer", "Preview switchCamera");

        setCamera(camera, w, h);

        if (mCamera != null) {
            CameraPreview.setCameraDisplayOrientation(mActivity, mCameraId,
                    camera, mTopLayout.getContentInfo().getOrientation());
            Camera.Parameters parameters = mCamera.getParameters();

            mCamera.setParameters(setCameraPrePicSize(parameters));

            Log.i("DBPlayer", "camera preview size : " + mCamera.getParameters().getPreviewSize().width + " / " + mCamera.getParameters().getPreviewSize().height);
            Log.i("DBPlayer", "camera picture size : " + mCamera.getParameters().getPictureSize().width + " / " + mCamera.getParameters().getPictureSize().height);
            Log.i("DBPlayer", "mContentInfo orientation : " + mTopLayout.getContentInfo().getOrientation());

            try {
                // camera and mCamera are the same object here because setCamera has just stored
                // it.
                camera.setPreviewDisplay(getHolder());
            } catch (IOException e) {
                Log.i("DBPlayer", "IOException caused by setPreviewDisplay()", e);
            }
            mCamera.startPreview();
        }
    }

    public SurfaceHolder getHolder() {
        return mHolder;
    }

    /**
     * Keeps two candidates among sizes no larger than 2048 on either side. optimalSize is chosen
     * among sizes whose ratio equals w/h exactly, by closest height and then closest width, and
     * tempSize is the nearest ratio with the same tie-breaks. Example: target 1920x1080 with
     * 1920x1080, 1280x720 and 640x480 keeps 1920x1080, a height difference of 0 against 360.
     */
    private Size getOptimalSize(List<Size> sizes, int w, int h) {
        final int MAX_WIDTH = 2048;     // Max Size
        final int MAX_HEIGHT = 2048;    // Max Size
        // Ratios are compared as doubles with ==, so a size such as 1920x1088 is no exact match
        // for a 16:9 target and only competes as tempSize.
        double targetRatio = (double) w / h;
        Size optimalSize = null;

        if (sizes == null)
            return optimalSize;

        Size tempSize = null;
        double tempRatio = 0;

        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;

            if (size.width <= MAX_WIDTH && size.height <= MAX_HEIGHT) {
                // 적합한 사이즈 없는 경우 대비하여 최소 템플릿 사이즈 저장 ( Ratio와 Size 높이 최대한 닮은 것 기준 )
                if (targetRatio == ratio) {
                    if (optimalSize == null) {
                        optimalSize = size;
                    } else {
                        if (Math.abs(h - optimalSize.height) == Math.abs(h - size.height)) {
                            if (Math.abs(w - optimalSize.width) > Math.abs(w - size.width)) {
                                optimalSize = size;
                            }
                        } else if (Math.abs(h - optimalSize.height) > Math.abs(h - size.height)) {
                            optimalSize = size;
                        }
                    }
                } else {
                    // A tempRatio of 0 stands for "no candidate yet", since a real width/height
                    // ratio is positive.
                    if (tempRatio == 0) {
                        tempRatio = ratio;
                        tempSize = size;
                    } else {
                        // Equal ratio distance, as with 640x480 and 1280x960 against a 16:9
                        // target, falls back to height distance and then width distance.
                        if (Math.abs(tempRatio - targetRatio) == Math.abs(ratio - targetRatio)) {
                            if (Math.abs(h - tempSize.height) == Math.abs(h - size.height)) {
                                if (Math.abs(w - tempSize.width) > Math.abs(w - size.width)) {
                                    tempRatio = ratio;
                                    tempSize = size;
                                }
                            } else if (Math.abs(h - tempSize.height) > Math.abs(h - size.height)) {
                                tempRatio = ratio;
                                tempSize = size;
                            }
                        } else if (Math.abs(tempRatio - targetRatio) > Math.abs(ratio - targetRatio)) {
                            tempRatio = ratio;
                            tempSize = size;
                        }
                    }
                }
            }

            if (optimalSize != null) {
                Log.i("DBPlayer", "optimalSize Size in getOptimalSize : "
                        + optimalSize.width + " / " + optimalSize.height);
            }
            if (tempSize != null) {
                Log.i("DBPlayer", "tempSize Size in getOptimalSize : "
                        + tempSize.width + " / " + tempSize.height);
            }
        }
        // Only when no exact-ratio size was found does the nearest-ratio candidate become the
        // result.
        if (optimalSize == null)
            optimalSize = tempSize;

        Log.i("DBPlayer", "Last optimalSize in getOptimalSize : "
                + optimalSize.width + " / " + optimalSize.height);

        return optimalSize;
    }

    public void setCamera(Camera camera) {
        // Zero dimensions skip the override in the three-argument form, so the camera's own size
        // list stays as reported.
        setCamera(camera, 0, 0);
    }

    public void setCamera(Camera camera, int w, int h) {

        Log.i("DBPlayer", "setCamera");

        // A null camera clears mCamera but leaves mSupportedPreviewSizes from the previous camera
        // in place.
        mCamera = camera;

        if (mCamera != null) {
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            // The first entry takes the given size only when there is one: the one-argument form
            // keeps the camera's own sizes.
            if (w > 0 && h > 0) {
                mSupportedPreviewSizes.get(0).width = w;
                mSupportedPreviewSizes.get(0).height = h;
            }
            for (int i = 0; i < mSupportedPreviewSizes.size(); i++) {
                Log.i("DBPlayer", "CameraSupported Size " + i + " : " + mSupportedPreviewSizes.get(i).width + " / " + mSupportedPreviewSizes.get(i).height);
            }
        }
    }

    /**
     * Stores cameraId before capturing so that the JPEG callback and rotate apply the matching
     * front or back handling. mCamera must be set and previewing, and the JPEG arrives later on
     * the callback.
     */
    public void takePictureCamera(int cameraId) {
        mCameraId = cameraId;
        // The shutter and raw callbacks are empty, so all the work happens in the JPEG callback.
        Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
            public void onShutter() {
            }
        };

        Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] _data, Camera _camera) {

            }
        };

        // The JPEG is first written as-is so BitmapFactory and ExifInterface can read it from the
        // path. The same file is then overwritten with the rotated, re-encoded bytes. If ba stays
        // null, the second write is skipped with a caught IOException and the file keeps the
        // camera's original bytes.
        Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] _data, Camera _camera) {

                // Save the image to our standard directories
                String nowTime = DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis()).toString();
                // The name carries a timestamp to the second, so two captures within the same
                // second write the same file.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CameraCapture_" + nowTime + ".jpg");

                // Write image to disk
                byte[] ba = null;
                try {
                    FileOutputStream outStream = new FileOutputStream(file);
                    try {
                        outStream.write(_data);
                    } finally {
                        outStream.close();
                    }

                    String filename = file.getPath();

                    Bitmap myBitmap = null;
                    try {
                        myBitmap = BitmapFactory.decodeFile(filename);
                    } catch (OutOfMemoryError exception) {
                        exception.printStackTrace();
                        // After an out-of-memory error the decode is retried with inSampleSize 4,
                        // a quarter of each side: a 4000x3000 capture decodes as 1000x750.
                        System.gc();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        myBitmap = BitmapFactory.decodeFile(filename, options);
                    }
                    final ExifInterface exif = new ExifInterface(
                            filename);
                    final int exifOrientation = exif
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                    // Check Camera Id
                    Log.i("DBPlayer", "CameraID : " + mCameraId);
                    // Example: content orientation 1, an even id and EXIF ORIENTATION_NORMAL give
                    // 0 + 90 = 90, while an odd id gives -90. Any other content orientation uses
                    // only the EXIF angle.
                    int rotateDegrees = 0;
                    if (mTopLayout.getContentInfo().getOrientation() == 1) {
                        if (mCameraId % 2 == 0) {
                            // Back Camera
                            rotateDegrees = exifOrientationToDegrees(exifOrientation) + 90;
                        } else {
                            // Front Camera
                            rotateDegrees = exifOrientationToDegrees(exifOrientation) - 90;
                        }
                    } else {
                        if (mCameraId % 2 == 0) {
                            rotateDegrees = exifOrientationToDegrees(exifOrientation);
                        } else {
                            rotateDegrees = exifOrientationToDegrees(exifOrientation);
                        }
                    }
                    // rotate may add 180 for a portrait preview and also mirrors odd ids, so the
                    // final turn is not rotateDegrees alone.
                    myBitmap = rotate(myBitmap, rotateDegrees);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The new JPEG is encoded from pixels only, so the rotation is baked into the
                    // image itself.
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    ba = stream.toByteArray();

                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                // Write image to disk
                try {

                    if (ba == null) {
                        throw new IOException("No turned picture for " + file.getPath());
                    }
                    FileOutputStream outStream = new FileOutputStream(file);
                    try {
                        outStream.write(ba);
                    } finally {
                        outStream.close();
                    }

                    Log.i("DBPlayer", file.getPath());
                    // The path goes to CoreLib only after the rotated bytes have been written.
                    CoreLib.photoSetFileName(file.getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Runs whether or not saving succeeded, as does the scan broadcast, so the file is
                // scanned even when it still holds the camera's bytes.
                mTopLayout.disableCameara();

                // Broadcast Media Update
                mActivity.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                        .fromFile(file)));

            }
        };

        // Trigger picture-taking
        mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
    }

    /**
     * Only the three pure-rotation EXIF values map to an angle; normal, undefined and the flip or
     * transpose values all give 0.
     */
    public int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }

    /**
     * Rotates about the bitmap center, adding 180 for a portrait preview. Odd ids are then
     * mirrored: vertically for a portrait preview, horizontally otherwise. Each step swaps in a
     * filtered copy and recycles the old bitmap, and an out-of-memory error keeps the previous
     * one. Example: an even id, a portrait preview and 90 degrees give a 270-degree turn.
     */
    public Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();

            if (mPreviewSize.width < mPreviewSize.height) {
                m.setRotate(degrees + 180,
                        (float) bitmap.getWidth() / 2,
                        (float) bitmap.getHeight() / 2);
            } else {
                m.setRotate(degrees,
                        (float) bitmap.getWidth() / 2,
                        (float) bitmap.getHeight() / 2);
            }

            try {

                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), m, true);
                // createBitmap can hand back the source itself for an identity transform, and
                // recycling it then would destroy the result, hence the reference check.
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                // 너무 심하게 돌리다 에러나면.. 그건 에러처리 안함 ㅋ
            }
        }

        Log.i("DBPlayer", "CameraID in rotate() : " + mCameraId);

        // Runs even when degrees is 0, so front-camera captures are mirrored in every orientation.
        if (mCameraId % 2 != 0) {
            Matrix m = new Matrix();

            if (mPreviewSize.width < mPreviewSize.height) {
                m.setScale(1, -1);
            } else {
                m.setScale(-1, 1);
            }

            try {

                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                // 너무 심하게 돌리다 에러나면.. 그건 에러처리 안함 ㅋ
            }
        }

        return bitmap;
    }

    /**
     * Turns the display rotation into degrees and combines it with the sensor's mounting angle.
     * Example: a back sensor at 90 with ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and a front
     * sensor at 270 with ROTATION_0 gives 270, mirrored to 90. Below Gingerbread, where CameraInfo
     * is absent, content orientation 0 or 1 picks 0 or 90 instead.
     */
    static public void setCameraDisplayOrientation(Activity activity,
                                                   int cameraId, Camera camera, int orientation) {

        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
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
        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            if (orientation == 0)
                degrees = 0;
            else if (orientation == 1)
                degrees = 90;
            result = (degrees + 360) % 360;
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                // Front images are mirrored, so the combined angle has to turn the opposite way.
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }

            Log.i("DBPlayer", "infoOrientaion : " + info.orientation);
        }

        Log.i("DBPlayer", "setDisplayOrientation : " + result);
        Log.i("DBPlayer", "rotation : " + rotation);
        Log.i("DBPlayer", "gegrees : " + degrees);
        Log.i("DBPlayer", "camera : " + camera.toString());
        // Applied through the reflective helper below rather than a direct call.
        CameraPreview.setDisplayOrientation(camera, result);
    }

    /**
     * Uses mPreviewSize, the size chosen for the view, as the target for both the preview list and
     * the picture list, so the JPEG follows the preview's ratio whenever the camera offers one.
     */
    private Camera.Parameters setCameraPrePicSize(Camera.Parameters parameters) {
        List<Size> preSize = parameters.getSupportedPreviewSizes();

        Log.i("DBPlayer", "mPreviewSize : " + mPreviewSize.width + " / " + mPreviewSize.height);
        Size optimalSize = getOptimalSize(preSize, mPreviewSize.width, mPreviewSize.height);
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
        for (int i = 0; i < preSize.size(); i++) {
            Log.d("DBPlayer", "preview size : " + preSize.get(i).width + " / " + preSize.get(i).height);
        }

        List<Size> picSize = parameters.getSupportedPictureSizes();

        Log.i("DBPlayer", "mPreviewSize : " + mPreviewSize.width + " / " + mPreviewSize.height);
        optimalSize = getOptimalSize(picSize, mPreviewSize.width, mPreviewSize.height);
        parameters.setPictureSize(optimalSize.width, optimalSize.height);
        for (int i = 0; i < picSize.size(); i++) {
            Log.d("DBPlayer", "picture size : " + picSize.get(i).width + " / " + picSize.get(i).height);
        }

        // For a portrait preview the JPEG rotation parameter is set to 90, which the camera
        // applies to the pixels or records in EXIF; takePictureCamera later reads that EXIF value.
        if ( mPreviewSize.width < mPreviewSize.height ) {
            parameters.setRotation(90);
        }

        return parameters;
    }

    private Camera.Parameters setSize(Camera.Parameters parameters){
        Log.d("<<picture>>", "W:"+parameters.getPictureSize().width+"H:"+parameters.getPictureSize().height);
        Log.d("<<preview>>", "W:"+parameters.getPreviewSize().width+"H:"+parameters.getPreviewSize().height);
        // Reduce the picture size to its aspect ratio
        int real_w = parameters.getPictureSize().width;
        int real_h = parameters.getPictureSize().height;
        int m_real_w=0;
        int m_real_h=0;
        int soin=2;
        while(real_w>=soin && real_h>=soin){
            if(real_w%soin==0 && real_h%soin==0){
                real_w=real_w/soin;
                real_h=real_h/soin;
                m_real_w=real_w;
                m_real_h=real_h;
            }else{
                soin++;
            }
        }
        // Preview screen size settings
        List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
        int cam_w;
        int cam_h;
        int m_cam_w;
        int m_cam_h;
        for(Camera.Size size : previewSizeList){

            cam_w = size.width;
            cam_h = size.height;
            m_cam_w = 0;
            m_cam_h = 0;
            soin = 2;
            while(cam_w>=soin && cam_h>=soin){
                if(cam_w%soin==0 && cam_h%soin==0){
                    cam_w=cam_w/soin;
                    cam_h=cam_h/soin;
                    m_cam_w=cam_w;
                    m_cam_h=cam_h;
                }else{
                    soin++;
                }
            }
            // Set the rate
            if(m_real_w==m_cam_w && m_real_h==m_cam_h){
                // Size setting
                parameters.setPreviewSize(size.width, size.height);
                break;
            }
        }
        return parameters;
    }

    /**
     * Looks the method up by name at run time; any lookup or invocation exception is printed, and
     * the orientation is left unchanged.
     */
    protected static void setDisplayOrientation(Camera camera, int angle) {
        Method method;
        try {
            method = camera.getClass().getMethod("setDisplayOrientation", int.class);
            if (method != null)
                method.invoke(camera, angle);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Logs this view's bounds next to the requested child bounds, then lays the child out at those
     * coordinates, which are relative to this view.
     */
    public void layoutTest(View v, int l, int t, int r, int b) {
        Log.i("DBPlayer", "previewSizeCheck : "
                + getLeft() + " / " + getTop() + " / "
                + getWidth() + " / " + getHeight());
        Log.i("DBPlayer", "layoutTest: " + l + " / " + t + " / " + r + " / " + b);
        v.layout(l, t, r, b);
    }

}
