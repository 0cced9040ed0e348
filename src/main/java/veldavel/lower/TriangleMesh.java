package veldavel.lower;

/**
 * This class is intended to aid in the creation, manipulation, and
 * rendering of triangle meshes
 */

public class TriangleMesh {
  Vertex[]          vertices; 
  int[]             indices;
  BoundingBox       bounds                    = new BoundingBox();
  boolean           visible                   = true;          // on by default
  /**
   * Passed to the renderer as setting 2 during render; setFillMode only accepts 1 to 3.
   */
  int               fillMode                  = 3;          // must be 1, 2, or 3

  public Matrix4    transform;

  /**
   * Computes the normal of a face specified by three vertices
   */
   
  private Vector3 faceNormal(Vertex v1, Vertex v2, Vertex v3) {
    // Returns (p2-p1) x (p3-p1) unnormalised: its direction follows the winding order and its
    // length is twice the triangle's area, so larger faces weigh more in computeNormals.
    Vector3     p1,p2,p3;

    p1  = new Vector3();
    p2  = new Vector3();
    p3  = new Vector3();

    
    p1.x = v1.posX; p1.y = v1.posY; p1.z = v1.posZ;
    p2.x = v2.posX; p2.y = v2.posY; p2.z = v2.posZ;
    p3.x = v3.posX; p3.y = v3.posY; p3.z = v3.posZ;

    Vector3 u       = new Vector3();
    Vector3 v       = new Vector3();

    u.x = p2.x-p1.x; u.y = p2.y-p1.y; u.z = p2.z-p1.z; 
    v.x = p3.x-p1.x; v.y = p3.y-p1.y; v.z = p3.z-p1.z;
    return u.cross(v);
  }
  
  /**
   * Computes vertex normals based on face normals
   *
   * Each non-shared vertex will get the normal of the face that uses it
   * Shared vertices will have their normal set to the normalized
   * sum of the neighboring faces.
   *
   * @return true if normals have been assigned to each of the vertices
   */
   
  public boolean    computeNormals() {
    if(vertices == null || indices == null) {
      return false;
    }
    
    int                 vertexCount   = vertices.length;
    // Trailing indices that do not form a full triangle are ignored; each index must lie in
    // 0..vertices.length-1.
    int                 faceCount     = indices.length/3;
    int[]               sharedCount   = new int[vertexCount];
    int[][]             sharedFaces   = new int[vertexCount][];
    Vector3[]           faceNormals   = new Vector3[faceCount];
    
    //
    // Compute the face normals
    //
    
    for(int i = 0 ; i < faceCount ; ++i) {
      faceNormals[i] = faceNormal(vertices[indices[i*3]],vertices[indices[i*3+1]],vertices[indices[i*3+2]]);
      // A vertex listed twice in one triangle is counted, and later summed, twice.
      ++sharedCount[indices[i*3]];
      ++sharedCount[indices[i*3+1]];
      ++sharedCount[indices[i*3+2]];
    }

    //
    // Each entry in the sharedFaces array is a list of faces that make use of that vertex
    //      first entry is the number of faces, i.e. sharedFaces[n][0]==4 means that this vertex
    //      is shared among four faces, the list of which starts at sharedFaces[n][1].
    //
    
    for(int i = 0 ; i < vertexCount ; ++i) {
      // Slot 0 is a fill counter, so each row has sharedCount+1 entries.
      sharedFaces[i] = new int[sharedCount[i]+1];
      sharedFaces[i][0] = 0;
    }

    for(int i = 0 ; i < faceCount ; ++i) {
      sharedFaces[indices[i*3]][sharedFaces[indices[i*3]][0]+1] = i;
      ++sharedFaces[indices[i*3]][0];

      sharedFaces[indices[i*3+1]][sharedFaces[indices[i*3+1]][0]+1] = i;
      ++sharedFaces[indices[i*3+1]][0];

      sharedFaces[indices[i*3+2]][sharedFaces[indices[i*3+2]][0]+1] = i;
      ++sharedFaces[indices[i*3+2]][0];

    }

    //
    // Compute vertex normals.  Each vertex gets the normalized sum of the
    // normals of all faces that use it.
    //
    
    for(int i = 0 ; i < vertexCount ; ++i) {
      Vector3         tmpNormal       = new Vector3();
    
      for(int j = 0 ; j < sharedCount[i] ; ++j) {
        tmpNormal.add(faceNormals[sharedFaces[i][j+1]]);
      }
      // A vertex used by no face, or whose face normals cancel, keeps a zero normal instead of
      // dividing by zero.
      if(tmpNormal.length() != 0) {
        tmpNormal.normalize();
      }
      vertices[i].normX = tmpNormal.x;
      vertices[i].normY = tmpNormal.y;
      vertices[i].normZ = tmpNormal.z;
    }
    return true;
  }
  
  /**
   * Gets the triangle mesh's bounding volume
   *
   * This method assumes that you have called updateBounds before hand.  To
   * manually update the volume, call updateBounds.
   *
   * @return The triangle mesh's bounding volume
   * @see #updateBounds
   */
   
  public BoundingBox getBounds() {
    return bounds;
  }
  
  /**
   * Returns the mesh's index buffer
   *
   * @return A reference to the top-level index buffer
   */
   
  public int[] getIndices() {
    return indices;
  }
  
  /**
   * Gets the vertices that make up the mesh
   *
   * @return A reference to the top-level vertex buffer
   */
   
  public Vertex[] getVertices() {
    return vertices;
  }

  /**
   * Renders the triangle mesh to the current software rendering engine
   *
   * Note that this method assumes that you have set up the software rendering
   * engine properly to render the mesh.  At the very least, this involves
   * setting render modes.  Others to consider are backface culling, depth
   * testing, etc.
   *
   * @return A pointer to a list of faces
   */
  
  public ListNode render(SoftwareRenderer context) {
    if(!visible) {
      return null;
    }
    
    if(context == null || vertices == null || indices == null) {
      return null;
    }

    ListNode    resultNodes     = null;
    // setting 2 holds the fill mode; it is restored after rendering
    int         savedFill       = context.getSetting(2);
    
    context.setSetting(2, fillMode);
    // mode 3 renders the indexed vertex triples
    resultNodes = context.render(3, vertices, indices);
    context.setSetting(2, savedFill);
    return resultNodes;
  }

  /**
   * Sets the color of all vertices
   *
   * The renderer takes the vertex color as the diffuse color when
   * lighting is off.
   *
   * @param color The ARGB color to give the vertices
   * @return false if there are no vertices in the mesh
   */

  public boolean setVertexColor(int color) {
    if(vertices == null) {
      return false;
    }

    // This writes into the caller's vertex array, since setMesh does not copy it.
    for(int i = 0 ; i < vertices.length ; ++i) {
      vertices[i].color = color;
    }
    return true;
  }

  /**
   * Sets the fill mode for rendering the mesh
   *
   * For more info on fill modes see, the SoftwareRenderer class
   *
   * @param mode The fill mode to use for rendering the mesh
   * @see SoftwareRenderer#setSetting
   */

  public void setFillMode(int mode) {
    // Out-of-range modes are ignored, keeping the previous mode.
    if(mode < 1 || mode > 3) { return; }
    
    fillMode = mode;
  }

  /**
   * Sets the vertex and index data that represent the mesh
   *
   * Note that this method simply takes a reference to the data, that is
   * it does not copy the data.
   *
   * @param vertexBuffer A vertex buffer representing the mesh
   * @param indexBuffer The index buffer describing the triangle topology of the mesh
   * @return true if the update was successful
   */
   
  public boolean setMesh(Vertex[] vertexBuffer, int[] indexBuffer) {
    if(vertexBuffer == null || indexBuffer == null) {
      return false;
    }
    vertices = vertexBuffer;
    indices = indexBuffer;

    // Bounds are recomputed here, but later vertex moves need another updateBounds call.
    updateBounds();
    return true;
  }

  /**
   * Sets the visible flag of the mesh
   *
   * Setting the visible flag to false will cause the mesh to not be rendered
   * inside a call to render.
   *
   * @param visibility Set to true if the mesh should be visible
   */
   
  public void setVisible(boolean visibility) {
    visible = visibility;
  }

  /**
   * Updates the triangle mesh's min/max bounding volume
   *
   * Most operations on the mesh which could potentially move the vertices
   * must also update the bounding box of the mesh.  To do this, just call
   * this method.
   *
   * @return true if the box was successfully updated
   */
   
  public boolean updateBounds() {
    if(vertices == null) {
      return false;
    }
    // Starts from the empty box; with no vertices min stays at positive and max at negative
    // infinity.
    bounds.reset();
    float   minX  =   bounds.min.x;   
    float   minY  =   bounds.min.y;
    float   minZ  =   bounds.min.z;
    float   maxX  =   bounds.max.x;   
    float   maxY  =   bounds.max.y;
    float   maxZ  =   bounds.max.z;

    
    for(int i = 0 ; i < vertices.length ; ++i) {
      // Comparisons with NaN are false, so NaN coordinates never enter the bounds.
      if(vertices[i].posX < minX) { minX = vertices[i].posX; }
      if(vertices[i].posX > maxX) { maxX = vertices[i].posX; }

      if(vertices[i].posY < minY) { minY = vertices[i].posY; }
      if(vertices[i].posY > maxY) { maxY = vertices[i].posY; }
  
      if(vertices[i].posZ < minZ) { minZ = vertices[i].posZ; }
      if(vertices[i].posZ > maxZ) { maxZ = vertices[i].posZ; }
    }

    bounds.min.set(minX,minY,minZ);
    bounds.max.set(maxX,maxY,maxZ);
    
    return true;
  }
}
