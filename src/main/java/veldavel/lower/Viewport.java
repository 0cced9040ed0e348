package veldavel.lower;

/**
 * Encapsulates a device or target's viewable area
 */


public class Viewport {
  /**
   * All fields are zero after the default constructor until setBounds or direct assignment.
   */
  public int               x;
  public int               y;
  public int               width;
  public int               height;
  public float             minDepth;
  public float             maxDepth;

  /**
   * Default constructor
   *
   * Use this method to create an uninitilized viewport, i.e. you must
   * assign a min/max or call setBounds
   */
   
  public Viewport() {
  }

  /**
   * Convenience constructor
   *
   * @see Viewport#setBounds
   */
   
  public Viewport(int x, int y, int width, int height, float minDepth,
                  float maxDepth) {
    setBounds(x,y,width,height,minDepth,maxDepth);
  }

  /**
   * Copy constructor
   *
   */
   
  public Viewport(Viewport viewport) {
    // Copies field values, so later changes to either viewport do not affect the other.
    setBounds(viewport.x,viewport.y,viewport.width,viewport.height,
              viewport.minDepth,viewport.maxDepth);
  }
  
  /**
   * Set's the bounds of the viewport
   *
   * @param x The upper left x value of the viewport
   * @param y The upper left y value of the viewport
   * @param width The width of the viewport
   * @param height The height of the viewport
   * @param minDepth The minimum viewport depth
   * @param maxDepth The maximum viewport depth
   */
   
  public void setBounds(int x, int y, int width, int height, float minDepth,
                        float maxDepth) {
    // Values are stored as given, without clamping, and minDepth is not required to be below
    // maxDepth.
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.minDepth = minDepth;
    this.maxDepth = maxDepth;
  }
  
}
