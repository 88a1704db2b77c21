import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The first start, as MicroEmulator runs it: loading, the language and sound prompts, splash
 * and intro at real speed, then the main menu; and the sprite renderer on a non-square image.
 */
public class StartTest {

    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        Phone.start(null);
        // With no language saved and none preset, the language list comes first.
        Phone.waitForScreen(8);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(26);
        // The intro leaves by itself after about five seconds of game time, which is real time
        // only while the host paces its ticks.
        long entered = System.currentTimeMillis();
        Phone.waitForScreen(0);
        long shown = System.currentTimeMillis() - entered;
        assertTrue("intro shown for " + shown + " ms", shown > 4000 && shown < 8000);

        // A tinted 40x20 image takes the transformed path, which reads the source row by row.
        Image target = Image.createImage(60, 30);
        Graphics g = target.getGraphics();
        OffscreenCanvas source = new OffscreenCanvas(40, 20);
        source.graphics.setColor(0x0000FF);
        source.graphics.fillRect(0, 0, 40, 20);
        Renderer r = new Renderer();
        r.setGraphics(g);
        r.setTint(0xFFFF8080);
        r.drawSprite(source, 0, 0, 0, 20);
        int[] pixel = new int[1];
        target.getRGB(pixel, 0, 1, 39, 19, 1, 1);
        assertEquals(0xFF, pixel[0] >>> 16 & 0xFF);
    }
}
