/*
 * Tests that an archive written by ModelWriter loads through LoadingScreen into a SceneStats with
 * the expected nodes, materials, shared samplers, stage parameters and bump map. The same checks
 * run on an archive written with a null second argument and one written with an int array. The
 * applet's images return logging DebugGraphics, so the painted loading-screen text collects in
 * drawn. Other tests check that KeyFrameAnimation moves vertices between key frames, and that a
 * missing or truncated archive loads as null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.DebugGraphics;

import org.junit.BeforeClass;
import org.junit.Test;

import veldavel.lower.FrameBuffer;
import veldavel.lower.Material;
import veldavel.lower.SoftwareRenderer;
import veldavel.lower.TriangleMesh;
import veldavel.lower.Viewport;
import veldavel.upper.SceneNode;
import veldavel.upper.SceneStats;

/* Models load through LoadingScreen and ModelLoader into a SceneStats */
public class ModelLoaderTest {
	static File folder;
	/**
	 * Static, so the log collects across every test in the class; the checks only look for text
	 * contained in it.
	 */
	static ByteArrayOutputStream drawn = new ByteArrayOutputStream();
	static Applet applet;

	@BeforeClass
	public static void writeModels() throws Exception {
		folder = Files.createTempDirectory("models").toFile();
		// Plate's faces are a pentagon and a quad, which triangulate into 3 + 2 = 5 triangles, the
		// 15 indices asserted below.
		ModelWriter model = new ModelWriter()
				.add("MATL", ModelWriter.chunk("NAME", ModelWriter.text("Paint")),
						ModelWriter.chunk("COLR", ModelWriter.floats(0.5f, 0.25f, 1, 1)),
						ModelWriter.chunk("AMBI", ModelWriter.floats(0.2f)), ModelWriter.chunk("DIFF", ModelWriter.floats(0.8f)),
						ModelWriter.chunk("SPEC", ModelWriter.floats(0.6f)), ModelWriter.chunk("SPOW", ModelWriter.floats(12)),
						ModelWriter.chunk("LUMI", ModelWriter.floats(0.1f)), ModelWriter.chunk("CMAP", ModelWriter.text("tex.png")))
				.add("MATL", ModelWriter.chunk("NAME", ModelWriter.text("Paint2")), ModelWriter.chunk("CMAP", ModelWriter.text("tex.png")))
				.add("MATL", ModelWriter.chunk("NAME", ModelWriter.text("Glass")),
						ModelWriter.chunk("COLR", ModelWriter.floats(1, 1, 1, 0.5f)), ModelWriter.chunk("AMAP", ModelWriter.text("alpha.png")))
				.add("MATL", ModelWriter.chunk("NAME", ModelWriter.text("Chrome")), ModelWriter.chunk("CMAP", ModelWriter.text("tex.png")),
						ModelWriter.chunk("BMAP", ModelWriter.text("bump.png")),
						ModelWriter.chunk("EMAP", ModelWriter.text("env.png"), ModelWriter.floats(0.8f)))
				.add("OBJT", ModelWriter.chunk("NAME", ModelWriter.text("Plate")), ModelWriter.mesh(0,
						new float[] { 0, 0, 0, 1, 0, 0, 2, 1, 0, 1, 2, 0, 0, 1, 0, 3, 0, 0, 3, 1, 0 },
						new float[] { 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 1, 0, 1, 1 }, new int[] { 0, 1, 2, 3, 4 }, new int[] { 1, 5, 6, 2 }))
				.add("OBJT", ModelWriter.chunk("NAME", ModelWriter.text("Twin")), ModelWriter.chunk("MIRR", ModelWriter.ints(1)),
						ModelWriter.chunk("AXIS", ModelWriter.ints(1)), triangle(1, 2))
				.add("OBJT", ModelWriter.chunk("NAME", ModelWriter.text("Ghost")), ModelWriter.chunk("VISI", ModelWriter.ints(0)), triangle(2, 0))
				.add("OBJT", ModelWriter.chunk("NAME", ModelWriter.text("Shiny")), triangle(3, 0))
				.add("OBJT", ModelWriter.chunk("NAME", ModelWriter.text("KeyFrame1_100")), triangle(0, 0))
				.add("OBJT", ModelWriter.chunk("NAME", ModelWriter.text("KeyFrame2_100")), triangle(0, 4))
				.image("tex.png", ModelWriter.checker(12, Color.WHITE, Color.BLUE))
				.image("alpha.png", ModelWriter.checker(12, Color.GRAY, Color.BLACK))
				.image("bump.png", ModelWriter.checker(8, Color.WHITE, Color.BLACK))
				.image("env.png", ModelWriter.checker(8, Color.GREEN, Color.RED));
		model.write(new File(folder, "plain.zip"), null);
		// Written from the same model as plain.zip, so assertModel must hold for both.
		model.write(new File(folder, "secret.zip"), new int[] { 17, 200, 3, 99 });
		DebugGraphics.setLogStream(new PrintStream(drawn, true));
		applet = TestHost.show(new Applet() {
			public Image createImage(int width, int height) {
				// Every offscreen image the applet creates hands out a DebugGraphics that logs
				// each drawing call into drawn.
				return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB) {
					public Graphics getGraphics() {
						DebugGraphics graphics = new DebugGraphics(super.getGraphics());
						graphics.setDebugOptions(DebugGraphics.LOG_OPTION);
						return graphics;
					}
				};
			}
		}, folder, 200, 100);
	}

	/**
	 * A unit right triangle in the z = 0 plane, from x to x + 1, using the given material index.
	 */
	static byte[] triangle(int material, float x) throws Exception {
		return ModelWriter.mesh(material, new float[] { x, 0, 0, x + 1, 0, 0, x, 1, 0 }, new float[] { 0, 0, 1, 0, 0, 1 },
				new int[] { 0, 1, 2 });
	}

	static SceneStats load(String path) {
		// A new renderer for each load, so no state carries over between tests.
		return new LoadingScreen(applet, new SoftwareRenderer(), 2).loadModel(path, 1);
	}

	/**
	 * First object of the root child with this name, or null if there is none.
	 */
	static Material mesh(SceneStats stats, String name) {
		for (SceneNode node : stats.getRoot().getChildren()) {
			if (name.equals(node.getName())) {
				return (Material) node.getObjects()[0];
			}
		}
		return null;
	}

	void assertModel(SceneStats stats) {
		SceneNode[] children = stats.getRoot().getChildren();
		assertEquals(6, children.length);
		assertEquals("Plate", children[0].getName());
		assertTrue(stats.hasKeyFrames);
		Material plate = mesh(stats, "Plate");
		assertEquals(15, plate.getIndices().length);
		assertEquals("Paint", plate.getName());
		// Diffuse red 0.4 is COLR red 0.5 times DIFF 0.8, and ambient green 0.05 is 0.25 times
		// AMBI 0.2.
		assertEquals(0.4f, plate.getDiffuse().red, 1e-6);
		assertEquals(0.25f * 0.2f, plate.getAmbient().green, 1e-6);
		assertEquals(0.6f, plate.getSpecular().blue, 1e-6);
		assertEquals(12, plate.getShininess(), 0);
		assertEquals(0.1f, plate.getEmissive().blue, 1e-6);
		// 0.5, 0.25 and 1 give 0x7f, 0x3f and 0xff, as truncating channel*255 would.
		assertEquals(0xff7f3fff, plate.getVertices()[0].color);
		Material twin = mesh(stats, "Twin");
		assertEquals(6, twin.getIndices().length);
		// Twin's triangle runs from x 2 to 3, and the mirrored copy reaches -3, doubling the
		// indices to 6.
		assertEquals(-3, twin.getBounds().min.x, 1e-6);
		assertNotNull(plate.getSampler(0));
		// Materials naming the same image must share one sampler object.
		assertSame(plate.getSampler(0), twin.getSampler(0));
		Material glass = mesh(stats, "Ghost");
		assertEquals(4, glass.getChannelParam(0, 1));
		assertEquals(3, glass.getChannelParam(0, 5));
		assertTrue(glass.isTranslucent());
		Material shiny = mesh(stats, "Shiny");
		assertSame(plate.getSampler(0), shiny.getSampler(0));
		assertNotNull(shiny.getSampler(1));
		assertEquals(3, shiny.getChannelParam(1, 1));
		assertEquals(5, shiny.getChannelParam(1, 3));
		assertNotNull(shiny.getBumpMap());

		SoftwareRenderer renderer = new SoftwareRenderer();
		// An 8x8 target with a near plane of 0.1 and an open frame, so that render can draw.
		renderer.setTarget(new FrameBuffer(8, 8, 3));
		renderer.setViewport(new Viewport(0, 0, 8, 8, 0.1f, 100));
		renderer.beginFrame();
		assertNull(glass.render(renderer));
		assertNotNull(plate.render(renderer));
	}

	@Test
	public void loadsAPlainModelBehindTheLoadingScreen() throws Exception {
		assertModel(load("plain.zip"));
		Thread.sleep(300);
		// The sleep gives the loading screen time to paint before its text is searched for in the
		// log.
		assertTrue(drawn.toString().contains("Now Loading ... "));
		assertTrue(drawn.toString().contains("3D HORIZON ver1.0"));
	}

	@Test
	public void loadsAnEncryptedModel() {
		assertModel(load("secret.zip"));
	}

	@Test
	public void blendsKeyFramesInALoop() throws Exception {
		SceneStats stats = load("plain.zip");
		KeyFrameAnimation animation = new KeyFrameAnimation(stats);
		SceneNode[] children = stats.getRoot().getChildren();
		// Once the animation is built, the root holds five children and the last one carries the
		// blended mesh.
		assertEquals(5, children.length);
		TriangleMesh blended = children[4].getObjects()[0];
		animation.update();
		assertEquals(0, blended.getVertices()[0].posX, 1e-6);
		Thread.sleep(40);
		animation.update();
		float x = blended.getVertices()[0].posX;
		// After 40 ms the first vertex must sit strictly between the key frames at x 0 and x 4.
		assertTrue(x > 0 && x < 4);
		// The key frames are written out of order, and the first blend must still start at
		// KeyFrame0's position.
		new ModelWriter().add("MATL", ModelWriter.chunk("NAME", ModelWriter.text("Paint")))
				.add("OBJT", ModelWriter.chunk("NAME", ModelWriter.text("KeyFrame2_100")), triangle(0, 4))
				.add("OBJT", ModelWriter.chunk("NAME", ModelWriter.text("KeyFrame0_100")), triangle(0, 0))
				.write(new File(folder, "keys.zip"), null);
		animation = new KeyFrameAnimation(load("keys.zip"));
		animation.update();
		assertEquals(0, animation.blended.getObjects()[0].getVertices()[0].posX, 1e-6);
	}

	@Test
	public void aMissingModelShowsTheError() throws Exception {
		assertNull(load("missing.zip"));
		Thread.sleep(300);
		assertTrue(drawn.toString().contains("Error : cannot load missing.zip"));
	}

	@Test(timeout = 60000)
	public void aModelCutShortFailsToLoad() throws Exception {
		ModelWriter model = ModelWriter.sample();
		// Lengths 4, 29, 54 and so on up to 979; each truncated archive must load as null, and the
		// timeout turns a hang into a failure.
		for (model.kept = 4; model.kept < 1000; model.kept += 25) {
			model.write(new File(folder, "short.zip"), new int[] { 17, 200, 3, 99 });
			assertNull(new ModelLoader(applet, new SoftwareRenderer(), 2).load("short.zip", 1));
		}
	}
}
