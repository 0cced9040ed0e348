/*
 * Checks the software renderer by drawing small meshes into a 32 × 32 frame buffer and reading
 * back pixels, primitive counts and depths. Before each test, setUp builds a fresh renderer,
 * buffer, camera, projection and one light, then starts a frame, so every test begins from the
 * same cleared buffer and settings. The helpers build a camera-facing square, a bent lit strip and
 * single-colour textures, while at, center and colored read the result.
 */
package veldavel.lower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/* The rules that the viewer's pictures rest on: meshes drawn through Material.render into a small FrameBuffer */
public class SoftwareRendererTest {
	/**
	 * Opaque black is the colour that colored counts as empty.
	 */
	static final int BACK = 0xff000000;
	SoftwareRenderer renderer;
	FrameBuffer buffer;

	@Before
	public void setUp() {
		renderer = new SoftwareRenderer();
		buffer = new FrameBuffer(32, 32, 3);
		buffer.clearBuffers(3);
		Viewport viewport = new Viewport(0, 0, 32, 32, 0.1f, 100);
		renderer.setTarget(buffer);
		renderer.setViewport(viewport);
		Matrix4 view = new Matrix4();
		// The camera sits at the origin looking down -z with a 90 degree field of view. At depth
		// -10 the view reaches 10 units either side of centre, so a square of half size 5 there
		// covers pixels 8 to 24.
		view.setLookAt(new Vector3(0, 0, 0), new Vector3(0, 0, -1), 0);
		Matrix4 projection = new Matrix4();
		projection.setPerspective((float) Math.PI / 2, viewport);
		renderer.setMatrix(2, view, 0);
		renderer.setMatrix(3, projection, 0);
		Light light = new Light();
		light.flags = 3;
		light.ambient.setRgb(0.2f, 0.2f, 0.2f);
		light.diffuse.setRgb(1, 1, 1);
		light.specular.setRgb(1, 1, 1);
		light.direction.set(0.3f, 0.2f, 1);
		renderer.setLight(0, light);
		renderer.setLightEnabled(0, true);
		// Each pair is a setting number and its value, applied in order. Tests change single ones,
		// such as 3 for culling and 12 for shading.
		int[][] settings = { { 14, 1 }, { 16, 0 }, { 3, 1 }, { 6, 1 }, { 5, 1 }, { 9, 1 }, { 25, 1 }, { 12, 2 } };
		for (int[] setting : settings) {
			renderer.setSetting(setting[0], setting[1]);
		}
		renderer.beginFrame();
	}

	/* A square facing the camera at depth z, of half size s, in one colour */
	static Material square(float z, float s, int color) {
		Vertex[] vertices = new Vertex[4];
		float[][] corners = { { -s, -s }, { s, -s }, { s, s }, { -s, s } };
		for (int i = 0; i < 4; i++) {
			vertices[i] = new Vertex();
			vertices[i].posX = corners[i][0];
			vertices[i].posY = corners[i][1];
			vertices[i].posZ = z;
			vertices[i].normZ = 1;
			vertices[i].uCoords = new float[] { corners[i][0] > 0 ? 1 : 0 };
			vertices[i].vCoords = new float[] { corners[i][1] > 0 ? 1 : 0 };
		}
		Material mesh = new Material();
		// The two triangles 0-1-2 and 0-2-3 run counter-clockwise as seen from the camera. The
		// culling test shows this order is drawn by default and the reverse is not.
		mesh.setMesh(vertices, new int[] { 0, 1, 2, 0, 2, 3 });
		mesh.setVertexColor(color);
		return mesh;
	}

	/* A bent strip whose normals turn from left to right, for the shading modes */
	static Material strip() {
		Vertex[] vertices = new Vertex[6];
		for (int i = 0; i < 6; i++) {
			// x is -8, 0 or 8, and the side normals tilt ±0.9 radians about y. The sides lie 4
			// units deeper than the middle, at -14.
			float x = (i % 3 - 1) * 8, angle = (i % 3 - 1) * 0.9f;
			vertices[i] = new Vertex();
			vertices[i].posX = x;
			vertices[i].posY = i < 3 ? -8 : 8;
			vertices[i].posZ = -10 - Math.abs(x) * 0.5f;
			vertices[i].normX = (float) Math.sin(angle);
			vertices[i].normZ = (float) Math.cos(angle);
		}
		Material mesh = new Material();
		mesh.setMesh(vertices, new int[] { 0, 1, 4, 0, 4, 3, 1, 2, 5, 1, 5, 4 });
		mesh.setDiffuse(0.8f, 0.6f, 0.4f, 1);
		mesh.setAmbient(0.2f, 0.2f, 0.2f);
		mesh.setSpecular(1, 1, 1, 1);
		return mesh;
	}

	static MipmapSampler texture(int color) {
		TextureImage image = new TextureImage(4, 4);
		java.util.Arrays.fill(image.getPixels(), color);
		MipmapSampler sampler = new MipmapSampler();
		sampler.putLevel(0, image);
		return sampler;
	}

	int at(int x, int y) {
		// Alpha is masked off so tests compare RGB only; indices are row-major for the 32-pixel
		// width.
		return buffer.getPixels()[y * 32 + x] & 0xffffff;
	}

	int center() {
		return at(16, 16);
	}

	int colored() {
		int count = 0;
		for (int pixel : buffer.getPixels()) {
			// Whole ARGB values are compared, so a pixel counts unless it is exactly opaque black.
			count += pixel != BACK ? 1 : 0;
		}
		return count;
	}

	@Test
	public void nearerSurfacesHideFartherOnesInAnyOrder() {
		square(-10, 4, 0xffff0000).render(renderer);
		square(-20, 15, 0xff0000ff).render(renderer);
		// The red square is nearer and must win whether it is drawn first or second. At depth -20
		// the blue square of half size 15 spans pixels 4 to 28, beyond the red one's 9.6 to 22.4,
		// so (4, 4) stays blue.
		assertEquals(0xff0000, center());
		buffer.clearBuffers(3);
		square(-20, 15, 0xff0000ff).render(renderer);
		square(-10, 4, 0xffff0000).render(renderer);
		assertEquals(0xff0000, center());
		assertEquals(0x0000ff, at(4, 4));
	}

	@Test
	public void fillModesDrawPointsEdgesOrSurfacesAndCountThem() {
		Material mesh = square(-10, 5, 0xffffffff);
		ListNode drawn = mesh.render(renderer);
		// The returned node counts primitives: 2 triangles here, then 6 edges in edge mode (three
		// per triangle, so the shared diagonal twice). In point mode only the 4 distinct vertices
		// colour pixels.
		assertEquals(2, drawn.getCount());
		assertTrue(drawn.getNext() instanceof Mesh);
		int solid = colored();
		assertEquals(0xffffff, center());
		buffer.clearBuffers(3);
		mesh.setFillMode(2);
		drawn = mesh.render(renderer);
		assertEquals(6, drawn.getCount());
		assertTrue(drawn.getNext() instanceof EdgeNode);
		// (12, 16) lies inside the square, which spans 8 to 24, but on none of its edges, so edge
		// mode leaves it black.
		assertEquals(0, at(12, 16));
		int edges = colored();
		assertTrue(edges > 20 && edges < solid);
		buffer.clearBuffers(3);
		mesh.setFillMode(1);
		assertTrue(mesh.render(renderer).getNext() instanceof VertexNode);
		assertEquals(4, colored());
	}

	@Test
	public void cullingDropsBackOrFrontFaces() {
		Material mesh = square(-10, 5, 0xffffffff);
		Material back = square(-10, 5, 0xffffffff);
		// The same corners are wound the other way, so this copy faces away from the camera.
		back.setMesh(back.getVertices(), new int[] { 0, 2, 1, 0, 3, 2 });
		assertEquals(0, back.render(renderer).getCount());
		assertEquals(0, colored());
		// Setting 3 at 2 reverses the culling: the camera-facing square draws nothing, and the
		// reversed one draws both triangles.
		renderer.setSetting(3, 2);
		assertEquals(0, mesh.render(renderer).getCount());
		assertEquals(2, back.render(renderer).getCount());
		assertEquals(0xffffff, center());
	}

	@Test
	public void flatGouraudAndPhongShadeALitCurveDifferently() {
		renderer.setSetting(16, 1);
		renderer.setSetting(17, 1);
		int[][] pictures = new int[3][];
		// Modes 1 to 3 of setting 12 must each give a different picture of the same lit strip.
		for (int mode = 1; mode <= 3; mode++) {
			buffer.clearBuffers(3);
			renderer.setSetting(12, mode);
			strip().render(renderer);
			pictures[mode - 1] = buffer.getPixels().clone();
		}
		assertFalse(java.util.Arrays.equals(pictures[0], pictures[1]));
		assertFalse(java.util.Arrays.equals(pictures[1], pictures[2]));
		assertFalse(java.util.Arrays.equals(pictures[0], pictures[2]));
		// With setting 16 at 0, and later with the light removed, the centre shows the vertex
		// colour unchanged.
		renderer.setSetting(16, 0);
		buffer.clearBuffers(3);
		Material lit = strip();
		lit.setVertexColor(0xff336699);
		lit.render(renderer);
		assertEquals(0x336699, center());
		renderer.setLight(0, null);
		renderer.setSetting(16, 1);
		renderer.setSetting(12, 3);
		buffer.clearBuffers(3);
		lit.render(renderer);
		assertEquals(0x336699, center());
	}

	@Test
	public void textureStagesModulateAddSelectOrPassTheColourOn() {
		// Each case pairs a stage operation with the centre colour expected for texture ff8040
		// over vertex colour 808080. Operation 2 multiplies per channel (0xff × 0x80 / 0xff =
		// 0x80, 0x80 × 0x80 / 0xff ≈ 0x40, 0x40 × 0x80 / 0xff ≈ 0x20). Operation 3 adds and
		// saturates (0x80 + 0xff becomes 0xff, 0x80 + 0x40 = 0xc0). Operation 4 gives the texture
		// colour and 1 the vertex colour.
		int[][] cases = { { 2, 0x804020 }, { 3, 0xffffc0 }, { 4, 0xff8040 }, { 1, 0x808080 } };
		for (int[] stage : cases) {
			buffer.clearBuffers(3);
			Material mesh = square(-10, 5, 0xff808080);
			mesh.setSampler(0, texture(0xffff8040));
			mesh.setChannelParam(0, 1, stage[0]);
			mesh.setChannelParam(0, 2, stage[0] == 4 ? 3 : 2);
			mesh.setChannelParam(0, 3, 3);
			mesh.render(renderer);
			int pixel = center();
			for (int shift = 0; shift < 24; shift += 8) {
				// Each channel may be off by 2 to allow for rounding.
				assertEquals(stage[1] >> shift & 0xff, pixel >> shift & 0xff, 2);
			}
		}
	}

	@Test
	public void aBumpMapMovesTheEnvironmentCoordinates() {
		TextureImage environment = new TextureImage(4, 4);
		for (int i = 0; i < 16; i++) {
			// Columns 0 and 1 are red and columns 2 and 3 green; with no bump map the centre
			// samples green.
			environment.getPixels()[i] = i % 4 < 2 ? 0xffff0000 : 0xff00ff00;
		}
		MipmapSampler sampler = new MipmapSampler();
		sampler.putLevel(0, environment);
		Material mesh = square(-10, 5, 0xff000000);
		mesh.setSampler(0, sampler);
		mesh.setChannelParam(0, 1, 4);
		mesh.setChannelParam(0, 2, 5);
		mesh.render(renderer);
		assertEquals(0x00ff00, center());
		java.awt.image.BufferedImage ramp = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				// Brightness grows with x, from 0 to 0xd9d9d9, so the heights slope across the
				// square and shift the lookup into the red half.
				ramp.setRGB(x, y, x * 0x1f1f1f);
			}
		}
		HeightMap bump = new HeightMap();
		bump.loadHeights(ramp);
		mesh.setBumpMap(bump);
		buffer.clearBuffers(3);
		mesh.render(renderer);
		assertEquals(0xff0000, center());
	}

	@Test
	public void texturesAndHeightMapsCanBeLoadedAgain() {
		MipmapSampler sampler = texture(0xff336699);
		sampler.buildMipmaps();
		sampler.buildMipmaps();
		sampler.putLevel(0, sampler.getLevel(0));
		sampler.setLevel(15);
		sampler.sampleColor(new int[3], 0.5f, 0.5f);
		// Asking for level 15 on a 4 × 4 texture, after building its mipmaps twice and replacing
		// level 0, must leave the level at 2 once sampling has run.
		assertEquals(2, sampler.level);
		HeightMap bump = new HeightMap();
		assertTrue(bump.loadHeights(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB)));
		assertTrue(bump.loadHeights(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)));
	}

	@Test
	public void translucentPixelsBlendAndTransparentOnesAreDropped() {
		square(-20, 15, 0xff0000ff).render(renderer);
		Material glass = square(-10, 5, 0xffff0000);
		glass.setDiffuse(1, 1, 1, 0.5f);
		glass.render(renderer);
		// Half alpha over blue gives about 0x7f in both red and blue. The packed values are
		// compared as numbers within 0x010001.
		assertEquals(0x7f007f, center(), 0x010001);
		float[] depths = buffer.getDepths().clone();
		glass.setDiffuse(1, 1, 1, 0);
		glass.render(renderer);
		assertEquals(0x7f007f, center(), 0x010001);
		// A fully transparent square changes neither colour nor depth.
		assertArrayEquals(depths, buffer.getDepths(), 0);
	}

	@Test
	public void aTriangleReachingBehindTheCameraIsClipped() {
		Material mesh = square(-10, 5, 0xffffffff);
		// The top two corners move to z 5, behind the camera at the origin. Clipping leaves three
		// triangles, and the picture covers only part of the screen.
		mesh.getVertices()[2].posZ = 5;
		mesh.getVertices()[3].posZ = 5;
		assertEquals(3, mesh.render(renderer).getCount());
		assertEquals(0xffffff, center());
		assertNotEquals(32 * 32, colored());
		buffer.setClip(0, 0, 33, 33);
		// At depth -10, a square of half size 15 overflows the 10-unit view. With a clip rectangle
		// reaching past the 32-pixel edge, every pixel is drawn.
		square(-10, 15, 0xffffffff).render(renderer);
		assertEquals(32 * 32, colored());
	}
}
