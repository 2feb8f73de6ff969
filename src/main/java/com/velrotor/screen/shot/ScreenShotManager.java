/*
 * Captures the screen in two ways. The view path copies the activity's decor-view drawing cache
 * into a bitmap and reports at once, covering only this app's window. The projection path launches
 * the system screen-capture consent intent. When the result comes back through onActivityResult,
 * it mirrors the display into an ImageReader, reads one frame after a short delay, crops off row
 * padding, and reports the image or a saved file. The callback and image path are kept in fields
 * between request and result, and onCallback clears the callback after its single delivery.
 */
package com.velrotor.screen.shot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.velrotor.screen.util.BitmapUtil;
import com.velrotor.screen.util.CallbackUtil;
import cn.alralio.screenrecord.util.ConvertUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.nio.ByteBuffer;

public class ScreenShotManager {
    /**
     * onActivityResult acts only on this request code. Because the module forwards every result to
     * several managers, it must not collide with codes the other result handlers act on.
     */
    private final static int REQ_CODE_SCREENSHOT = 998;

    private static ScreenShotManager instance;
    public static ScreenShotManager getInstance() {
        if (instance == null) {
            synchronized (ScreenShotManager.class) {
                if (instance == null) {
                    instance = new ScreenShotManager();
                }
            }
        }
        return instance;
    }

    /**
     * Holds the JavaScript callback of the latest request. A new request overwrites one still
     * waiting for consent, so only the newest request hears a result.
     */
    private UniJSCallback mScreenShotCallback = null;
    /**
     * Set by both projection requests and read in onActivityResult; the view-based methods neither
     * set nor read it.
     */
    private String mImagePath = null;//空表示不保存到本地

    private ScreenShotManager() {
    }

    /**
     * Runs synchronously: the bitmap is converted with ConvertUtil and sent as onSuccess data, and
     * it is recycled only after onCallback returns.
     */
    public void takeScreenShot(Activity activity, UniJSCallback screenShotCallback) {
        mScreenShotCallback = screenShotCallback;
        if (activity == null) {
            onCallback("onFailed", null);
        } else {
            Bitmap bitmap = ScreenShotManager.takeScreenShot(activity);
            if (bitmap != null) {
                onCallback("onSuccess", ConvertUtil.convertBitmap(bitmap));
                bitmap.recycle();
            } else {
                onCallback("onFailed", null);
            }
        }
    }

    /**
     * A null or empty path fails before any capture. On success the reported data is the given
     * path, not image data.
     */
    public void takeScreenShotWithFile(Activity activity, String filePath, UniJSCallback screenShotCallback) {
        mScreenShotCallback = screenShotCallback;
        if (activity == null || TextUtils.isEmpty(filePath)) {
            onCallback("onFailed", null);
        } else {
            Bitmap bitmap = ScreenShotManager.takeScreenShot(activity);
            if (bitmap != null) {
                BitmapUtil.saveBitmap(bitmap, filePath);
                onCallback("onSuccess", filePath);
                bitmap.recycle();
            } else {
                onCallback("onFailed", null);
            }
        }
    }

    /**
     * Resets mImagePath so a path left by an earlier takeScreenCaptureWithFile is not reused. Only
     * the consent intent is launched here; the result arrives through onActivityResult.
     */
    public void takeScreenCapture(Activity activity, UniJSCallback screenShotCallback) {
        mScreenShotCallback = screenShotCallback;
        if (activity == null) {
            onCallback("onFailed", null);
        } else {
            mImagePath = null;//不保存到本地
            MediaProjectionManager projectionManager = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQ_CODE_SCREENSHOT);
        }
    }

    /**
     * Stores the path for onActivityResult to save into; like takeScreenCapture, it only launches
     * the consent intent here.
     */
    public void takeScreenCaptureWithFile(Activity activity, String filePath, UniJSCallback screenShotCallback) {
        mScreenShotCallback = screenShotCallback;
        if (activity == null || TextUtils.isEmpty(filePath)) {
            onCallback("onFailed", null);
        } else {
            mImagePath = filePath;
            MediaProjectionManager projectionManager = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQ_CODE_SCREENSHOT);
        }
    }

    /**
     * Public and static, so it can be used without the singleton. It draws from the view's drawing
     * cache at its measured size, so only this window's own views are captured. A view with zero
     * measured width or height makes Bitmap.createBitmap throw IllegalArgumentException rather
     * than return null.
     */
    public static Bitmap takeScreenShot(Activity activity) {
        View dView = activity.getWindow().getDecorView();
        dView.setDrawingCacheEnabled(true);
        dView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(dView.getDrawingCache(),0,0,dView.getMeasuredWidth(),dView.getMeasuredHeight());
        // The cache is disabled and destroyed after the copy so it is not kept between calls.
        dView.setDrawingCacheEnabled(false);
        dView.destroyDrawingCache();
        return bitmap;
    }

    /**
     * Returns early for a null context or another request code. The ImageReader and VirtualDisplay
     * both use the default display's pixel size and density, so each frame matches the reader's
     * buffer. Every object created here is released after the single read, so each capture needs
     * its own consent.
     */
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (context != null && requestCode == REQ_CODE_SCREENSHOT) {

            final DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            final int screenWidth = metrics.widthPixels;
            final int screenHeight = metrics.heightPixels;

            // Suppresses the lint check on passing a PixelFormat constant where an ImageFormat is
            // expected. A maxImages of 2 lets acquireLatestImage drop an older frame and keep the
            // newest.
            @SuppressLint("WrongConstant")
            final ImageReader imageReader = ImageReader.newInstance(screenWidth,screenHeight, PixelFormat.RGBA_8888, 2);

            MediaProjectionManager projectionManager = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            final MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {//用户拒绝了截屏授权
                // The reader was created before this check, so it is closed on this path too.
                imageReader.close();
                onCallback("onFailed", null);
                return;
            }
            // AUTO_MIRROR makes the virtual display copy the default display's content into the
            // reader's surface.
            final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                    screenWidth, screenHeight,
                    metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null, null);

            // The 100 ms delay gives the virtual display time to render a frame; if none has
            // arrived, image is null and the capture fails. The Handler binds to the calling
            // thread's Looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Image image = null;
                    try {
                        image = imageReader.acquireLatestImage();
                        if (image != null) {
                            final Image.Plane[] planes = image.getPlanes();
                            final ByteBuffer buffer = planes[0].getBuffer();
                            final int width = image.getWidth();
                            final int height = image.getHeight();
                            final int pixelStride = planes[0].getPixelStride();
                            final int rowStride = planes[0].getRowStride();
                            // Rows can be longer than width*pixelStride. Example: width 1080,
                            // pixelStride 4, rowStride 4352 gives 32 bytes of padding, so the
                            // temp is 1088 pixels wide to match the buffer layout.
                            final int rowPadding = rowStride - pixelStride * width;
                            Bitmap temp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                            // ARGB_8888 bitmaps store each pixel's bytes in R, G, B, A order in
                            // memory, so the RGBA_8888 buffer copies in without conversion.
                            temp.copyPixelsFromBuffer(buffer);

                            // Copy cropped to the image width, without the padding; temp is not
                            // recycled here.
                            Bitmap bitmap = Bitmap.createBitmap(temp, 0, 0, width, height);

                            // A non-empty path means the file variant was requested: save the
                            // image and report the path. Otherwise the converted bitmap is
                            // reported.
                            if (!TextUtils.isEmpty(mImagePath)) {
                                BitmapUtil.saveBitmap(bitmap, mImagePath);
                                onCallback("onSuccess", mImagePath);
                            } else {
                                onCallback("onSuccess", ConvertUtil.convertBitmap(bitmap));
                            }

                            bitmap.recycle();
                        } else {
                            onCallback("onFailed", null);
                        }
                    } catch (Exception e) {
                        // Any failure while reading, converting or saving is reported as onFailed,
                        // and the finally block still releases the capture objects.
                        e.printStackTrace();
                        onCallback("onFailed", null);
                    } finally {
                        if (image != null) {
                            image.close();
                        }
                        if (imageReader != null) {
                            imageReader.close();
                        }
                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                        }
                        imageReader.setOnImageAvailableListener(null, null);
                        // Stopping the projection ends this consent, so the next capture launches
                        // the consent intent again.
                        mediaProjection.stop();
                    }
                }
            }, 100);
        }
    }

    /**
     * Passes the type (onSuccess or onFailed) and data to CallbackUtil, then nulls the callback so
     * each request gets at most one result.
     */
    private void onCallback(String type, Object data) {
        CallbackUtil.onCallback(type, data, mScreenShotCallback);
        mScreenShotCallback = null;
    }
}
