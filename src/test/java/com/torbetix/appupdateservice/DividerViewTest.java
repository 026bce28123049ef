/*
 * Draws a DividerView into a bitmap with Robolectric's native graphics. It reads single-pixel
 * strips along and across the line to check its colour, dash, gap, thickness and centring in both
 * orientations.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torbetix.ui.custumUI.DividerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class DividerViewTest {

    private static Bitmap draw(String orientation, int width, int height) {
        DividerView view = new DividerView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dividerColor, "#FF00FF00")
                .addAttribute(R.attr.dividerDashWidth, "6px")
                .addAttribute(R.attr.dividerGapWidth, "2px")
                .addAttribute(R.attr.dividerLineWidth, "4px")
                .addAttribute(R.attr.dividerOrientation, orientation)
                .build());
        // layout gives the view its size without a parent; the new ARGB bitmap starts fully
        // transparent, so undrawn pixels read 0.
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixels from (x, y) on by (dx, dy): # in the line's colour, . where nothing is drawn. */
    private static String pixels(Bitmap bitmap, int x, int y, int dx, int dy) {
        StringBuilder pixels = new StringBuilder();
        for (; x < bitmap.getWidth() && y < bitmap.getHeight(); x += dx, y += dy) {
            int pixel = bitmap.getPixel(x, y);
            // Any pixel that is neither the exact colour nor fully transparent shows as ?, so
            // blended or wrong-coloured edges fail the comparison.
            pixels.append(pixel == 0xFF00FF00 ? '#' : pixel == 0 ? '.' : '?');
        }
        return pixels.toString();
    }

    @Test
    public void drawsADashedLineAcrossOrDownTheMiddleInItsColourDashGapAndThickness() {
        Bitmap horizontal = draw("horizontal", 24, 20);
        // Along y = 10 of a 24 px wide view: a 6 px dash and a 2 px gap, repeated three times to
        // fill 24.
        assertEquals("######..######..######..", pixels(horizontal, 0, 10, 1, 0));
        // Down x = 1 of a 20 px high view, the 4 px line covers rows 8 to 11, centred on 10.
        assertEquals("........####........", pixels(horizontal, 1, 0, 0, 1));

        Bitmap vertical = draw("vertical", 20, 24);
        // The vertical case is the same pair of strips with x and y swapped.
        assertEquals("######..######..######..", pixels(vertical, 10, 0, 0, 1));
        assertEquals("........####........", pixels(vertical, 0, 1, 1, 0));
    }
}
