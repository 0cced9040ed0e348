/*
 * Integration tests that show a J3DViewer in TestHost at 160x120 with a generated sample model.
 * They drive it through direct mouse and key listener calls and through its page-script methods,
 * then inspect its frame buffer and fields. writeSite builds the temporary site once per class,
 * and start replaces any running viewer, appends the Model parameter and waits for initialisation
 * and for drawing to settle. Frames keep arriving between polls of frameCount, so the assertions
 * depend on settle and on fixed sleeps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/* J3DViewer in its host, driven the way a visitor and the page's script drive it */
public class J3DViewerTest {
	/**
	 * The exact colour of the empty background in the default site; model, count and blended all
	 * compare against it.
	 */
	static final int BACK = 0xff000000 | 5267568;
	/**
	 * Pixel indices with rows taken as 161 long; BELOW is 25 rows under BALL in the same column.
	 */
	static final int BALL = 60 * 161 + 101;
	static final int BELOW = 85 * 161 + 101;
	/**
	 * Name and value pairs, like every argument of start.
	 */
	static final String[] SHADOW = { "SoftShadowEnable", "true", "SoftShadowDistance", "20", "InitRotAngle", "0,-20,0" };
	static File folder;
	J3DViewer viewer;

	@BeforeClass
	public static void writeSite() throws Exception {
		folder = Files.createTempDirectory("site").toFile();
		ModelWriter.sample().write(new File(folder, "sample.zip"), null);
		// Read from web/ relative to the working directory, so the tests must run from the project
		// root.
		Files.copy(new File("web/LitColor.jpg").toPath(), new File(folder, "LitColor.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
		ImageIO.write(ModelWriter.checker(4, Color.RED, Color.GREEN), "png", new File(folder, "back.png"));
		ImageIO.write(ModelWriter.checker(8, Color.WHITE, Color.WHITE), "png", new File(folder, "icon.png"));
	}

	@After
	public void stop() {
		// Hides the host window as well, so each start begins with a fresh window.
		if (viewer != null) {
			viewer.stop();
			viewer.getParent().setVisible(false);
		}
	}

	J3DViewerTest start(String... parameters) throws Exception {
		// Only one viewer runs at a time, which lets a single test call start several times.
		stop();
		String[] all = Arrays.copyOf(parameters, parameters.length + 2);
		all[parameters.length] = "Model";
		all[parameters.length + 1] = "sample.zip";
		viewer = TestHost.show(new J3DViewer(), folder, 160, 120, all);
		viewer.init();
		viewer.start();
		// Waits up to 100 times 50 ms; reaching the limit does not fail here, since later
		// assertions would.
		for (int i = 0; i < 100 && !viewer.initialized; i++) {
			Thread.sleep(50);
		}
		settle();
		return this;
	}

	/* Waits until the viewer stops drawing new frames */
	void settle() throws Exception {
		// Returns once two frames have been drawn since entry, or, from the seventh poll on, after
		// a 50 ms poll in which no frame arrived; it gives up silently after 60 polls, about 3
		// seconds.
		int first = viewer.frameCount;
		for (int i = 0; i < 60; i++) {
			int frames = viewer.frameCount;
			Thread.sleep(50);
			if (frames - first >= 2 || (i >= 6 && frames == viewer.frameCount)) {
				return;
			}
		}
	}

	int[] pixels() {
		// Cloned so that frames drawn later do not change the snapshot.
		return viewer.frameBuffer.getPixels().clone();
	}

	static int count(int[] pixels, int color) {
		int count = 0;
		for (int pixel : pixels) {
			count += pixel == color ? 1 : 0;
		}
		return count;
	}

	Rectangle model() {
		// Bounding box of every non-background pixel, or null when the frame is only background.
		Rectangle bounds = null;
		int[] pixels = pixels();
		int width = viewer.frameBuffer.getWidth();
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] != BACK) {
				Rectangle pixel = new Rectangle(i % width, i / width, 1, 1);
				bounds = bounds == null ? pixel : bounds.union(pixel);
			}
		}
		return bounds;
	}

	void mouse(int id, int x, int y, int modifiers) {
		// Events are passed straight to the listener methods rather than through the AWT event
		// queue.
		MouseEvent event = new MouseEvent(viewer, id, System.currentTimeMillis(), modifiers, x, y, 1, false);
		if (id == MouseEvent.MOUSE_PRESSED) {
			viewer.mousePressed(event);
		} else if (id == MouseEvent.MOUSE_DRAGGED) {
			viewer.mouseDragged(event);
		} else {
			viewer.mouseReleased(event);
		}
	}

	void drag(int x0, int y0, int x1, int y1, int key) throws Exception {
		if (key != 0) {
			// The modifier is delivered as a key press to the viewer; the mouse events carry only
			// the button mask.
			viewer.keyPressed(new KeyEvent(viewer, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		}
		mouse(MouseEvent.MOUSE_PRESSED, x0, y0, InputEvent.BUTTON1_MASK);
		for (int i = 1; i <= 5; i++) {
			// Five evenly spaced moves 40 ms apart: (80,60) to (110,70) passes (86,62), (92,64),
			// (98,66), (104,68) and (110,70).
			mouse(MouseEvent.MOUSE_DRAGGED, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, InputEvent.BUTTON1_MASK);
			Thread.sleep(40);
		}
		mouse(MouseEvent.MOUSE_RELEASED, x1, y1, InputEvent.BUTTON1_MASK);
		if (key != 0) {
			viewer.keyReleased(new KeyEvent(viewer, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		}
		settle();
	}

	@Test
	public void dragRotatesShiftDragPansCtrlDragZoomsUpToTheModel() throws Exception {
		start();
		int[] first = pixels();
		Rectangle before = model();
		drag(80, 60, 110, 70, 0);
		assertFalse(Arrays.equals(first, pixels()));
		// A plain drag rotates, so the frame changes while the distance stays at its start value.
		assertEquals(500, viewer.modelZ, 0);
		before = model();
		drag(40, 60, 120, 60, KeyEvent.VK_SHIFT);
		assertTrue(model().x > before.x + 20);
		int covered = pixels().length - count(pixels(), BACK);
		for (int i = 0; i < 4; i++) {
			// Four control-drags downward move the model toward the camera until it stops at
			// centerZ plus 1.1 times modelRadius, and it then covers more pixels.
			drag(80, 10, 80, 110, KeyEvent.VK_CONTROL);
		}
		assertEquals(viewer.centerZ + viewer.modelRadius * 1.1f, viewer.modelZ, 1e-3);
		assertTrue(pixels().length - count(pixels(), BACK) > covered);
	}

	@Test
	public void controlIconsDragAndTheResetIconRestoresTheStart() throws Exception {
		start("RotCtrlIcon", "icon.png,0,0", "ZomCtrlIcon", "icon.png,20,0", "PanCtrlIcon", "icon.png,40,0", "RstCtrlIcon",
				"icon.png,60,0");
		int[] first = pixels();
		// Each drag starts at x+4, y 4 inside an icon placed by its parameter: the pan icon at 40,
		// zoom at 20 and rotate at 0.
		drag(44, 4, 74, 4, 0);
		assertTrue(viewer.modelX > 20);
		drag(24, 4, 24, 40, 0);
		assertTrue(viewer.modelZ < 450);
		drag(4, 4, 30, 30, 0);
		assertFalse(Arrays.equals(first, pixels()));
		// A click on the reset icon at 60 must restore the position and the exact first frame.
		mouse(MouseEvent.MOUSE_PRESSED, 64, 4, InputEvent.BUTTON1_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, 64, 4, InputEvent.BUTTON1_MASK);
		settle();
		assertEquals(0, viewer.modelX, 0);
		assertEquals(500, viewer.modelZ, 0);
		assertArrayEquals(first, pixels());
	}

	@Test
	public void modelPositionAngleAndFieldOfViewPlaceTheModel() throws Exception {
		Rectangle normal = start().model();
		int[] first = pixels();
		Rectangle moved = start("ModelPosition", "60,0,500").model();
		assertTrue(moved.x > normal.x + 10 && Math.abs(moved.width - normal.width) < 3);
		assertTrue(start("ModelPosition", "0,0,1000").model().width < normal.width * 0.6);
		assertTrue(start("FieldOfView", "20").model().width > normal.width * 1.8);
		start("InitRotAngle", "40,0,0");
		assertFalse(Arrays.equals(first, pixels()));
	}

	@Test
	public void autoRotationStopsOnADragAndResumesTwoSecondsAfterIt() throws Exception {
		start("InitRotSpeed", "0,90,0");
		int[] first = pixels();
		Thread.sleep(300);
		assertFalse(Arrays.equals(first, pixels()));
		mouse(MouseEvent.MOUSE_PRESSED, 80, 60, InputEvent.BUTTON1_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, 90, 60, InputEvent.BUTTON1_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, 90, 60, InputEvent.BUTTON1_MASK);
		// The total pause of 1200 ms after release must show no motion, while 2700 ms after
		// release rotation has resumed.
		Thread.sleep(600);
		int[] still = pixels();
		Thread.sleep(600);
		assertArrayEquals(still, pixels());
		Thread.sleep(1500);
		assertFalse(Arrays.equals(still, pixels()));
	}

	@Test
	public void backColourAndBackImageFillTheFrame() throws Exception {
		// A BackColor of RRGGBB becomes an opaque pixel value.
		int[] pixels = start("BackColor", "102030").pixels();
		assertEquals(0xff102030, pixels[0]);
		pixels = start("BackImage", "back.png").pixels();
		// back.png must show as alternating colours from pixel to pixel, both along the first row
		// and down to the second row.
		assertEquals(0xffff0000, pixels[0]);
		assertEquals(0xff00ff00, pixels[1]);
		assertEquals(0xffff0000, pixels[2]);
		assertEquals(0xff00ff00, pixels[viewer.frameBuffer.getWidth()]);
	}

	@Test
	public void shadingFillModesFilteringAndLightingChangeThePixels() throws Exception {
		String[][] looks = { {}, { "LightingEnable", "true" }, { "LightingEnable", "true", "ShadingMode", "FLAT" },
				{ "LightingEnable", "true", "ShadingMode", "PHONG" }, { "LightingEnable", "true", "SpecularEnable", "true" },
				{ "ShadingMode", "CARTOON" }, { "TexFiltering", "BILINEAR" }, { "TexFiltering", "TRILINEAR" },
				{ "FillMode", "WIREFRAME" }, { "FillMode", "POINT" } };
		int[][] pictures = new int[looks.length][];
		for (int i = 0; i < looks.length; i++) {
			pictures[i] = start(looks[i]).pixels();
			for (int j = 0; j < i; j++) {
				// Every look must differ from every earlier one; the message joins the first key
				// with the earlier look's length.
				assertFalse(looks[i][0] + looks[j].length, Arrays.equals(pictures[i], pictures[j]));
			}
		}
		int solid = pictures[0].length - count(pictures[0], BACK);
		int wire = pictures[8].length - count(pictures[8], BACK);
		int points = pictures[9].length - count(pictures[9], BACK);
		// Solid covers more pixels than wireframe, and wireframe more than points, which still
		// draw something.
		assertTrue(solid > wire && wire > points && points > 0);
	}

	@Test
	public void theSoftShadowDarkensTheGroundUnderTheModel() throws Exception {
		int[] plain = start("InitRotAngle", "0,-20,0").pixels();
		int[] shadowed = start(SHADOW).pixels();
		assertEquals(BACK, plain[BELOW]);
		// The shadow must lower the channel sum by more than 30 below the model, on both a plain
		// colour and an image background, without producing any pure black pixel.
		assertTrue(light(shadowed[BELOW]) < light(BACK) - 30);
		assertEquals(0, count(shadowed, 0xff000000));
		int[] image = start("BackImage", "back.png", "InitRotAngle", "0,-20,0").pixels();
		int[] imageShadowed = start("BackImage", "back.png", "SoftShadowEnable", "true", "SoftShadowDistance", "20",
				"InitRotAngle", "0,-20,0").pixels();
		assertTrue(light(imageShadowed[BELOW]) < light(image[BELOW]) - 30);
	}

	static int light(int pixel) {
		// Channel sum from 0 to 765, used as a rough brightness.
		return (pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff);
	}

	int blended(int[] pixels) {
		int count = 0;
		int ball = pixels[BALL];
		for (int i = 0; i < pixels.length; i++) {
			// Counts pixels in columns above 100 that are neither background nor the colour at
			// BALL, that is, mixed edge colours.
			count += i % 161 > 100 && pixels[i] != BACK && pixels[i] != ball ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theStillFrameAfterADragIsSupersampled() throws Exception {
		for (String quality : new String[] { "LOW", "MIDDLE", "HIGH" }) {
			start("QualityOfAntiAlias", quality);
			mouse(MouseEvent.MOUSE_PRESSED, 80, 60, InputEvent.BUTTON1_MASK);
			mouse(MouseEvent.MOUSE_DRAGGED, 80, 61, InputEvent.BUTTON1_MASK);
			Thread.sleep(300);
			// While the button is still held no mixed colours may appear; after release and
			// settling each quality must produce more than 10.
			assertEquals(0, blended(pixels()));
			mouse(MouseEvent.MOUSE_RELEASED, 80, 61, InputEvent.BUTTON1_MASK);
			settle();
			assertTrue(quality, blended(pixels()) > 10);
		}
		// FullTimeFSAA must produce mixed colours even while the drag is still held.
		start("FullTimeFSAA", "true");
		mouse(MouseEvent.MOUSE_PRESSED, 80, 60, InputEvent.BUTTON1_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, 80, 61, InputEvent.BUTTON1_MASK);
		Thread.sleep(300);
		assertTrue(blended(pixels()) > 10);
	}

	@Test
	public void theDebugOverlayIsDrawn() throws Exception {
		for (String color : new String[] { null, "ffff00" }) {
			start(color == null ? new String[0] : new String[] { "DisplayDebugInfo", color });
			viewer.paint(viewer.getGraphics());
			PixelGrabber grabber = new PixelGrabber(viewer.offscreenImage, 0, 0, -1, -1, true);
			grabber.grabPixels();
			// Pixels of 0xffffff00 must appear in the offscreen image only when DisplayDebugInfo
			// is given.
			assertEquals(color == null, count((int[]) grabber.getPixels(), 0xffffff00) == 0);
		}
	}

	@Test
	public void thePageScriptChangesWhatTheNextFrameDraws() throws Exception {
		int ball = start(SHADOW).pixels()[BALL];
		viewer.changeMaterial("Re", "Blue");
		settle();
		int blue = pixels()[BALL];
		// After changeMaterial the pixel at BALL must gain blue and lose red.
		assertTrue((blue & 0xff) > (ball & 0xff) && (blue >> 16 & 0xff) < (ball >> 16 & 0xff));
		viewer.setFillMode("WIREFRAME");
		settle();
		int wire = count(pixels(), BACK);
		// Setting SOLID on Box alone fills more pixels than the all-wireframe frame.
		viewer.setFillMode("Box", "SOLID");
		settle();
		assertTrue(count(pixels(), BACK) < wire);
		viewer.setFillMode("SOLID");
		viewer.setVisualState("Ball", 0);
		settle();
		assertEquals(BACK, pixels()[BALL]);
		int[] shadowOfBall = pixels();
		// The ground under BALL must change once the shadow is rebuilt without the hidden Ball.
		viewer.updateSoftShadow();
		settle();
		assertNotEquals(shadowOfBall[BELOW], pixels()[BELOW]);
		viewer.setVisualState(0);
		settle();
		viewer.setVisualState("Box", 1);
		settle();
		assertEquals(BACK, pixels()[BALL]);
		// With Box set to 1 the pixel at BALL stays background while the one at column 59 of row
		// 60 is drawn.
		assertNotEquals(BACK, pixels()[60 * 161 + 59]);
	}
}
