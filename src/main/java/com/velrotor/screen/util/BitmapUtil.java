/*
 * Writes a Bitmap to a path, creating any missing parent folders first, and returns whether
 * compression succeeded; exceptions while opening or writing are printed and give false.
 */
package com.velrotor.screen.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    /**
     * 保存图片到指定路径，.png为PNG格式，其他为JPEG格式
     * @param bitmap Bitmap
     * @param path 保存路径
     * @return 是否保存成功
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        // Case is ignored, so "a.PNG" is saved as PNG, while "a.jpg" or a name with no extension
        // is saved as JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
