package veldavel.lower;

/**
 * Encapsulates a framebuffer and its associated functionality
 *
 * A framebuffer can contain color, z-buffer and stencil information.
 * The masks are only set up when the width and height of the frame buffer
 * are powers of two.
 */
   
public class FrameBuffer {


  /**
   * Buffers are row-major, index y*width+x, each width*height long; any of them may be null when
   * not allocated.
   */
  int[]        pixels;
  float[]      depths;
  byte[]       stencil;

  int          width;
  int          height;
  int          widthBits                = -1;
  int          heightBits               = -1;
  /**
   * The masks are only set when both sides are powers of two; otherwise they keep their previous
   * values, zero on a fresh buffer.
   */
  int          xMask;
  int          yMask;
  
  // clipping rectangle

  int          clipX;
  int          clipY;
  int          clipWidth;
  int          clipHeight;

  int          clearColor               = 0xff000000;       // stored in ARGB format
  float        clearDepth               = 0.0f;
  byte         clearStencil             = 0x00;
  
  /**
   * Default constructor
   *
   * This constructor creates an uninitilized frame buffer, i.e. you need
   * to call allocate before you use the frame buffer.
   */
  
  public FrameBuffer() {
  }

  /**
   * Constructor which specifies initial values for the frame buffer
   *
   * Note that this simply calls allocate with the given values.
   */
   
  public FrameBuffer(int w, int h, int flags) {
    allocate(w,h,flags);
  }
  
  
  /**
   * Returns n when value is exactly 2^n for n in 0..30, else -1; e.g. 256 gives 8, while 300 and 0
   * give -1.
   */
  private int log2(int value) {
    int  size   = 1;

    for(int i = 0 ; i < 31 ; ++i) {
      if((value ^ size) == 0) {
        return i;
      } else {
        size <<= 1;
      }
    }
    return -1;
  }

  
  /**
   * Clears the frame buffer
   *
   * Clearing the frame buffer involves setting all of the pixel values
   * in the buffer to the clear color setting and/or resetting the z-buffer
   * with the clear z settings.
   *
   * @param flags bit mask: 0x01 clears the color buffer, 0x02 the depth
   *              buffer and 0x04 the stencil buffer
   */
   
  public void clearBuffers(int flags) {
    // Each buffer is cleared only if it exists and its flag bit is set, so flags 0x03 leaves the
    // stencil untouched.
    if(pixels != null && (flags & 0x01) == 0x01) {
      for(int i = 0 ; i < width*height ; ++i) {
        pixels[i] = clearColor;
      }
    }
    if(depths != null && (flags & 0x02) == 0x02) {
      for(int i = 0 ; i < width*height ; ++i) {
        depths[i] = clearDepth;
      }
    }
    if(stencil != null && (flags & 0x04) == 0x04) {
      for(int i = 0 ; i < width*height ; ++i) {
        stencil[i] = clearStencil;
      }
    }
  }
  
  /**
   * Allocates the buffers selected by flags and sets the dimensions
   *
   * @param flags bit mask: 0x01 color buffer, 0x02 depth buffer,
   *              0x04 stencil buffer
   */
   
  public void allocate(int w, int h, int flags) {
    // Only the selected buffers are replaced; the others keep their previous arrays.
    if((flags & 0x01) == 0x01) {
      pixels = new int[w*h];
    }
    if((flags & 0x02) == 0x02) {
      depths = new float[w*h];
    }
    if((flags & 0x04) == 0x04) {
      stencil = new byte[w*h];
    }
        
    width = w;
    height = h;
    // New arrays are filled with the current clear values rather than Java's zeros.
    clearBuffers(flags);

    widthBits = log2(width);
    heightBits = log2(height);

    if(widthBits != -1 && heightBits != -1) {
      xMask = width-1;
      yMask = height-1;
    }

    // The clip rectangle resets to the whole buffer on every allocate.
    clipX = 0;
    clipY = 0;
    clipWidth = width;
    clipHeight = height;
  }
  
  /**
   * Gets the height of the frame buffer
   *
   * @return The height of the frame buffer in pixels
   */
   
  public int getHeight() {
    return height;
  }

  /**
   * Gets a reference to the buffer of color information
   *
   * @return A reference to the buffer's color information, null if there's
   * no color information available
   */

  public int[] getPixels() {
    return pixels;
  }


  /**
   * Get the width of the frame buffer
   *
   * @return The width of the frame buffer in pixels
   */
   
  public int getWidth() {
    return width;
  }

  /**
   * Gets a reference to the buffer's z-buffer information
   *
   * @return A reference to the buffer's depth information, null if there's
   * no depth information available
   */

  public float[] getDepths() {
    return depths;
  }

  /**
   * Sets the color that the frame buffer will be cleared to
   *
   * Note that the clear color will be forced to full opacity, i.e.
   * the alpha value of the color will be set to 0xff.
   */
   
  public void setClearColor(int color) {
    // Example: 0x80123456 becomes 0xff123456.
    clearColor = 0xff000000 | (color & 0x00ffffff);
  }
  
  /**
   * Sets the value that the z-buffer will be cleared to
   */

  public void setClearDepth(float depth) {
    clearDepth = depth;
  }
  
  /**
   * Sets the clipping rectangle used for rendering
   *
   * The rectangle is limited to the frame buffer's area.
   */
   
  public void setClip(int x, int y, int w, int h) {
    // A negative origin is moved to 0 and the size shrinks by the same amount; e.g. x=-10, w=50
    // gives x=0, w=40.
    if(x < 0) {
      w += x;
      x = 0;
    }
    if(y < 0) {
      h += y;
      y = 0;
    }
    if(x+w > width) {
      w = width - x;
    }
    if(y+h > height) {
      h = height - y;
    }
    clipX = x;
    clipY = y;
    clipWidth = w;
    clipHeight = h;
  }
  
}
