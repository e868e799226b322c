/*
 * Draws "Level" into a 240 by 60 image with the BOTTOM | LEFT anchor and finds the first and last
 * rows that hold any non-white pixel. The check passes only if the text starts at row 40 or lower
 * and reaches row 50 or lower.
 */
package veldator.j2me.graphics;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

public class BitmapFontTest {

    @Test
    public void wrappedTextAlignedToTheBottomOfItsContainer() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader"});
        BitmapFont font = BitmapFont.load(z.veldator.j2me.util.ResourceLoader.getInstance().loadBytes("f1.ajofont"));
        Image image = Image.createImage(240, 60);
        font.drawWrappedText(image.getGraphics(), "Level", 0, 0, 240, 60, Graphics.BOTTOM | Graphics.LEFT);
        int[] pixels = new int[240 * 60];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 60);
        // With these starting values, an image with no drawn pixel fails both parts of the check.
        int top = 60, bottom = -1;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != 0xFFFFFFFF) {
                // i / 240 gives the row, e.g. index 12000 is row 50.
                top = Math.min(top, i / 240);
                bottom = Math.max(bottom, i / 240);
            }
        }
        assertTrue("text from row " + top + " to " + bottom, top >= 40 && bottom >= 50);
    }
}
