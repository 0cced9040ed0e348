package veldavel.lower;

/**
 * Encapsulates the red, green, and blue values of a color
 */


public class Color2 {
  
  /**
   * Fields default to 0, so the no-argument and three-argument constructors leave alpha at 0.
   */
  public float         red;
  public float         green;
  public float         blue;
  public float         alpha;
  
  /**
   * Default constructor
   *
   * Use this constructor to create an uninitialized color object.
   */
   
  public Color2() {
  }

/**
 * Constructor that allows you to specify init values
 */

public Color2(float r, float g, float b) {
  setRgb(r,g,b);
}

/**
 * Constructor that allows you to specify init values
 */
   
public Color2(float r, float g, float b, float a) {
  setRgba(r,g,b,a);
}

  /**
   * Set's the RGB values of a color
   */
   
  public void setRgb(float r, float g, float b) {
    red = r;
    green = g;
    blue = b;
  }

  /**
   * Set's the RGBA values of a color
   */
   
  public void setRgba(float r, float g, float b, float a) {
    // Alpha is set after the RGB part; setRgb alone leaves alpha unchanged.
    setRgb(r,g,b);
    alpha = a;
  }

  /**
   * Copies the RGBA values from another color
   */

  public void copy(Color2 color) {
    setRgba(color.red,color.green,color.blue,color.alpha);
  }
}
