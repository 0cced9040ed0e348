/*
 * Builds model zips for the tests. Static helpers turn tags, ints, floats and text into big-endian
 * chunks, and box and ball build whole MESH chunks from generated geometry. An instance gathers
 * top-level chunks through add and images through image; both return the instance, so calls can be
 * chained. write wraps the chunks in a J3D1 header, optionally encrypts them, and stores the model
 * and each image, as PNG, in one zip. sample assembles the fixed test scene, and main writes it
 * unencrypted to the path given as the first argument.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/* Writes model zips in ModelLoader's format: a .j3d file of big-endian chunks and its images */
public class ModelWriter {
	/**
	 * Holds the top-level chunks in the order add was called; write reads them all at once.
	 */
	ByteArrayOutputStream chunks = new ByteArrayOutputStream();
	/**
	 * Insertion order decides both the zip entry order and the per-image key counter in write;
	 * putting a name again replaces the earlier image.
	 */
	Map<String, BufferedImage> images = new LinkedHashMap<String, BufferedImage>();
	int kept = Integer.MAX_VALUE; // bytes of the model file written: fewer for a download cut short

	/**
	 * The header is the tag, then a length that counts the 8 header bytes too. So chunk("NAME",
	 * text("Box")) is 4 + 4 + 4 = 12 bytes, with length 12. The 8 assumes a four-character tag,
	 * since writeBytes writes one byte per char.
	 */
	static byte[] chunk(String tag, byte[]... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeBytes(tag);
		data.writeInt(body.size() + 8);
		body.writeTo(out);
		return out.toByteArray();
	}

	static byte[] ints(int... values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (int value : values) {
			data.writeInt(value);
		}
		return out.toByteArray();
	}

	static byte[] floats(float... values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (float value : values) {
			data.writeFloat(value);
		}
		return out.toByteArray();
	}

	/**
	 * The string is zero-terminated, and getBytes uses the platform's default charset.
	 */
	static byte[] text(String value) {
		return (value + "\0").getBytes();
	}

	/* A MESH chunk; each polygon lists its vertex indices clockwise as seen from outside */
	static byte[] mesh(int material, float[] positions, float[] uvs, int[]... polygons) throws IOException {
		// The INDX body gives each polygon's vertex count followed by its indices, so a quad adds
		// five ints.
		ByteArrayOutputStream faces = new ByteArrayOutputStream();
		for (int[] polygon : polygons) {
			faces.write(ints(polygon.length));
			faces.write(ints(polygon));
		}
		// The body order is the material index, VXPT, VXUV only when uvs are given, then INDX.
		return chunk("MESH", ints(material), chunk("VXPT", floats(positions)),
				uvs == null ? new byte[0] : chunk("VXUV", floats(uvs)),
				chunk("INDX", faces.toByteArray()));
	}

	/* A cube of the given half size around a centre, with each face mapped to the whole texture */
	static byte[] box(int material, float size, float x, float y, float z) throws IOException {
		// Six faces of four unshared vertices need 6 × 4 × 3 = 72 coordinates and 6 × 4 × 2 = 48
		// texture coordinates.
		float[] positions = new float[72];
		float[] uvs = new float[48];
		int[][] polygons = new int[6][];
		// This is the +z face. Taken in reverse order it runs (-1,1), (1,1), (1,-1), (-1,-1),
		// which is clockwise seen from +z.
		float[][] corners = { { -1, -1, 1 }, { 1, -1, 1 }, { 1, 1, 1 }, { -1, 1, 1 } };
		for (int face = 0; face < 6; face++) {
			for (int i = 0; i < 4; i++) {
				float[] c = corners[3 - i].clone();
				// Faces 0 to 3 turn the +z face by as many quarter turns about y as the face
				// number, mapping (x, y, z) to (z, y, -x). This gives the +z, +x, -z and -x faces.
				for (int turn = 0; turn < (face < 4 ? face : 0); turn++) {
					c = new float[] { c[2], c[1], -c[0] };
				}
				// Face 4 maps z to y for the top, and face 5 maps z to -y for the bottom.
				if (face >= 4) {
					c = new float[] { c[0], face == 4 ? c[2] : -c[2], face == 4 ? -c[1] : c[1] };
				}
				positions[face * 12 + i * 3] = x + c[0] * size;
				positions[face * 12 + i * 3 + 1] = y + c[1] * size;
				positions[face * 12 + i * 3 + 2] = z + c[2] * size;
				// Vertex 0 gets (1, 0), vertex 1 (0, 0), vertex 2 (0, 1) and vertex 3 (1, 1), so
				// each face spans the whole texture.
				uvs[face * 8 + i * 2] = i == 1 || i == 2 ? 0 : 1;
				uvs[face * 8 + i * 2 + 1] = i < 2 ? 0 : 1;
			}
			polygons[face] = new int[] { face * 4, face * 4 + 1, face * 4 + 2, face * 4 + 3 };
		}
		return mesh(material, positions, uvs, polygons);
	}

	/* A smooth sphere made of quads between latitude rings */
	static byte[] ball(int material, float radius, float x, float y, float z) throws IOException {
		// There are 9 rings of 12 vertices, from the top pole (lat 0, at y + radius) to the bottom
		// pole (lat π). A vertex's index is r * segments + s.
		int rings = 8, segments = 12;
		float[] positions = new float[(rings + 1) * segments * 3];
		int[][] polygons = new int[rings * segments][];
		for (int r = 0; r <= rings; r++) {
			for (int s = 0; s < segments; s++) {
				double lat = Math.PI * r / rings, lon = 2 * Math.PI * s / segments;
				int i = (r * segments + s) * 3;
				positions[i] = x + radius * (float) (Math.sin(lat) * Math.cos(lon));
				positions[i + 1] = y + radius * (float) Math.cos(lat);
				positions[i + 2] = z + radius * (float) (Math.sin(lat) * Math.sin(lon));
				// a is this vertex, b the one below it, and c the next one around on the ring
				// below. next wraps 11 to 0, which closes each band.
				int next = (s + 1) % segments, a = r * segments + s, b = a + segments, c = r * segments + next + segments;
				// The first and last bands are triangles, so each uses one pole vertex. The last
				// ring (r == rings) adds no polygons, which leaves all 8 × 12 = 96 slots filled
				// exactly once.
				if (r == 0) {
					polygons[s] = new int[] { a, b, c };
				} else if (r == rings - 1) {
					polygons[r * segments + s] = new int[] { a, b, c - segments };
				} else if (r < rings) {
					polygons[r * segments + s] = new int[] { a, b, c, c - segments };
				}
			}
		}
		// No VXUV chunk is written because uvs is null.
		return mesh(material, positions, null, polygons);
	}

	ModelWriter add(String tag, byte[]... parts) throws IOException {
		chunks.write(chunk(tag, parts));
		return this;
	}

	ModelWriter image(String name, BufferedImage image) {
		images.put(name, image);
		return this;
	}

	static BufferedImage checker(int size, Color first, Color second) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// x * 4 / size is the column in a 4 × 4 grid; for size 64 and x 20 it gives 1. An
				// even sum of column and row picks the first colour.
				image.setRGB(x, y, ((x * 4 / size + y * 4 / size) % 2 == 0 ? first : second).getRGB());
			}
		}
		return image;
	}

	static byte[] encrypt(byte[] data, int[] key) {
		// The output is the four low key bytes, followed by each data byte shifted.
		byte[] out = new byte[data.length + 4];
		for (int k = 0; k < 4; k++) {
			out[k] = (byte) key[k];
		}
		for (int n = 0; n < data.length; n++) {
			// The shift depends only on the key and on n mod 256, so the pattern repeats every 256
			// bytes. The byte cast wraps each sum mod 256.
			int i = n & 0xff;
			int shift = (key[0] + i + ((key[1] + i) * i)) + ((key[2] + i) * (i * i)) + ((key[3] + i) * (i * i * i)) & 0xff;
			out[n + 4] = (byte) (data[n] + shift);
		}
		return out;
	}

	/* Writes the zip; with a key the model, and each image with a key of its own, are encrypted */
	void write(File file, int[] key) throws IOException {
		byte[] model = chunks.toByteArray();
		ByteArrayOutputStream j3d = new ByteArrayOutputStream();
		j3d.write("J3D1".getBytes());
		// The header length counts the tag and itself, so it is the model size plus 8.
		j3d.write(ints(model.length + 8));
		j3d.write(model);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("model.j3d"));
		byte[] content = key == null ? j3d.toByteArray() : encrypt(j3d.toByteArray(), key);
		// kept shortens only the model entry; for example, kept 100 stores its first 100 bytes.
		// Images are always written whole.
		zip.write(content, 0, Math.min(kept, content.length));
		int n = 1;
		for (Map.Entry<String, BufferedImage> entry : images.entrySet()) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(entry.getValue(), "png", png);
			zip.putNextEntry(new ZipEntry(entry.getKey()));
			// Images get keys built from a counter that starts at 1, not the given key; the given
			// key only decides whether they are encrypted. The first image gets {7, 13, 3, 1}.
			zip.write(key == null ? png.toByteArray() : encrypt(png.toByteArray(), new int[] { n * 7, n * 13, 3, n++ }));
		}
		zip.close();
	}

	/* The sample model of the page: a textured box and a ball, with a third material for changeMaterial */
	static ModelWriter sample() throws IOException {
		// Materials are indexed in the order they are added: the box uses 0, which is textured by
		// wood.png, and the ball uses 1. Blue, index 2, is on no object. The box has half size 40
		// at x -55 and the ball radius 45 at x 55, which leaves a 25-unit gap between them.
		return new ModelWriter()
				.add("MATL", chunk("NAME", text("Wood")), chunk("COLR", floats(1, 1, 1, 1)), chunk("AMBI", floats(0.4f)),
						chunk("DIFF", floats(0.8f)), chunk("SPEC", floats(0.5f)), chunk("SPOW", floats(20)),
						chunk("CMAP", text("wood.png")))
				.add("MATL", chunk("NAME", text("Red")), chunk("COLR", floats(0.9f, 0.2f, 0.1f, 1)), chunk("AMBI", floats(0.3f)),
						chunk("DIFF", floats(0.9f)), chunk("SPEC", floats(0.8f)), chunk("SPOW", floats(30)))
				.add("MATL", chunk("NAME", text("Blue")), chunk("COLR", floats(0.2f, 0.4f, 1, 1)), chunk("AMBI", floats(0.3f)),
						chunk("DIFF", floats(0.9f)), chunk("SPEC", floats(0.8f)), chunk("SPOW", floats(30)))
				.add("OBJT", chunk("NAME", text("Box")), chunk("SMAN", floats(30)), box(0, 40, -55, 0, 0))
				.add("OBJT", chunk("NAME", text("Ball")), chunk("SMAN", floats(80)), ball(1, 45, 55, 0, 0))
				.image("wood.png", checker(64, new Color(200, 150, 90), new Color(120, 70, 30)));
	}

	public static void main(String[] args) throws IOException {
		// The output path is the first argument. No key is given, so nothing is encrypted.
		sample().write(new File(args[0]), null);
	}
}
