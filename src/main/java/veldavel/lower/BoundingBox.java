package veldavel.lower;

/**
 * Provides an axis-aligned bounding box for a set of vertices
 *
 * BoundingBox only guarentees a valid bounding volume if you explicitly
 * update it, e.g. by calling TriangleMesh.updateBounds.
 */

public class BoundingBox {
  public Vector3    min;
  public Vector3    max;
  public int        color;

  final float negInf = Float.NEGATIVE_INFINITY;
  final float posInf = Float.POSITIVE_INFINITY;
  
  /**
   * Default constructor
   *
   * This constructor creates an uninitilized bounding box with a color
   * of white.  Use this constructor to specify the bounds manually.
   *
   */
   
  public BoundingBox() {
    // 0x00ffffff is white with a zero alpha byte.
    this(0x00ffffff);
    min = new Vector3(posInf,posInf,posInf);
    max = new Vector3(negInf,negInf,negInf);
  }

  /**
   * Constructor that allows the color to be initialized
   */
   
  public BoundingBox(int boxColor) {
    color = boxColor;
    // Min starts at positive and max at negative infinity so the first point compared sets both;
    // until then min exceeds max on every axis.
    min = new Vector3(posInf,posInf,posInf);
    max = new Vector3(negInf,negInf,negInf);
  }

  /**
   * Resets the extents of the bounding box
   */
   
  public void reset() {
    min.set(posInf,posInf,posInf);
    max.set(negInf,negInf,negInf);
  }
  
}
