/*
 * Writes a solid red 8×8 PNG to a temporary file, then edits 可口可乐 and chooses a gallery picture,
 * which the pick step answers with that file. It saves and opens the goods' picture screen. The
 * first pixel of the shown bitmap must be near pure red. The temporary file is removed whether the
 * test passes or fails.
 */
package com.fensatra.t1fx.goods;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.fensatra.t1fx.activity.ImageDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes the bitmap hold real pixel values, which the colour check below
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoodsPictureTest {
    /** 编辑 → 选择相册: the gallery's picture (the pick step) is uploaded with the save and shows on the goods' picture screen. */
    @Test
    public void pickedPictureShows() throws Exception {
        File png = File.createTempFile("gallery", ".png");
        // A solid red image makes any pixel usable for the check, so pixel (0, 0) suffices.
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 8, 8);
        ImageIO.write(red, "png", png);
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickText("商品信息");
            app.step("wait 1000");
            app.clickText("可口可乐");
            app.step("wait 1000");
            app.clickId("action_view");
            app.clickText("编辑");
            app.clickId("pic");
            // 选择相册 and 确定 start the gallery request, and pick then answers it with the file's
            // path.
            app.clickText("选择相册");
            app.clickText("确定");
            app.pick(png.getPath());
            app.clickId("action_view");
            // Gives the upload and save time to finish before the toast is read.
            app.step("wait 2000");
            assertEquals("修改成功", app.toast());
            // Closing the menu is needed before the detail screen's picture view can be tapped.
            app.back();  // the 转发/编辑 menu is still open over the details
            app.clickId("imageView");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof ImageDetail);
            Drawable shown = ((ImageView) app.findById("imageView")).getDrawable();
            // A drawable that is not a BitmapDrawable yields 0, which is black, so the colour
            // check fails.
            int pixel = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getPixel(0, 0) : 0;
            // the app keeps the picture as JPEG: red, give or take a step
            assertTrue("the picked picture shows: " + shown + " " + Integer.toHexString(pixel),
                    Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        } finally {
            // Runs in finally, so the temporary file goes even when an assertion fails.
            png.delete();
        }
    }
}
