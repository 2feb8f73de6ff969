/*
 * Checks ConvertUtil's conversions under Robolectric with native graphics: JSON to Bundle and
 * back, Bitmap to its encoded form and back, decoding a Bitmap from PNG and JPEG files, and the
 * sizes produced by scaling and rotating. It also checks the label returned by
 * NotificationUtil.getAppName.
 */
package cn.alralio.screenrecord.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertUtilTest {
    @Test
    public void bundlesKeepScalarsOnly() {
        JSONObject json = new JSONObject();
        json.put("on", true);
        json.put("count", 3);
        json.put("size", 5000000000L);
        json.put("ratio", 1.5);
        json.put("name", "录屏");
        json.put("nested", new JSONObject());
        json.put("missing", null);

        Bundle bundle = ConvertUtil.convertToBundle(json);
        // Only scalar values make it into the Bundle: the nested object and the null entry are
        // dropped, while the long beyond int range is kept.
        assertEquals(new HashSet<>(Arrays.asList("on", "count", "size", "ratio", "name")), bundle.keySet());
        assertEquals(1.5, bundle.getDouble("ratio"), 0);
        json.remove("nested");
        json.remove("missing");
        // With the two dropped keys removed, the round trip must give back an equal JSON object,
        // so the long and the double return with their types unchanged.
        assertEquals(json, ConvertUtil.convertBundle(bundle));
    }

    @Test
    public void bitmapsConvertBothWays() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Bitmap decoded = ConvertUtil.convertToBitmap(ConvertUtil.convertBitmap(bitmap));
        assertEquals(40, decoded.getWidth());
        assertEquals(20, decoded.getHeight());
        // A tolerance of 4 on the red channel allows a small drift from encoding and decoding the
        // solid red fill.
        assertEquals(255, Color.red(decoded.getPixel(20, 10)), 4);

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The upper-case .PNG name and the .jpg name check that decoding from a path works for
        // both formats.
        for (String name : new String[]{"a.PNG", "a.jpg"}) {
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(name.endsWith("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            }
            assertEquals(40, ConvertUtil.convertToBitmap(file.getPath()).getWidth());
        }
        // An empty path and a null bitmap give null rather than throwing.
        assertNull(ConvertUtil.convertToBitmap(""));
        assertNull(ConvertUtil.convertBitmap(null));
    }

    @Test
    public void scaleAndRotateGiveTheirSizes() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // From a 200x100 bitmap: scaling to 100x100 does not keep the 2:1 ratio, the rotating
        // scale with 90 degrees comes out 50 wide and 100 tall, and a plain 90 degree turn swaps
        // 200x100 into 100x200.
        assertSize(100, 100, ConvertUtil.imageScale(bitmap, 100, 100));
        assertSize(50, 100, ConvertUtil.imageScaleRotate(bitmap, 100, 50, 90));
        assertSize(100, 200, ConvertUtil.imageRotate(bitmap, 90));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void appNameIsTheLabel() {
        assertEquals("Velrotor", NotificationUtil.getAppName(RuntimeEnvironment.getApplication()));
    }
}
