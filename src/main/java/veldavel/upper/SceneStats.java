package veldavel.upper;

import java.util.Vector;

import veldavel.lower.BoundingBox;
import veldavel.lower.HeightMap;
import veldavel.lower.Material;
import veldavel.lower.Matrix4;
import veldavel.lower.MipmapSampler;
import veldavel.lower.SoftwareRenderer;
import veldavel.lower.TriangleMesh;

/** Implements a scene manager responsible for:
 * <ul>
 * <li>counting drawn primitives,
 * <li>managing bounding boxes,
 * <li>scene offset and transformation,
 * <li>determining scene statistics.
 * </ul> */
public class SceneStats {
  
  public int vertexCount;	   // Number of vertices of whole scene.
  public int faceCount;		   // Number of faces of whole scene.
  public int objectCount;		 // Number of objects of whole scene.
  public int textureCount;	 // Number of textures used draw the scene.
  public int bumpMapCount;   // Number of bump maps used draw the scene.
  public boolean hasKeyFrames; // Whether the scene holds keyframes.
  private BoundingBox bounds;  // Bounding box or scene.
  private Vector textures;     // Keeps all textures used in actual scene.
  private Vector bumpMaps;     // Keeps all bump maps used in actual scene.
  private SceneNode root;
  
  public SceneStats() {
    vertexCount  = 0;
    faceCount    = 0;
    objectCount  = 0;
    textureCount = 0;
    bumpMapCount = 0;
    hasKeyFrames = false;

    bounds = new BoundingBox();
    textures = new Vector();
    bumpMaps = new Vector();
  }
  
  /** Recomputes value of internal member variables for statistics
   * and so on (after loading scene or 
   * changing something in the scene tree).
   * @return false if no root node is set. */
  public boolean refresh() {
    if (root == null)
      return false;
    
    TriangleMesh[] objects = root.getAllObjects();
    vertexCount = faceCount = textureCount
                = bumpMapCount = 0;
    objectCount = objects.length;
    // Cleared on each refresh so that samplers from an earlier scene do not inflate the counts.
    textures.removeAllElements();
    bumpMaps.removeAllElements();
    
    // count and search
    for (int i=0; i < objectCount; i++) {
      vertexCount += objects[i].getVertices().length;
      // Assumes a triangle list of three indices per face; a remainder is dropped. For example, 10
      // indices give 3 faces.
      faceCount   += objects[i].getIndices().length/3;
      
      if (objects[i] instanceof Material) {
        // search textures
        for (int j=0; j < 3; j++) {
          MipmapSampler sampler = ((Material)objects[i]).getSampler(j);
          if (sampler != null && !textures.contains(sampler)) {
            textures.addElement(sampler);
            textureCount++;
          }
        }
        
        // search bump maps
        HeightMap bumpMap = ((Material)objects[i]).getBumpMap();
        // A bump map shared by several materials is counted once.
        if (bumpMap != null && !bumpMaps.contains(bumpMap)) {
          bumpMaps.addElement(bumpMap);
          bumpMapCount++;
        }
      }
    }
    return true;
  }
  
  /** Returns root node.
   * @return	Scene graph root node. */
  public SceneNode getRoot() {
    return root;
  }
  
  /** Returns bounding box of scene, computed with method <code>computeBounds</code>.
   * @return	Scene's bounding box
   * @see #computeBounds */
  public BoundingBox getBounds() {
    return bounds;
  }
  
  /** Draws each object in scene and counts the drawn primitives.
   * @return	Number of drawn primitives. */
  public int draw(SoftwareRenderer renderer) {
    if (renderer != null && root != null)
      return root.draw(renderer);
    else
      return 0;
  }
  
  /** Sets the root node and recomputes statistics and bounds.
   * @param	node	New root node. */
  public boolean setRoot(SceneNode node) {
    // start new node tree
    this.root = node;
    
    // initialize with default values
    if (!refresh())
      return false;
    
    // apply scene
    if (computeBounds())
      return true;
    else
      return false;
  }
  
  /** Offsets scene by an absolute amount (replaces all previous
   * offset value).
   * @param	x, y, z	Offset definition. */
  public boolean setOffset(float x, float y, float z) {
    if (root == null)
      return false;
    
    // Changed in place on the root; it takes effect at the next draw through updateTransforms.
    // Bounds are not recomputed.
    root.offset.set(x, y, z);
    return true;
  }
  
  /** Applies a preconstructed transformation matrix to scene
   * and all contained objects.
   * @param	transform	Transformation matrix containing
   * 						all rotation, scaling and translation values. */
  public boolean setTransform(Matrix4 transform) {
    if (root == null)
      return false;
    
    // Takes effect at the next draw; bounds are not recomputed.
    root.transform.set(transform);
    return true;
  }
  
  /** (Re)Computes full scene bounding box after resetting it
   * to default values. */
  public boolean computeBounds() {
    if (root == null)
      return false;
    
    // reset to default values
    bounds.reset();
    
    // for each object in scene 
    TriangleMesh[] objects = root.getAllObjects();
    // The scene box is the componentwise min and max over every object's updated box.
    for (int i=0; i < objects.length; i++) {
      // update object bounds
      objects[i].updateBounds();
      BoundingBox bboxObject = objects[i].getBounds();
      
      // update scene bounding box
      if (bboxObject.min.x < bounds.min.x)
        bounds.min.x = bboxObject.min.x;
      
      if (bboxObject.min.y < bounds.min.y)
        bounds.min.y = bboxObject.min.y;
      
      if (bboxObject.min.z < bounds.min.z)
        bounds.min.z = bboxObject.min.z;
      
      if (bboxObject.max.x > bounds.max.x)
        bounds.max.x = bboxObject.max.x;
      
      if (bboxObject.max.y > bounds.max.y)
        bounds.max.y = bboxObject.max.y;
      
      if (bboxObject.max.z > bounds.max.z)
        bounds.max.z = bboxObject.max.z;
    }
    
    return true;
  }
};
