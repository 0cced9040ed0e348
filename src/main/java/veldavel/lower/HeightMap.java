/*
 * Turns a grayscale image into a grid of heights and from it a grid of unit surface normals, which
 * can then be sampled at texture coordinates. loadHeights reads the image, cuts each dimension to
 * a power of two, stores the heights row by row and calls bumpNormals; sampleNormal then reads the
 * normals with point or bilinear filtering chosen through setFilterMode. All of them rely on the
 * shared width and height bits and masks, which make indices wrap around the edges so the map
 * tiles. sampleNormal needs the normal arrays to have been built first.
 */
package veldavel.lower;

import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * Given a height map, this class is capable of generating normal maps
 *
 */

public class HeightMap {

  /**
   * Row-major grid of width*height heights, each from 0 to 255; the three normal arrays below
   * share its indexing.
   */
  float[]                   heights;
  float[]                   normalsX;
  float[]                   normalsY;
  float[]                   normalsZ;
  int                       filterMode                 = 1;     // 1 = point sampling, 2 = bilinear
  int                       width;
  int                       height;
  int                       widthBits                  = -1;
  int                       heightBits                 = -1;
  /**
   * Masks are width-1 and height-1; with power-of-two sizes, ANDing with them wraps a coordinate,
   * e.g. 257 & 255 = 1.
   */
  int                       widthMask;
  int                       heightMask;

  /**
   * Returns i when value is exactly 2 to the power i for i from 0 to 30, such as 8 for 256, and -1
   * for anything else, including 300 or 0.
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
   * Builds the normal map from the height differences to the right and
   * lower neighbours, with the slope multiplied by scale
   *
   * @return false if no heights have been loaded
   */

  public boolean            bumpNormals(float scale) {
    if(heights == null) {
      return false;
    }
    // Allocates on first use and again only when the grid size changes, so repeated calls reuse
    // the arrays.
    if(normalsX == null || normalsX.length != heights.length) {
      normalsX = new float[width*height];
      normalsY = new float[width*height];
      normalsZ = new float[width*height];
    }

    int   mapWidthBits  = widthBits;
    int   mapWidthMask  = widthMask;
    int   mapHeightMask = heightMask;

    for(int y = 0 ; y < height ; ++y) {
      for(int x = 0 ; x < width ; ++x) {
        // Neighbours are the sample one to the right and the one below, with the masks wrapping
        // the last column and row back to the first, so edges compare against the opposite side.
        float   center      = heights[((y&mapHeightMask)<<mapWidthBits)+(x&mapWidthMask)];
        float   below       = heights[((y+1&mapHeightMask)<<mapWidthBits)+(x&mapWidthMask)];
        // A flat spot gives dx and dz of zero, so the normal becomes (0,1,0); the sign of each
        // height difference tips the normal along x or z, and scale strengthens the tilt.
        float   dx          = 25.6f*(center - heights[((y&mapHeightMask)<<mapWidthBits)+(x+1&mapWidthMask)])*scale;
        float   dy          = 655.36005f;
        float   dz          = 25.6f*(center - below)*scale;
        float   invLength   = 1.0f/(float)Math.sqrt(dx*dx+dy*dy+dz*dz);
        float   normX       = dx*invLength;
        float   normY       = dy*invLength;
        float   normZ       = dz*invLength;
        // Same as y*width+x because width is 2 to the power widthBits.
        int     index       = (y<<mapWidthBits)+x;

        normalsX[index] = normX;
        normalsY[index] = normY;
        normalsZ[index] = normZ;
      }
    }
    return true;
  }

  /**
   * Samples the normal map at the (u,v) tex coords into result
   */

  void sampleNormal(Vector3 result, float u, float v) {
    if(filterMode == 1) {
      // Coordinates beyond the unit range wrap: with width 256, u of 1.25 gives 320, which the
      // mask turns into column 64.
      int                   du          = (int)(u*width);
      int                   dv          = (int)(v*height) & heightMask;
      int                   index       = (dv << widthBits)+(du&widthMask);
      result.x = normalsX[index];
      result.y = normalsY[index];
      result.z = normalsZ[index];
    } else {
      float                 redu        = u*width;
      float                 redv        = v*height;
      int                   du          = (int)redu;
      int                   dv           = (int)redv;
      // E.g. u*width of 10.25 samples columns 10 and 11 with weight 0.25 toward column 11.
      float                 uFract      = redu-du;
      float                 vFract      = redv-dv;
      int                   mapWidthBits  = widthBits;
      int                   mapWidthMask  = widthMask;
      int                   mapHeightMask = heightMask;
      float                 x1;
      float                 y1;
      float                 z1;
      float                 x2;
      float                 y2;
      float                 z2;
      float                 x3;
      float                 y3;
      float                 z3;
      float                 x4;
      float                 y4;
      float                 z4;
      
      int                   index1      = ((dv&mapHeightMask)<<mapWidthBits)  + (du&mapWidthMask);
      int                   index2      = ((dv&mapHeightMask)<<mapWidthBits)  + (du+1&mapWidthMask);
      int                   index3      = ((dv+1&mapHeightMask)<<mapWidthBits) + (du&mapWidthMask);
      int                   index4      = ((dv+1&mapHeightMask)<<mapWidthBits) + (du+1&mapWidthMask);
      
      x1 = normalsX[index1];
      y1 = normalsY[index1];
      z1 = normalsZ[index1];
      x2 = normalsX[index2];
      y2 = normalsY[index2];
      z2 = normalsZ[index2];
      x3 = normalsX[index3];
      y3 = normalsY[index3];
      z3 = normalsZ[index3];
      x4 = normalsX[index4];
      y4 = normalsY[index4];
      z4 = normalsZ[index4];
      float r1x = x1 + (x2-x1)*uFract;
      float r1y = y1 + (y2-y1)*uFract;
      float r1z = z1 + (z2-z1)*uFract;
      float r2x = x3 + (x4-x3)*uFract;
      float r2y = y3 + (y4-y3)*uFract;
      float r2z = z3 + (z4-z3)*uFract;
      // Blends the two row results by the vertical fraction; the blended vector can be shorter
      // than unit length, hence the normalize.
      r1x += (r2x-r1x)*vFract;
      r1y += (r2y-r1y)*vFract;
      r1z += (r2z-r1z)*vFract;
      result.x = r1x;
      result.y = r1y;
      result.z = r1z;
      result.normalize();
    }
  }

  /**
   * Loads height information from an Image object
   *
   * The Image is loaded into memory.  The height is the grayscale
   * value of the image.
   *
   * @return true if the image was loaded successfully
   */
   
  public boolean             loadHeights(java.awt.Image image) {
    if(image == null) {
      return false;
    }

    // Passing -1 for width and height grabs the whole image, and true forces default ARGB packing
    // so the channel masks below apply.
    PixelGrabber        grabber         = new PixelGrabber(image,0,0,-1,-1,true);
    int[]                 pixels;
    int                   imageWidth;
    int                   imageHeight;

    try {
      grabber.grabPixels();
    } catch(InterruptedException exception) {
      return false;
    }

    pixels = (int [])grabber.getPixels();
    if(pixels == null) {
      return false;
    }
    imageWidth = grabber.getWidth();
    imageHeight = grabber.getHeight();

    widthBits = log2(imageWidth);
    heightBits = log2(imageHeight);

    if(widthBits == -1 || heightBits == -1) {
      // shrink non power of two dimensions to the next lower power of two

      if(widthBits == -1) {
        // Finds the first power of two larger than the size and halves it: for 300 the loop stops
        // at 512 with i of 9, giving width 256 and widthBits 8.
        int       size   = 1;

        for(int i = 0 ; i < 32 ; ++i) {
          if(imageWidth < size) {
            width = size >>> 1;
            widthBits = i-1;
            break;
          }
          size <<= 1;
        }
      } else {
        width = imageWidth;
      }

      if(heightBits == -1) {
        int       size   = 1;

        for(int i = 0 ; i < 32 ; ++i) {
          if(imageHeight < size) {
            height = size >>> 1;
            heightBits = i-1;
            break;
          }
          size <<= 1;
        }
      } else {
        height = imageHeight;
      }
    } else {
      width = imageWidth;
      height = imageHeight;
    }

    widthMask = width-1;
    heightMask = height-1;
    heights = new float[width*height];

    for(int y = 0 ; y < height ; ++y) {
      for(int x = 0 ; x < width ; ++x) {
        // Nearest-neighbour downscale: each row and column is mapped back to the source image,
        // e.g. column 255 of 256 reads source column 255*300/256 = 298.
        int     pixel       = pixels[y*imageHeight/height*imageWidth+x*imageWidth/width];

        // Height is the plain average of red, green and blue.
        heights[y*width+x] = (float)(((pixel&0x00ff0000)>>16)+((pixel&0x0000ff00)>>8)+(pixel&0x000000ff))/3f;
      }
    }
    bumpNormals(1.0f);
    return true;
  }

  /**
   * Sets the filter mode to use for interpolation
   *
   * @param newMode Set to 1 to use point sampling or 2
   * to use bilinear interpolation.
   */
   
  public boolean             setFilterMode(int newMode) {
    // Any other value leaves the current mode unchanged.
    if(newMode != 1 && newMode != 2) {
      return false;
    }
    filterMode = newMode;
    return true;
  }
  
}
