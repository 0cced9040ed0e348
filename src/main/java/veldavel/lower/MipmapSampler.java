/*
 * Holds a chain of up to 16 textures, each half the size of the one below, and samples colour or
 * alpha from them with wrap, mirror, clamp or border addressing. A base texture enters through
 * putLevel, which resamples a flagged side to a power of two first. Smaller levels come either
 * from buildMipmaps, which box-averages each level into the next, or from further putLevel calls.
 * setLevel, setBlend and setFilterMode then pick which stored levels sampleAlpha and sampleColor
 * read and how; they clamp against levelCount, so levels must exist first. Both samplers scale
 * coordinates by 256 so the low eight bits become interpolation weights and the rest select
 * texels.
 */
package veldavel.lower;

/*  MipmapSampler - bilinear filtering, across mipmaps.

	This class implements texture wrapping and mipmapping. The following
	wrapping modes are available for textures:
		1 - wrap
		2 - mirror
		3 - clamp
		4 - border

	The following filter modes are implemented:
		1 - point
		2 - bilinear within one level
		3 - bilinear within two levels, blended
*/

public class MipmapSampler {
	/**
	 * Length of the levels array; indices given to getLevel and putLevel must stay below it.
	 */
	private final int	maxLevels = 16;	// maximum mipmap level number

	/**
	 * Index 0 is the base texture; when added through putLevel, index i has widthBits and
	 * heightBits each i less than the base. Slots at or past levelCount may be null.
	 */
	FrameBuffer[] levels;	// the array of chained textures
	/**
	 * Read by both samplers; a value other than 1 to 4 makes every texel fetch yield 0.
	 */
	int	wrapMode =		1;			// wrap
	/**
	 * Chooses the branch in sampleAlpha and sampleColor. With any value other than 1 to 3,
	 * sampleAlpha returns 0 and sampleColor leaves its array untouched.
	 */
	int filterMode =		1;			// point
	/**
	 * Packed ARGB used instead of a texel for coordinates outside the texture in border mode; all
	 * bits set unpacks to alpha 255 and 255 in each colour channel.
	 */
	int borderColor =		0xFFFFFFFF;	// neutral
	/**
	 * One past the highest stored level. setLevel and setBlend clamp against levelCount-1, so at
	 * least one level must be stored before they are called.
	 */
	int	levelCount =		0;			// number of levels stored
	/**
	 * Level read by point and single-level bilinear filtering.
	 */
	int level =				0;			// level for point sampling
	/**
	 * Pair of levels sampled by filter mode 3, both set and clamped by setBlend.
	 */
	int	lowLevel =			0,			// levels used for bilinear sampling
		highLevel =			0;
	/**
	 * Weight of highLevel in mode 3 on a 0..256 scale: 0 gives only lowLevel, 256 only highLevel,
	 * 128 an even mix.
	 */
	int blend;
	/**
	 * Copied from the alphaLoaded flag of a TextureImage stored at level 0.
	 */
	boolean hasAlpha =		false;

	/**
	 * All 16 slots start empty with levelCount 0, so a putLevel at level 0 must come before
	 * buildMipmaps or any sampling can do anything.
	 */
	public MipmapSampler() {
		this.levels = new FrameBuffer[maxLevels];
	}

	/**
	 * Halves the last level with a right shift and stops as soon as either side would become zero,
	 * so a 256x4 base yields 128x2 and 64x1 and leaves levelCount at 3. Each new texel is the
	 * average of the up to nine source texels centred on (2x, 2y), skipping those past the edge.
	 * Levels it builds replace whatever was stored at those indices. Returns false only when no
	 * base texture is stored.
	 */
	public boolean buildMipmaps() {
		// rebuilds the entire mipmap from level 0 of the texture

		int i, x, y, row, col, pixel, n, rs, gs, bs, as;
		FrameBuffer new_tex, old_tex;

		if (this.levels[0] == null)
			return false;
		i = 0;
		while (true) {
			old_tex = this.levels[i];
			// Next level's size, taken from the level just built or from the base.
			x = old_tex.width >> 1;
			y = old_tex.height >> 1;
			i++;
			// A base that is one texel wide or high ends here at once, leaving levelCount as it
			// was.
			if (x == 0 || y == 0)
				return true;
			// The new level is stored before it is filled; the next pass halves it in turn.
			new_tex = new TextureImage(x,y);
			this.levels[i] = new_tex;
			for (y = 0; y < new_tex.height; y++)
				for (x = 0; x < new_tex.width; x++) {
					n = 0;
					rs = gs = bs = as = 0;
					// Three by three window around source texel (2x, 2y). The corner texel (0,0)
					// finds only the four texels in rows and columns 0 and 1 in range.
					for (row=(y<<1)-1; row <=(y<<1)+1; row++)
						for (col=(x<<1)-1; col <=(x<<1)+1; col++) {
							if (col < 0 || col >= old_tex.width || row < 0
									|| row >= old_tex.height)
								continue;
							// Rows are addressed as width*row here but as row << widthBits in the
							// samplers, so the levels are expected to have power-of-two widths.
							pixel = old_tex.pixels[old_tex.width*row+col];
							// Channels are summed separately. Alpha uses an unsigned shift so that
							// a set top bit does not make its sum negative.
							rs += (pixel & 0xFF0000) >> 16;
							gs += (pixel & 0xFF00) >> 8;
							bs += pixel & 0xFF;
							as += pixel >>>24;
							n++;
						}
					// n is at least 1, since the centre texel (2x, 2y) is always inside a source
					// twice the new size. Integer division truncates, so sums of 10 over 4 texels
					// give 2.
					rs /= n; gs /= n; bs /= n; as /= n;
					new_tex.pixels[new_tex.width*y+x] = (as<<24)|(rs<<16)
						|(gs<<8)|bs;
				}
			// Updated after every level so the count is right whenever the loop returns.
			this.levelCount = i + 1;
		}
	}

	/**
	 * Returns alpha in 0..255 at texture coordinates u, v, where 0..1 spans one copy of the
	 * selected level. u and v are scaled by the level size times 256 and truncated: the upper bits
	 * pick the texel, the low eight the bilinear weight. Modes 2 and 3 blend the texels at (x,y),
	 * (x+1,y), (x,y+1) and (x+1,y+1), with weights measured from the texel's top-left corner, so u
	 * = v = 0 returns texel 0 unfiltered.
	 */
	int sampleAlpha(float u, float v) {
		// samples the alpha value of a pixel; returns value without shifting to 32-bit pattern

		int alpha, top;
		FrameBuffer tex;
		int x, y;
		int aa, ab, ac, ad;
		int wa, wb;
		int xshift, yshift;
		int xval, yval;
		int	xmask, ymask;

		// The selected level must be stored, since its size is read immediately.
		switch (this.filterMode) {
			case 1:	// point
				tex = this.levels[this.level];
				// Truncating and then shifting rounds positive products down. For small negatives,
				// such as a product of -65.5 truncated to -65, the arithmetic shift gives -1, the
				// texel left of 0.
				x = (((int)(u*(tex.width<<8)))>>8) ;
				y = (((int)(v*(tex.height<<8)))>>8);
				switch(this.wrapMode) {
					case 1:	// wrap
						// Masking maps any integer, negative ones included, into 0..xMask: with
						// xMask 255, x = -1 selects 255 and x = 256 selects 0.
						aa = tex.pixels[((y & tex.yMask) << tex.widthBits) + (x & tex.xMask)];
						break;
					case 2:	// mirror
						// Odd repeats of the texture are read backwards. With widthBits 2 and
						// xMask 3, x = 5 lies in repeat 1 and maps to 3 - 1 = 2, and x = -1 lies
						// in repeat -1 and maps to 3 - 3 = 0.
						if (((x >> tex.widthBits) & 1) == 0)
							xval = x & tex.xMask;
						else
							xval = tex.xMask - (x & tex.xMask);
						if (((y >> tex.heightBits) & 1) == 0)
							yval = y & tex.yMask;
						else
							yval = tex.yMask - (y & tex.yMask);
						aa = tex.pixels[(yval<<tex.widthBits)+xval];
						break;
					case 3:	// clamp
						// Pins each coordinate to the nearest edge texel, within 0..xMask and
						// 0..yMask.
						if (x < 0)
							x = 0;
						else
							if (x > tex.xMask)
								x = tex.xMask;
						if (y < 0)
							y = 0;
						else
							if (y > tex.yMask)
								y = tex.yMask;
						aa = tex.pixels[(y<<tex.widthBits) + x];
						break;
					case 4:	// border
						// Any coordinate outside the texture yields borderColor in place of a
						// texel.
						if (x < 0 || x > tex.xMask || y < 0 || y > tex.yMask)
							aa = borderColor;
						else aa = tex.pixels[(y<<tex.widthBits) + x];
						break;
					default:
						aa = 0;
				}
				// The unsigned shift keeps alpha in 0..255 even when bit 31 is set.
				return aa >>> 24;
			case 2:	// bilinear within one level
				tex = this.levels[this.level];
				// x and y keep eight fraction bits here; wa and wb become the 0..255 weights
				// toward the right and lower neighbours before the fraction is shifted away.
				x = (int)(u*(tex.width<<8));
				y = (int)(v*(tex.height<<8));
				wa = x & 255;
				wb = y & 255;
				x >>= 8;
				y >>= 8;
				xshift = tex.widthBits;
				yshift = tex.heightBits;
				xmask = tex.xMask;
				ymask = tex.yMask;
				// Each wrap mode fills aa, ab, ac and ad with the four packed texels around (x,
				// y).
				switch(this.wrapMode) {
					case 1:	// wrap
						// The +1 neighbours are masked as well, so the last column blends with
						// column 0 and the last row with row 0.
						aa = tex.pixels[((y & ymask) << xshift) + (x & xmask)];
						ab = tex.pixels[((y & ymask) << xshift) + ((x+1) & xmask)];
						ac= tex.pixels[(((y+1) & ymask) << xshift) + (x & xmask)];
						ad = tex.pixels[(((y+1) & ymask) << xshift) + ((x+1) & xmask)];
						break;
					case 2:	// mirror
						// Each neighbour is mirrored on its own, since x+1 or y+1 can cross into
						// the next repeat. Neighbours are visited right, lower-right, then
						// lower-left, which is why ad is fetched before ac.
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						aa = tex.pixels[(yval << xshift) + xval];
						x++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ab = tex.pixels[(yval << xshift) + xval];
						y++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ad = tex.pixels[(yval << xshift) + xval];
						x--;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ac = tex.pixels[(yval << xshift) + xval];
						break;
					case 3:	// clamp
						// Clamping writes to xval and yval, so x and y still step through all four
						// neighbours. At the right edge both aa and ab read column xmask.
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						aa = tex.pixels[(yval << xshift) + xval];
						x++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ab = tex.pixels[(yval << xshift) + xval];
						y++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ad = tex.pixels[(yval << xshift) + xval];
						x--;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ac = tex.pixels[(yval << xshift) + xval];
						break;
					case 4:	// border
						// Each neighbour is tested separately, so a sample straddling the edge
						// blends real texels with borderColor.
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							aa = borderColor;
						else
							aa = tex.pixels[(y << xshift) + x];
						x++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ab = borderColor;
						else
							ab = tex.pixels[(y << xshift) + x];
						y++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ad = borderColor;
						else
							ad = tex.pixels[(y << xshift) + x];
						x--;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ac = borderColor;
						else
							ac = tex.pixels[(y << xshift) + x];
						break;
					default:
						aa = ab = ac = ad = 0;
				}
				// Only the alpha byte of each texel takes part in the interpolation.
				aa >>>= 24;
				ab >>>= 24;
				ac >>>= 24;
				ad >>>= 24;
				// top is the upper row blended across by wa, scaled by 256. The lower row is
				// blended the same way inline, then both rows are blended by wb and the 16
				// fraction bits are dropped. With aa=0, ab=255, ac=0, ad=255 and wa=128, each row
				// gives 32640 and the result is 8355840 >> 16 = 127.
				top = (aa << 8) + (ab - aa) * wa;
				return ((top << 8) + ((ac << 8) + (ad - ac) * wa - top) * wb) >> 16;
			case 3:	// bilinear within two levels, blended
				// First pass: the same bilinear sample as mode 2, but on lowLevel, kept in alpha.
				tex = this.levels[this.lowLevel];
				x = (int)(u*(tex.width<<8));
				y = (int)(v*(tex.height<<8));
				wa = x & 255;
				wb = y & 255;
				x >>= 8;
				y >>= 8;
				xshift = tex.widthBits;
				yshift = tex.heightBits;
				xmask = tex.xMask;
				ymask = tex.yMask;
				switch(this.wrapMode) {
					case 1:	// wrap
						aa = tex.pixels[((y & ymask) << xshift) + (x & xmask)];
						ab = tex.pixels[((y & ymask) << xshift) + ((x+1) & xmask)];
						ac= tex.pixels[(((y+1) & ymask) << xshift) + (x & xmask)];
						ad = tex.pixels[(((y+1) & ymask) << xshift) + ((x+1) & xmask)];
						break;
					case 2:	// mirror
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						aa = tex.pixels[(yval << xshift) + xval];
						x++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ab = tex.pixels[(yval << xshift) + xval];
						y++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ad = tex.pixels[(yval << xshift) + xval];
						x--;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ac = tex.pixels[(yval << xshift) + xval];
						break;
					case 3:	// clamp
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						aa = tex.pixels[(yval << xshift) + xval];
						x++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ab = tex.pixels[(yval << xshift) + xval];
						y++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ad = tex.pixels[(yval << xshift) + xval];
						x--;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ac = tex.pixels[(yval << xshift) + xval];
						break;
					case 4:	// border
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							aa = borderColor;
						else
							aa = tex.pixels[(y << xshift) + x];
						x++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ab = borderColor;
						else
							ab = tex.pixels[(y << xshift) + x];
						y++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ad = borderColor;
						else
							ad = tex.pixels[(y << xshift) + x];
						x--;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ac = borderColor;
						else
							ac = tex.pixels[(y << xshift) + x];
						break;
					default:
						aa = ab = ac = ad = 0;
				}
				aa >>>= 24;
				ab >>>= 24;
				ac >>>= 24;
				ad >>>= 24;
				top = (aa << 8) + (ab - aa) * wa;
				alpha = ((top << 8) + ((ac << 8) + (ad - ac) * wa - top) * wb) >> 16;
				// Second pass: the coordinates are rescaled by the highLevel size, which may
				// differ from lowLevel, so texel indices and weights are recomputed rather than
				// reused.
				tex = this.levels[this.highLevel];
				x = (int)(u*(tex.width<<8));
				y = (int)(v*(tex.height<<8));
				wa = x & 255;
				wb = y & 255;
				x >>= 8;
				y >>= 8;
				xshift = tex.widthBits;
				yshift = tex.heightBits;
				xmask = tex.xMask;
				ymask = tex.yMask;
				switch(this.wrapMode) {
					case 1:	// wrap
						aa = tex.pixels[((y & ymask) << xshift) + (x & xmask)];
						ab = tex.pixels[((y & ymask) << xshift) + ((x+1) & xmask)];
						ac= tex.pixels[(((y+1) & ymask) << xshift) + (x & xmask)];
						ad = tex.pixels[(((y+1) & ymask) << xshift) + ((x+1) & xmask)];
						break;
					case 2:	// mirror
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						aa = tex.pixels[(yval << xshift) + xval];
						x++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ab = tex.pixels[(yval << xshift) + xval];
						y++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ad = tex.pixels[(yval << xshift) + xval];
						x--;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ac = tex.pixels[(yval << xshift) + xval];
						break;
					case 3:	// clamp
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						aa = tex.pixels[(yval << xshift) + xval];
						x++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ab = tex.pixels[(yval << xshift) + xval];
						y++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ad = tex.pixels[(yval << xshift) + xval];
						x--;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ac = tex.pixels[(yval << xshift) + xval];
						break;
					case 4:	// border
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							aa = borderColor;
						else
							aa = tex.pixels[(y << xshift) + x];
						x++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ab = borderColor;
						else
							ab = tex.pixels[(y << xshift) + x];
						y++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ad = borderColor;
						else
							ad = tex.pixels[(y << xshift) + x];
						x--;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ac = borderColor;
						else
							ac = tex.pixels[(y << xshift) + x];
						break;
					default:
						aa = ab = ac = ad = 0;
				}
				aa >>>= 24;
				ab >>>= 24;
				ac >>>= 24;
				ad >>>= 24;
				top = (aa << 8) + (ab - aa) * wa;
				// Blends from the lowLevel alpha toward the highLevel result by blend/256. With
				// alpha 100, a highLevel result of 200 and blend 128, (25600 + 12800) >> 8 gives
				// 150.
				return ((alpha << 8) + ((((top << 8) + ((ac << 8) + (ad - ac) * wa - top) * wb) >> 16)
					- alpha) * blend) >> 8;
		}
		// Reached only when filterMode is not 1, 2 or 3.
		return 0;
	}

	/**
	 * Writes red, green and blue, each 0..255, into color[0], color[1] and color[2], using the
	 * same filtering and addressing as sampleAlpha; the alpha byte is ignored. An unknown
	 * filterMode leaves the array as it was. An unknown wrapMode gives texels of 0 and so black.
	 */
	void sampleColor(int [] color, float u, float v) {
		// samples the color value of a pixel; assumes color array is 3 elements long

		int r, g, b;
		FrameBuffer tex;
		int x, y;
		int ua, va;
		// ra..rd first hold whole packed texels and are later reduced to their red bytes. The g
		// and b variables hold the other channels, and rw, gw, bw the row results.
		int ra, rb, rc, rd, rw, ga, gb, gc, gd, gw, ba, bb, bc, bd, bw;
		int	xmask, ymask;
		int xshift, yshift;
		int xval, yval;

		switch(this.filterMode) {
			case 1:	// point
				tex = this.levels[this.level];
				x = (((int)(u*(tex.width<<8)))>>8) ;
				y = (((int)(v*(tex.height<<8)))>>8);
				switch(this.wrapMode) {
					case 1:	// wrap
						ra = tex.pixels[((y & tex.yMask) << tex.widthBits) + (x & tex.xMask)];
						break;
					case 2:	// mirror
						if (((x >> tex.widthBits) & 1) == 0)
							xval = x & tex.xMask;
						else
							xval = tex.xMask - (x & tex.xMask);
						if (((y >> tex.heightBits) & 1) == 0)
							yval = y & tex.yMask;
						else
							yval = tex.yMask - (y & tex.yMask);
						ra = tex.pixels[(yval<<tex.widthBits)+xval];
						break;
					case 3:	// clamp
						if (x < 0)
							x = 0;
						else
							if (x > tex.xMask)
								x = tex.xMask;
						if (y < 0)
							y = 0;
						else
							if (y > tex.yMask)
								y = tex.yMask;
						ra = tex.pixels[(y<<tex.widthBits) + x];
						break;
					case 4:	// border
						if (x < 0 || x > tex.xMask || y < 0 || y > tex.yMask)
							ra = borderColor;
						else
							ra = tex.pixels[(y<<tex.widthBits) + x];
						break;
					default:
						ra = 0;
				}
				// Splits the chosen texel into its red, green and blue bytes.
				color[0] = (ra & 0xFF0000) >> 16;
				color[1] = (ra & 0xFF00) >> 8;
				color[2] = ra & 0xFF;
				break;
			case 2:	// bilinear within one level
				tex = this.levels[this.level];
				x = (int)(u*(tex.width<<8));
				y = (int)(v*(tex.height<<8));
				ua = x & 255;
				va = y & 255;
				x >>= 8;
				y >>= 8;
				xshift = tex.widthBits;
				yshift = tex.heightBits;
				xmask = tex.xMask;
				ymask = tex.yMask;
				switch(this.wrapMode) {
					case 1:	// wrap
						ra = tex.pixels[((y & ymask) << xshift) + (x & xmask)];
						rb = tex.pixels[((y & ymask) << xshift) +((x+1) & xmask)];
						rc = tex.pixels[(((y+1) & ymask) << xshift) + (x & xmask)];
						rd = tex.pixels[(((y+1) & ymask) << xshift) + ((x+1) & xmask)];
						break;
					case 2:	// mirror
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ra = tex.pixels[(yval << xshift) + xval];
						x++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						rb = tex.pixels[(yval << xshift) + xval];
						y++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						rd = tex.pixels[(yval << xshift) + xval];
						x--;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						rc = tex.pixels[(yval << xshift) + xval];
						break;
					case 3:	// clamp
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ra = tex.pixels[(yval << xshift) + xval];
						x++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						rb = tex.pixels[(yval << xshift) + xval];
						y++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						rd = tex.pixels[(yval << xshift) + xval];
						x--;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						rc = tex.pixels[(yval << xshift) + xval];
						break;
					case 4:	// border
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ra = borderColor;
						else
							ra = tex.pixels[(y << xshift) + x];
						x++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							rb = borderColor;
						else
							rb = tex.pixels[(y << xshift) + x];
						y++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							rd = borderColor;
						else
							rd = tex.pixels[(y << xshift) + x];
						x--;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							rc = borderColor;
						else
							rc = tex.pixels[(y << xshift) + x];
						break;
					default:
						ra = rb = rc = rd = 0;
				}
				// Green and blue are taken out before ra is masked down to red in place; reversing
				// these steps would lose them. The same order holds for rb, rc and rd.
				ga = (ra & 0xFF00) >> 8;
				ba = ra & 0xFF;
				ra &= 0xFF0000;
				ra >>= 16;
				gb = (rb & 0xFF00) >> 8;
				bb = rb & 0xFF;
				rb &= 0xFF0000;
				rb >>= 16;
				gc = (rc & 0xFF00) >> 8;
				bc = rc & 0xFF;
				rc &= 0xFF0000;
				rc >>= 16;
				gd = (rd & 0xFF00) >> 8;
				bd = rd & 0xFF;
				rd &= 0xFF0000;
				rd >>= 16;
				// interpolate the top row horizontally, then blend towards the bottom row
				rw = (ra << 8) + (rb - ra) * ua;
				gw = (ga << 8) + (gb - ga) * ua;
				bw = (ba << 8) + (bb - ba) * ua;
				// Each channel goes through the two-step blend used in sampleAlpha. For red 10 and
				// 30 on top, 50 and 70 below, with ua = va = 128: rw = 5120, the lower row gives
				// 15360, and (1310720 + 10240*128) >> 16 = 40.
				color[0] = ((rw << 8) + ((rc << 8) + (rd - rc) * ua - rw) * va) >> 16;
				color[1] = ((gw << 8) + ((gc << 8) + (gd - gc) * ua - gw) * va) >> 16;
				color[2] = ((bw << 8) + ((bc << 8) + (bd - bc) * ua - bw) * va) >> 16;
				break;
			case 3:	// bilinear within two levels, blended
				// First pass samples lowLevel. Its channels are kept in r, g and b, so the ra..bw
				// variables can be reused for the second pass.
				tex = this.levels[this.lowLevel];
				x = (int)(u*(tex.width<<8));
				y = (int)(v*(tex.height<<8));
				ua = x & 255;
				va = y & 255;
				x >>= 8;
				y >>= 8;
				xshift = tex.widthBits;
				yshift = tex.heightBits;
				xmask = tex.xMask;
				ymask = tex.yMask;
				switch(this.wrapMode) {
					case 1:	// wrap
						ra = tex.pixels[((y & ymask) << xshift) + (x & xmask)];
						rb = tex.pixels[((y & ymask) << xshift) +
										((x+1) & xmask)];
						rc = tex.pixels[(((y+1) & ymask) << xshift) +
										(x & xmask)];
						rd = tex.pixels[(((y+1) & ymask) << xshift) +
										((x+1) & xmask)];
						break;
					case 2:	// mirror
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ra = tex.pixels[(yval << xshift) + xval];
						x++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						rb = tex.pixels[(yval << xshift) + xval];
						y++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						rd = tex.pixels[(yval << xshift) + xval];
						x--;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						rc = tex.pixels[(yval << xshift) + xval];
						break;
					case 3:	// clamp
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ra = tex.pixels[(yval << xshift) + xval];
						x++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						rb = tex.pixels[(yval << xshift) + xval];
						y++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						rd = tex.pixels[(yval << xshift) + xval];
						x--;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						rc = tex.pixels[(yval << xshift) + xval];
						break;
					case 4:	// border
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ra = borderColor;
						else
							ra = tex.pixels[(y << xshift) + x];
						x++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							rb = borderColor;
						else
							rb = tex.pixels[(y << xshift) + x];
						y++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							rd = borderColor;
						else
							rd = tex.pixels[(y << xshift) + x];
						x--;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							rc = borderColor;
						else
							rc = tex.pixels[(y << xshift) + x];
						break;
					default:
						ra = rb = rc = rd = 0;
				}
				ga = (ra & 0xFF00) >> 8;
				ba = ra & 0xFF;
				ra &= 0xFF0000;
				ra >>= 16;
				gb = (rb & 0xFF00) >> 8;
				bb = rb & 0xFF;
				rb &= 0xFF0000;
				rb >>= 16;
				gc = (rc & 0xFF00) >> 8;
				bc = rc & 0xFF;
				rc &= 0xFF0000;
				rc >>= 16;
				gd = (rd & 0xFF00) >> 8;
				bd = rd & 0xFF;
				rd &= 0xFF0000;
				rd >>= 16;
				rw = (ra << 8) + (rb - ra) * ua;
				gw = (ga << 8) + (gb - ga) * ua;
				bw = (ba << 8) + (bb - ba) * ua;
				r = ((rw << 8) + ((rc << 8) + (rd - rc) * ua - rw) * va) >> 16;
				g = ((gw << 8) + ((gc << 8) + (gd - gc) * ua - gw) * va) >> 16;
				b = ((bw << 8) + ((bc << 8) + (bd - bc) * ua - bw) * va) >> 16;
				// Second pass over highLevel, with coordinates and weights recomputed for its
				// size.
				tex = this.levels[this.highLevel];
				x = (int)(u*(tex.width<<8));
				y = (int)(v*(tex.height<<8));
				ua = x & 255;
				va = y & 255;
				x >>= 8;
				y >>= 8;
				xshift = tex.widthBits;
				yshift = tex.heightBits;
				xmask = tex.xMask;
				ymask = tex.yMask;
				switch(this.wrapMode) {
					case 1:	// wrap
						ra = tex.pixels[((y & ymask) << xshift) + (x & xmask)];
						rb = tex.pixels[((y & ymask) << xshift) +
										((x+1) & xmask)];
						rc = tex.pixels[(((y+1) & ymask) << xshift) +
										(x & xmask)];
						rd = tex.pixels[(((y+1) & ymask) << xshift) +
										((x+1) & xmask)];
						break;
					case 2:	// mirror
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						ra = tex.pixels[(yval << xshift) + xval];
						x++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						rb = tex.pixels[(yval << xshift) + xval];
						y++;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						rd = tex.pixels[(yval << xshift) + xval];
						x--;
						if (((x >> xshift) & 1) == 0)
							xval = x & xmask;
						else
							xval = xmask - (x & xmask);
						if (((y >> yshift) & 1) == 0)
							yval = y & ymask;
						else
							yval = ymask - (y & ymask);
						rc = tex.pixels[(yval << xshift) + xval];
						break;
					case 3:	// clamp
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						ra = tex.pixels[(yval << xshift) + xval];
						x++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						rb = tex.pixels[(yval << xshift) + xval];
						y++;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						rd = tex.pixels[(yval << xshift) + xval];
						x--;
						if (x < 0)
							xval = 0;
						else
							if (x > xmask)
								xval = xmask;
							else
								xval = x;
						if (y < 0)
							yval = 0;
						else
							if (y > ymask)
								yval = ymask;
							else
								yval = y;
						rc = tex.pixels[(yval << xshift) + xval];
						break;
					case 4:	// border
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							ra = borderColor;
						else
							ra = tex.pixels[(y << xshift) + x];
						x++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							rb = borderColor;
						else
							rb = tex.pixels[(y << xshift) + x];
						y++;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							rd = borderColor;
						else
							rd = tex.pixels[(y << xshift) + x];
						x--;
						if (x < 0 || x > xmask || y < 0 || y > ymask)
							rc = borderColor;
						else
							rc = tex.pixels[(y << xshift) + x];
						break;
					default:
						ra = rb = rc = rd = 0;
				}
				ga = (ra & 0xFF00) >> 8;
				ba = ra & 0xFF;
				ra &= 0xFF0000;
				ra >>= 16;
				gb = (rb & 0xFF00) >> 8;
				bb = rb & 0xFF;
				rb &= 0xFF0000;
				rb >>= 16;
				gc = (rc & 0xFF00) >> 8;
				bc = rc & 0xFF;
				rc &= 0xFF0000;
				rc >>= 16;
				gd = (rd & 0xFF00) >> 8;
				bd = rd & 0xFF;
				rd &= 0xFF0000;
				rd >>= 16;
				rw = (ra << 8) + (rb - ra) * ua;
				gw = (ga << 8) + (gb - ga) * ua;
				bw = (ba << 8) + (bb - ba) * ua;
				// From here rw, gw and bw hold the finished highLevel channels rather than row
				// values.
				rw = ((rw << 8) + ((rc << 8) + (rd - rc) * ua - rw) * va) >> 16;
				gw = ((gw << 8) + ((gc << 8) + (gd - gc) * ua - gw) * va) >> 16;
				bw = ((bw << 8) + ((bc << 8) + (bd - bc) * ua - bw) * va) >> 16;
				// blend the low level sample towards the high level sample
				color[0] = ((r << 8) + (rw - r) * blend) >> 8;
				// With blend 256 each channel equals the highLevel value, and with 0 it equals the
				// lowLevel value.
				color[1] = ((g << 8) + (gw - g) * blend) >> 8;
				color[2] = ((b << 8) + (bw - b) * blend) >> 8;
				break;
		}
	}

	/**
	 * Returns the stored level, or null for an empty slot. Java raises
	 * ArrayIndexOutOfBoundsException for i outside 0..15.
	 */
	public FrameBuffer getLevel(int i) {
		return this.levels[i];
	}

	/**
	 * Accepts only 1, 2 or 3; on false the current mode is kept.
	 */
	public boolean setFilterMode(int mode) {
		if (mode < 1 || mode > 3)
			return false;
		this.filterMode = mode;
		return true;
	}

	/**
	 * Sets the level pair and weight for filter mode 3. Each clamp tests the argument, not the
	 * field, so low and high each end up in 0..levelCount-1 once levels are stored. low and high
	 * are not reordered, so low may be above high.
	 */
	public void setBlend(float f, int low, int high) {
		if (f < 0)
			f = 0;
		if (f > 1)
			f = 1;
		// The cast truncates: f = 0.5 gives 128, f = 0.999 gives 255, and only f = 1 gives the
		// full 256.
		this.blend = (int)(f*256);
		this.lowLevel = low;
		this.highLevel = high;
		if (low < 0)
			this.lowLevel = 0;
		if (low >= this.levelCount)
			this.lowLevel = this.levelCount-1;
		if (high < 0)
			this.highLevel = 0;
		if (high >= this.levelCount)
			this.highLevel = this.levelCount-1;
	}

	/**
	 * Clamps the requested level into 0..levelCount-1 for point and single-level bilinear
	 * sampling.
	 */
	public void setLevel(int level) {
		this.level = level;
		if (level < 0)
			this.level = 0;
		if (level >= this.levelCount)
			this.level = this.levelCount-1;
	}

	/**
	 * Accepts level 0 whenever buf is usable. A higher level is accepted only when the level below
	 * is present and buf's widthBits and heightBits are each exactly one less. A buffer with
	 * widthBits or heightBits of -1 is first resampled into a new TextureImage, and the size check
	 * applies to that copy. Returns false and stores nothing for a negative level, a gap, a null
	 * buffer or pixel array, or a size mismatch.
	 */
	public boolean putLevel(int level, FrameBuffer buf) {
		if (level < 0 || (level != 0 && this.levels[level-1] == null))
			return false;
		if (buf == null || buf.pixels == null)
			return false;
		// Only a side whose bit count is -1 is resized; the other side keeps its size.
		if (buf.widthBits == -1 || buf.heightBits == -1) {
			// scale down to the nearest power-of-two size
			int x = 0;
			int y = 0;
			if (buf.widthBits ==-1) {
				// Doubles p until it first exceeds the width, then takes the previous power. A
				// width of 300 passes 256 and stops at 512, giving x = 256; a width of 0 stops at
				// p = 1 and gives 0.
				int p = 1;
				for (int i = 0; i < 32; i ++) {
					if (buf.width < p) {
						x = p>>>1;
						break;
					}
					p <<= 1;
				}
			}
			else
				x = buf.width;
			// Same search for the height.
			if (buf.heightBits ==-1) {
				int p = 1;
				for (int i = 0; i < 32; i ++) {
					if (buf.height < p) {
						y = p>>>1;
						break;
					}
					p <<= 1;
				}
			}
			else
				y = buf.height;
			// The new buffer replaces buf from here on. The alpha flag carries over only when the
			// source is a TextureImage.
			FrameBuffer new_fb = buf;
			buf = new TextureImage(x, y);
			((TextureImage)buf).alphaLoaded = new_fb instanceof TextureImage && ((TextureImage)new_fb).alphaLoaded;
			// Nearest-neighbour copy: target texel (j, i) takes source column j*width/x and row
			// i*height/y. Shrinking 300 columns to 256, j = 255 reads column 76500/256 = 298.
			for (int i = 0; i < y; i ++)
				for (int j = 0; j < x; j ++)
					buf.pixels[i*x+j] =
						new_fb.pixels[(i*new_fb.height/y)
						*new_fb.width+j*new_fb.width/x];
		}
		// Each level must halve both bit counts of the one below, e.g. 7 and 6 above 8 and 7.
		if (level != 0 && ((buf.widthBits !=
							this.levels[level-1].widthBits-1) ||
						(buf.heightBits !=
							this.levels[level-1].heightBits-1)))
			return false;	// mipmap sequence incomplete
		// Replacing level 0 leaves higher levels and levelCount as they were; buildMipmaps derives
		// the chain again from the new base.
		this.levels[level] = buf;
		// max keeps levelCount from shrinking when a lower level is replaced.
		this.levelCount = Math.max(this.levelCount, level + 1);
		// Only a TextureImage stored at level 0 updates hasAlpha; other buffers leave the previous
		// value.
		if (level==0 && buf instanceof TextureImage)
			this.hasAlpha = ((TextureImage)buf).alphaLoaded;	// cache whether it has alpha
		return true;
	}
}
