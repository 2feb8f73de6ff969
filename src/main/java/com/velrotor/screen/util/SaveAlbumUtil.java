/*
 * Two public entry points differ only in the MediaStore collection they target, images or videos,
 * and share one routine. It checks that the path is an existing file, inserts a row with the
 * file's name and MIME type, then streams the file's bytes into that row. Failures are logged or
 * printed; the caller gets no result either way.
 */
package com.velrotor.screen.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adds a file to the system album: a new MediaStore entry named after the file, holding its bytes.
 */
public class SaveAlbumUtil {
    private static final String TAG = "SaveAlbumUtil";

    public static void saveImageToAlbum(Context context, String path) {
        saveToAlbum(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static void saveVideoToAlbum(Context context, String path) {
        saveToAlbum(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    private static void saveToAlbum(Context context, String path, Uri collection) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            Log.e(TAG, "文件不存在: " + path);
            return;
        }
        File file = new File(path);
        // The MIME type lookup uses the extension lowercased, so "photo.JPG" maps to image/jpeg;
        // an extension the map does not know leaves the type null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            Log.e(TAG, "保存到相册失败: " + path);
            return;
        }
        // Copies 8 KB at a time until read returns -1; both streams are closed by the try block
        // even if copying throws.
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
