package com.fensatra.t1fx.goods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.fensatra.t1fx.activity.GoodsAddActivity;
import com.fensatra.t1fx.activity.GoodsDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoodsPictureTest {
    /** A picture picked from the gallery while editing is uploaded with the save and shows in the details. */
    @Test
    public void uploadedPictureShows() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickText("商品信息");
            app.step("wait 1000");
            app.clickText("康师傅红烧牛肉面");
            android.graphics.drawable.Drawable before = ((ImageView) app.findById("imageView")).getDrawable();
            app.clickId("action_view");
            app.clickText("编辑");
            assertTrue(app.top() instanceof GoodsAddActivity);
            app.clickId("pic");
            app.clickText("选择相册");
            app.clickText("确定");
            // The gallery (another app) returns a picture.
            File png = new File(app.top().getCacheDir(), "gallery.png");
            Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            bm.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ReflectionHelpers.callInstanceMethod(app.top(), "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(int.class, 2),
                    ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().setData(Uri.fromFile(png))));
            app.step("wait 1000");
            app.clickId("action_view");
            app.step("wait 1000");
            assertEquals("修改成功", app.toast());
            assertTrue(app.top() instanceof GoodsDescription);
            app.step("wait 1500");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "http://" + m.backend.address() + "/Imge.api?UID=1/DBFX_SF&Prod=2").openConnection();
            assertTrue("stored on the server: " + c.getContentType(), c.getContentType().startsWith("image/"));
            // The details reload the picture from the server after the save (Glide, Imge.api).
            android.graphics.drawable.Drawable after = ((ImageView) app.findById("imageView")).getDrawable();
            assertTrue("the uploaded picture shows", after != null && after != before);
        }
    }

}
