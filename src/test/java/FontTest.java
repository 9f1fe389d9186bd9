/*
 * Boots to the main menu, stops the game loop and points Font's textGraphics at a black 128x20
 * off-screen image. Each test then draws through Font by reflection and reads the pixels back:
 * extent gives the lit columns for alignment and clipping, and pixels gives the colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Text and bank frames drawn by the game's Font land where asked: aligned, in the colour asked, clipped. */
public class FontTest {
    private GameHost game;
    private Image image;

    /** Boots to the main menu (banks loaded), then stops the game's loop so only the test draws. */
    @Before
    public void start() throws Exception {
        game = GameHost.start();
        game.toMainMenu();
        game.stop();
        Thread.sleep(300);
        clear();
    }

    /**
     * A new black image for each draw, since extent counts every non-black pixel, including any
     * left by earlier text.
     */
    private void clear() {
        image = Image.createImage(128, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 20);
        game.set("Font", "textGraphics", g);
    }

    private int[] pixels() {
        int[] rgb = new int[128 * 20];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 20);
        return rgb;
    }

    /** Left, right and width of the lit pixels. */
    private int[] extent() {
        int[] rgb = pixels();
        // A blank image gives {128, -1}.
        int min = 128;
        int max = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                // The array is row-major with width 128, so i % 128 is the column.
                min = Math.min(min, i % 128);
                max = Math.max(max, i % 128);
            }
        }
        return new int[] { min, max };
    }

    private void text(int style, String s) throws Exception {
        game.call("Font", "setStyle", Integer.valueOf(style));
        // Draws at x 64, y 5 in the style just set.
        game.call("Font", "drawText", s.getBytes("ISO-8859-1"), Integer.valueOf(-1), Integer.valueOf(64), Integer.valueOf(5));
    }

    @Test
    public void textIsLeftCentredOrRightAligned() throws Exception {
        text(256, "GEMS");
        int[] left = extent();
        assertTrue("left " + left[0], left[0] >= 64 && left[0] <= 65);
        clear();
        text(768, "GEMS");
        int[] right = extent();
        assertTrue("right " + right[1], right[1] <= 64 && right[1] >= 61);
        clear();
        text(512, "GEMS");
        int[] centre = extent();
        // Ends that sum to about 128 put the midpoint at 64, for example 50..78.
        assertTrue("centre " + centre[0] + ".." + centre[1], Math.abs(centre[0] + centre[1] - 128) <= 2);
        // Alignment only shifts the text, so its width must stay the same.
        assertEquals(left[1] - left[0], centre[1] - centre[0]);
    }

    @Test
    public void inGameTextTakesTheColourAsked() throws Exception {
        game.call("Font", "setStyle", Integer.valueOf(0x2000 | 0x100));
        game.call("Font", "setForeground", Integer.valueOf(0xff0000));
        game.call("Font", "drawText", "GEMS".getBytes("ISO-8859-1"), Integer.valueOf(-1), Integer.valueOf(10), Integer.valueOf(5));
        int lit = 0;
        for (int p : pixels()) {
            if ((p & 0xffffff) != 0) {
                // Every lit pixel must be exactly the foreground colour, with alpha ignored.
                assertEquals(0xff0000, p & 0xffffff);
                lit++;
            }
        }
        assertTrue(lit > 0);
    }

    @Test
    public void bankFramesKeepTheClipAsked() throws Exception {
        Object bank = ((Object[]) game.get("Font", "fonts"))[0];
        // The assertions below rely on this leaving a 20-wide area at the origin, so frame 54
        // drawn at x 19 keeps only its column 19, while drawAt is expected to reach past it.
        game.call("Font", "fillArea", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(20), Integer.valueOf(20));
        bank.getClass().getMethod("drawSprite", int.class, int.class, int.class).invoke(bank, 54, 19, 5);
        int[] clipped = extent();
        assertTrue("drawn " + clipped[0] + ".." + clipped[1], clipped[0] == 19 && clipped[1] == 19);
        bank.getClass().getMethod("drawAt", int.class, int.class, int.class).invoke(bank, 54, 19, 5);
        assertTrue("drawAt clips to the screen", extent()[1] > 19);
    }
}
