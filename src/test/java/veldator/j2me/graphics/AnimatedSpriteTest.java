/*
 * Builds a sprite stream by hand with 129 frames, so that a frame index and a frame width both
 * exceed 127. It then draws that frame and checks its last pixel. The frame is only drawn at the
 * right place if both values are read as unsigned bytes.
 */
package veldator.j2me.graphics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

public class AnimatedSpriteTest {

    @Test
    public void rleFrameOfIndexAndWidthAbove127WithByteIndices() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(129);
        for (int i = 0; i < 129; i++) {
            // Frames 0 to 127 are 1 by 1; frame 128 is 130 by 1, and 130 read as a signed byte
            // would be -126.
            out.writeByte(i < 128 ? 1 : 130);
            out.writeByte(1);
        }
        // One palette of one colour, opaque red in ARGB4444, and no run-length bits.
        out.write(new byte[] {1, 1, 0, (byte) 0xFF, 0});
        // The 258 data bytes are the 128 one-pixel frames plus the 130 pixels of the last frame;
        // offset i places frame 128 at bytes 128 to 257.
        out.writeInt(258);
        for (int i = 0; i < 129; i++) {
            out.writeInt(i);
        }
        out.write(new byte[258]);
        // One sequence: frame 128 at 0, 0; no animations.
        out.write(new byte[] {0, 1, 0, 1, (byte) 128, 0, 0, 0, 0});
        AnimatedSprite sprite = new AnimatedSprite(bytes.toByteArray(), 0, false);

        // The headless emulator must run before lcdui Image objects can be made.
        Headless.main(new String[] {"--usesystemclassloader"});
        Image image = Image.createImage(130, 1);
        sprite.drawSequence(image.getGraphics(), 0, 0, 0, (byte) 0);
        int[] pixel = new int[1];
        // Column 129 is the last pixel of the 130-wide frame, reached only if its width was read
        // as 130.
        image.getRGB(pixel, 0, 1, 129, 0, 1, 1);
        assertEquals(0xFFFF0000, pixel[0]);
    }
}
