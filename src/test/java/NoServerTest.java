/*
 * Starts the MIDlet with no server, expects the loading screen to hold an IOException, then paints
 * the canvas into a 176 by 220 image and looks for a pixel of colour 0x960000.
 */
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NoServerTest {
	@Test
	public void loadingScreenShowsTheErrorWhenNoServerListens() throws Exception {
		Phone.start(false);
		assertTrue(Phone.canvas.hasError && Phone.canvas.loading);
		assertTrue(Phone.canvas.exception instanceof java.io.IOException);
		Image screen = Image.createImage(176, 220);
		Phone.serially(() -> Phone.canvas.paint(screen.getGraphics()));
		int[] pixels = new int[176 * 220];
		screen.getRGB(pixels, 0, 176, 0, 0, 176, 220);
		assertTrue("error text drawn", Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0x960000));
	}
}
