package veldavel.lower;

/**
 * Represents a column vector with four entries, (x,y,z,w)
 */

public class Vector4 extends Vector3 {

  public float             w;
  
  public Vector4() {
  }


  /**
   * Constructor to allow initialization
   *
   * @see Vector3#Vector3(float,float,float)
   */
   
  public Vector4(float x, float y, float z, float w) {
    super(x,y,z);
    this.w = w;
  }

  /**
   * Copy constructor
   *
   */
   
  public Vector4(Vector4 vec) {
    super(vec);
    this.w = vec.w;
  }

  /**
   * Multiplies a vector by a matrix
   *
   * This method returns a new vector, i.e. it does not operate 'in-place'
   *
   */
  public Vector4 multiply(Matrix4 mat) {
    Vector4     result      = new Vector4();

    // Treats (x,y,z,w) as a row vector: component j is its dot product with column j of mat, so
    // with w=1, m30, m31 and m32 are added unscaled to x, y and z.
    result.x = x*mat.m00 + y*mat.m10 + z*mat.m20 + w*mat.m30;
    result.y = x*mat.m01 + y*mat.m11 + z*mat.m21 + w*mat.m31;
    result.z = x*mat.m02 + y*mat.m12 + z*mat.m22 + w*mat.m32;
    result.w = x*mat.m03 + y*mat.m13 + z*mat.m23 + w*mat.m33;
    return result;
  }
  
}
