package veldavel.lower;

/**
 * A light: its kind, colors and direction
 *
 */


public class Light {

  // flags set to indicate the kind of light (3 is a directional light)
  public int                      flags;
  public Color2                   diffuse;     // [r,g,b,a]
  public Color2                   ambient;     // [r,g,b,a]
  public Color2                   specular;    // [r,g,b,a]
  public Vector3                  position;
  public Vector3                  direction;
  public float                    shininess;
  public float                    opacity;
  public float                    reflectivity;
  public float                    refraction;
  public float                    bumpScale;
  public float                    roughness;
  public float                    density;

  /**
   * Default constructor
   *
   * Use this to create an uninitilized Light structure, i.e. you must
   * assign values manually
   */
   
  public Light() {
    // Every color and vector field starts non-null, so the copy constructor and the renderer can
    // write into them without checks.
    diffuse  = new Color2();
    ambient  = new Color2();
    specular = new Color2();
    position = new Vector3();
    direction = new Vector3();
  }

  /**
   * The copy keeps the Color2 and Vector3 instances made by this() and copies into them, so it
   * holds no reference to the source's objects; the scalar fields are copied one by one.
   */
  Light(Light source) {
    this();
    this.flags = source.flags;
    diffuse.copy(source.diffuse);
    ambient.copy(source.ambient);
    specular.copy(source.specular);
    position.copy(source.position);
    direction.copy(source.direction);
    shininess = source.shininess;
    opacity   = source.opacity;
    reflectivity = source.reflectivity;
    refraction   = source.refraction;
    bumpScale    = source.bumpScale;
    roughness    = source.roughness;
    density      = source.density;
  }
}
