/*
 * Static, stateless converters between fastjson JSONObject and Bundle, between Bitmap and Base64
 * text or image file paths, plus matrix-based scaling and rotation of bitmaps. NotificationUtil
 * uses convertToBitmap to turn configured icon strings into bitmaps; the other methods stand
 * alone.
 */
package cn.alralio.screenrecord.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Set;

public class ConvertUtil {
    /**
     * Copies only keys whose values are booleans, numbers or strings; nested objects, arrays and
     * nulls are dropped. A BigDecimal such as 1.5 is stored as a double, so any precision beyond a
     * double is lost.
     */
    public static Bundle convertToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        if (jsonObject != null) {
            Set<String> keySet = jsonObject.keySet();
            for (String key : keySet) {
                Object value = jsonObject.get(key);
                if (value instanceof Boolean) {
                    bundle.putBoolean(key, jsonObject.getBooleanValue(key));
                } else if (value instanceof Byte) {
                    bundle.putByte(key, jsonObject.getByteValue(key));
                } else if (value instanceof Short) {
                    bundle.putShort(key, jsonObject.getShortValue(key));
                } else if (value instanceof Integer) {
                    bundle.putInt(key, jsonObject.getIntValue(key));
                } else if (value instanceof Long) {
                    bundle.putLong(key, jsonObject.getLongValue(key));
                } else if (value instanceof Float) {
                    bundle.putFloat(key, jsonObject.getFloatValue(key));
                } else if (value instanceof Double || value instanceof BigDecimal) {
                    bundle.putDouble(key, jsonObject.getDoubleValue(key));
                } else if (value instanceof String){
                    bundle.putString(key, jsonObject.getString(key));
                }
            }
        }

        return bundle;
    }

    /**
     * Copies every key with its value object as it is; a null bundle gives an empty JSONObject.
     */
    public static JSONObject convertBundle(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                jsonObject.put(key, bundle.get(key));
            }
        }
        return jsonObject;
    }

    /**
     * 将base64编码字符串或文件路径转bitmap
     * @param base64 base64编码字符串或图片文件路径
     * @return Bitmap，输入为空或不是图片时返回null
     */
    public static Bitmap convertToBitmap(String base64) {
        if (!TextUtils.isEmpty(base64)) {
            // The suffix test ignores case but the original string is passed on, so
            // "/sdcard/Icon.PNG" is read from that exact path; decodeFile returns null when the
            // file is missing or is not an image.
            String base64Temp = base64.toLowerCase();
            if (base64Temp.endsWith(".png") || base64Temp.endsWith(".jpg") || base64Temp.endsWith(".jpeg")) {
                return BitmapFactory.decodeFile(base64);
            }
            // Base64.decode throws IllegalArgumentException on malformed input, which gives null
            // like any other input that is not an image.
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // Valid Base64 that is not image data still yields null, from decodeByteArray.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 将bitmap转base64编码字符串
     * @param bitmap Bitmap
     * @return base64编码字符串，bitmap为空或转换失败时返回null
     */
    public static String convertBitmap(Bitmap bitmap) {
        String base64 = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                // Output is always JPEG at quality 100, so any transparency in the bitmap is lost.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // DEFAULT inserts line breaks into the text; convertToBitmap decodes with the same
                // flag, so the two methods round-trip.
                base64 = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.flush();
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return base64;
    }

    /**
     * Stretches each axis independently to exactly dst_w by dst_h: 200 x 100 scaled to 100 x 100
     * uses factors 0.5 and 1.0. Filtering is on, and a null bitmap gives null.
     */
    public static Bitmap imageScale(Bitmap bitmap, int dst_w, int dst_h) {
        if (bitmap != null) {
            int src_w = bitmap.getWidth();
            int src_h = bitmap.getHeight();
            float scale_w = ((float) dst_w) / src_w;
            float scale_h = ((float) dst_h) / src_h;
            Matrix matrix = new Matrix();
            matrix.postScale(scale_w, scale_h);
            return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
        }
        return null;
    }
    /**
     * Scales as imageScale does, then rotates; createBitmap sizes the result to the rotated
     * bounds, so 200 x 100 scaled to 100 x 50 and turned 90 degrees comes out 50 x 100.
     */
    public static Bitmap imageScaleRotate(Bitmap bitmap, int dst_w, int dst_h, float degrees) {
        if (bitmap != null) {
            int src_w = bitmap.getWidth();
            int src_h = bitmap.getHeight();
            float scale_w = ((float) dst_w)/ src_w;
            float scale_h = ((float) dst_h)/ src_h;
            Matrix matrix = new Matrix();
            matrix.postScale(scale_w, scale_h);
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
        }
        return null;
    }
    /**
     * Rotation only, at the source size. 90 or 270 degrees swap width and height, and other angles
     * enlarge the bounds to fit the corners.
     */
    public static Bitmap imageRotate(Bitmap bitmap, float degrees) {
        if (bitmap != null) {
            int src_w = bitmap.getWidth();
            int src_h = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
        }
        return null;
    }
}
