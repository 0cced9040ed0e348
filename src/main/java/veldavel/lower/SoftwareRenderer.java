/*
 * Rasterises indexed triangle lists in software. render first transforms every vertex once,
 * computing its clip position, world normal, view vector, lit colour and projected screen
 * position. It then clips each triangle against the near plane, culls it by the sign of its
 * screen-space area and passes the surviving polygon to the point, line or triangle path chosen by
 * setting 2. Every path goes through interpolate, which fills the shared scratch vertex pixel, and
 * then drawPixel, which may re-shade, runs the texture stages, alpha-tests, adds specular, blends
 * and writes colour and depth. The eye position and light direction are cached in fields at the
 * start of render and read later by transform and shade.
 */
package veldavel.lower;

/**
 * The software rendering engine of VeldaVel SE
 *
 * Draws indexed triangle lists into a FrameBuffer through the world (1),
 * view (2) and projection (3) matrices, with a directional light, the
 * current material, three texture stages and a bump map.  The depth
 * buffer holds the reciprocal of w, so it is cleared to 0 and nearer
 * pixels hold larger values.
 *
 * Settings: 2 fill mode (1 points, 2 wireframe, 3 solid), 3 culling
 * (1 drops the triangles facing away, 2 the ones facing the camera),
 * 5 alpha test, 9 alpha blending, 12 shading (1 flat, 2 Gouraud, 3 Phong),
 * 14 depth buffering, 16 lighting, 17 specular highlights,
 * 25 perspective-correct interpolation.
 */

public class SoftwareRenderer {
  /**
   * Destination of every write: drawPixel indexes its pixels and depths as y*width + x, and its
   * clip rectangle bounds rasterisation.
   */
  FrameBuffer           target;
  /**
   * Only minDepth is read here, as the near plane in clipNear; render draws nothing without a
   * viewport.
   */
  Viewport              viewport;
  /**
   * Indexed by the kind passed to setMatrix; this class fills only slots 1 to 3, and they start
   * out sharing one identity instance.
   */
  Matrix4[]             matrices        = new Matrix4[4];
  /**
   * Indexed by the setting numbers listed on the class; unset entries stay 0, and the checks here
   * compare against 1, 2 or 3, so 0 leaves every optional step off.
   */
  int[]                 settings        = new int[32];
  boolean               open            = false;
  Light                 light;
  /**
   * Gates only the diffuse and specular terms in shade; emissive and ambient light still apply
   * when it is false.
   */
  boolean               lightEnabled    = false;
  RenderState           material        = new RenderState();
  /**
   * One sampler per stage; a stage with no sampler, or with no base level, reads as opaque white
   * for texture arguments.
   */
  MipmapSampler[]       textures        = new MipmapSampler[3];
  /**
   * Per stage, indexed by the parameter numbers of setTextureOp.
   */
  int[][]               textureOps      = new int[3][9];
  /**
   * Sampled at UV set 0, and only while bumpEnabled is true and its normalsX is non-null.
   */
  HeightMap             bumpMap;
  boolean               bumpEnabled     = false;

  // per call state
  private float         eyeX, eyeY, eyeZ;
  /**
   * Normalised light direction, refreshed by render only when a light is set; shade treats a
   * positive dot with a normal as lit.
   */
  private float         lightX, lightY, lightZ;
  /**
   * Scratch vertex reused for every pixel: interpolate overwrites it and drawPixel may change its
   * normal and colours, so nothing may keep a reference to it past one drawPixel call.
   */
  private Vertex        pixel           = new Vertex();
  /**
   * RGB output of sampleColor, as 0..255 integers.
   */
  private int[]         texel           = new int[3];
  private float[]       stageColor      = new float[4];
  /**
   * Two RGBA arguments side by side, the first at offset 0 and the second at offset 4, which is
   * how drawPixel passes them to combine.
   */
  private float[]       argColor        = new float[8];
  private Vector3       bump            = new Vector3();

  public SoftwareRenderer() {
    // setMatrix replaces a slot's reference and never writes into this instance, so the three
    // slots can share it.
    Matrix4 identity = new Matrix4();
    identity.setIdentity();
    for(int i = 1 ; i < 4 ; ++i) {
      matrices[i] = identity;
    }
    for(int i = 0 ; i < 3 ; ++i) {
      // Colour op 1 and alpha op 1 mean disabled, and drawPixel stops at the first stage whose
      // colour op is 1, so no texturing happens until setTextureOp enables stage 0.
      textureOps[i][1] = 1;
      textureOps[i][4] = 1;
      // Stage i reads UV set i unless set otherwise; readers clamp the set to 2.
      textureOps[i][7] = i;
    }
    settings[2] = 3;
    settings[12] = 2;
    // blend writes three UV entries into pixel, so these arrays must exist before the first
    // interpolate.
    pixel.uCoords = new float[3];
    pixel.vCoords = new float[3];
  }

  public void setTarget(FrameBuffer buffer) {
    target = buffer;
  }

  public FrameBuffer getTarget() {
    return target;
  }

  public void setViewport(Viewport view) {
    viewport = view;
  }

  /**
   * Sets the world (1), view (2) or projection (3) matrix
   */

  public void setMatrix(int kind, Matrix4 matrix, int index) {
    if(kind >= 1 && kind <= 3 && matrix != null) {
      // The matrix is stored by reference and toClip is rebuilt from the slots on each render, so
      // later changes to it show in the next render.
      matrices[kind] = matrix;
    }
  }

  public void setSetting(int setting, int value) {
    settings[setting] = value;
  }

  public int getSetting(int setting) {
    return settings[setting];
  }

  /**
   * Opens a frame's drawing; render draws nothing before it
   */

  public void beginFrame() {
    open = true;
  }

  /**
   * Closes a frame's drawing
   */

  public void endFrame() {
    open = false;
  }

  public void setLight(int index, Light newLight) {
    // Stored by reference; its direction is re-read and normalised at the start of each render.
    light = newLight;
  }

  public void setLightEnabled(int index, boolean enabled) {
    lightEnabled = enabled;
  }

  /**
   * Gets the current material
   */

  public RenderState getMaterial() {
    return material;
  }

  public void setMaterial(RenderState state) {
    // Must not be null: transform reads its diffuse alpha for every vertex.
    material = state;
  }

  public void setTexture(int stage, MipmapSampler sampler) {
    // Stage must be 0 to 2.
    textures[stage] = sampler;
  }

  /**
   * Sets a texture stage parameter: 1 colour op, 2 and 3 colour args,
   * 4 alpha op, 5 and 6 alpha args, 7 UV set, 8 channel scale.
   * Ops: 1 disable, 2 modulate, 3 add, 4 select arg 1.  Args: 1 current,
   * 2 diffuse, 3 texture, 5 texture at bump-perturbed environment coordinates.
   */

  public void setTextureOp(int stage, int param, int value) {
    // Stage must be 0 to 2 and param 0 to 8; the ops are read again for each pixel.
    textureOps[stage][param] = value;
  }

  public void setBumpMap(HeightMap map) {
    bumpMap = map;
  }

  public void setBumpEnabled(boolean enabled) {
    bumpEnabled = enabled;
  }

  /**
   * Draws an indexed triangle list with the current state
   *
   * @return the list of the primitives drawn (Mesh, EdgeNode or VertexNode
   * nodes), null if nothing can be drawn
   */

  public ListNode render(int type, Vertex[] vertices, int[] indices) {
    if(!open || target == null || viewport == null || vertices == null || indices == null) {
      return null;
    }
    ListNode.resetCount();
    ListNode      list      = new ListNode();
    Matrix4       world     = matrices[1];
    Matrix4       view      = matrices[2];
    // Positions are multiplied as row vectors on the left, so world is applied first, then view,
    // then projection.
    Matrix4       toClip    = world.multiply(view).multiply(matrices[3]);

    // the eye in world space, from the rows of the view matrix
    eyeX = -(view.m30*view.m00 + view.m31*view.m01 + view.m32*view.m02);
    // This treats the upper 3x3 of view as a rotation whose inverse is its transpose, so eye = -t
    // * R^T with t the row m30..m32; with no rotation and t = (0, 0, 5) the eye is (0, 0, -5).
    eyeY = -(view.m30*view.m10 + view.m31*view.m11 + view.m32*view.m12);
    eyeZ = -(view.m30*view.m20 + view.m31*view.m21 + view.m32*view.m22);
    // Without a light the old direction stays in the fields; shade is still not reached then,
    // since both of its callers require light != null.
    if(light != null) {
      Vector3 direction = new Vector3(light.direction);
      direction.normalize();
      lightX = direction.x; lightY = direction.y; lightZ = direction.z;
    }

    // Every vertex is transformed, even ones no index uses, and indices that repeat share one
    // transformed object.
    Vertex[]      transformed = new Vertex[vertices.length];
    for(int i = 0 ; i < vertices.length ; ++i) {
      transformed[i] = transform(vertices[i], world, toClip);
    }

    // Trailing indices that do not complete a triple are ignored.
    for(int i = 0 ; i + 2 < indices.length ; i += 3) {
      Vertex[] polygon = clipNear(transformed[indices[i]], transformed[indices[i+1]], transformed[indices[i+2]]);
      int      count   = polygon.length;
      // A triangle fully behind the near plane leaves no vertices, one vertex behind leaves a quad
      // of four, and two behind leave a smaller triangle.
      if(count < 3) {
        continue;
      }
      // Shoelace sum giving twice the signed area: (0,0),(1,0),(0,1) gives 1, which is positive,
      // so culling mode 1 drops it.
      float    area    = 0;
      for(int j = 0 ; j < count ; ++j) {
        Vertex p = polygon[j];
        Vertex q = polygon[(j+1) % count];
        area += p.screenX*q.screenY - q.screenX*p.screenY;
      }
      // a negative area faces the camera
      if(area == 0 || (settings[3] == 1 && area > 0) || (settings[3] == 2 && area < 0)) {
        // A zero area, from a degenerate or edge-on polygon, is skipped even when culling is off.
        continue;
      }
      if(settings[2] == 1) {
        // A point has no texel-to-pixel ratio, so every sampler goes to level 0; weights 1,0,0
        // copy the vertex into pixel.
        selectLevels(null, null, null);
        for(int j = 0 ; j < count ; ++j) {
          interpolate(polygon[j], polygon[j], polygon[j], 1, 0, 0);
          // The cast truncates toward zero, so an x of -0.5 lands on column 0; drawPixel rejects
          // anything outside the clip rectangle.
          drawPixel((int)polygon[j].screenX, (int)polygon[j].screenY, pixel);
          VertexNode node = new VertexNode();
          node.vertex = polygon[j];
          node.insertBefore(list);
        }
      } else if(settings[2] == 2) {
        // Each edge of the clipped polygon is drawn, so a near-plane cut shows as an edge, and an
        // edge shared by two triangles is drawn twice.
        for(int j = 0 ; j < count ; ++j) {
          drawLine(polygon[j], polygon[(j+1) % count]);
          EdgeNode node = new EdgeNode();
          node.start = polygon[j];
          node.end = polygon[(j+1) % count];
          node.insertBefore(list);
        }
      } else {
        // Fan triangulation: a clipped quad 0,1,2,3 becomes triangles 0,1,2 and 0,2,3.
        for(int j = 1 ; j + 1 < count ; ++j) {
          drawTriangle(polygon[0], polygon[j], polygon[j+1]);
          Mesh node = new Mesh();
          node.a = polygon[0];
          node.b = polygon[j];
          node.c = polygon[j+1];
          node.insertBefore(list);
        }
      }
    }
    return list;
  }

  /**
   * Transforms a vertex to clip and screen space and lights it
   */

  private Vertex transform(Vertex source, Matrix4 world, Matrix4 toClip) {
    Vertex    result    = new Vertex();
    Vector4   position  = new Vector4(source.posX, source.posY, source.posZ, 1);
    Vector4   clip      = position.multiply(toClip);
    Vector4   place     = position.multiply(world);
    Vector3   normal    = new Vector3(source.normX, source.normY, source.normZ).transform(world);

    // A zero normal stays zero instead of being divided by zero, so that vertex gets no diffuse or
    // specular light.
    if(normal.length() != 0) {
      normal.normalize();
    }
    result.clipX = clip.x; result.clipY = clip.y; result.clipZ = clip.z; result.clipW = clip.w;
    result.normX = normal.x; result.normY = normal.y; result.normZ = normal.z;
    // Points from the surface toward the eye; shade normalises it to build the half vector.
    result.viewX = eyeX - place.x; result.viewY = eyeY - place.y; result.viewZ = eyeZ - place.z;
    result.uCoords = new float[3];
    result.vCoords = new float[3];
    // Up to three UV sets are copied and missing sets stay 0; uCoords decides the count, so
    // vCoords must be at least as long.
    for(int i = 0 ; i < 3 ; ++i) {
      if(source.uCoords != null && i < source.uCoords.length) {
        result.uCoords[i] = source.uCoords[i];
        result.vCoords[i] = source.vCoords[i];
      }
    }
    if(settings[16] == 1 && light != null) {
      shade(result);
    } else {
      // Unlit vertices take the packed 0xRRGGBB colour: 0xff8000 gives (1, 128/255, 0), and the
      // top byte is ignored.
      result.litColor.setRgb(((source.color >> 16) & 0xff)/255f, ((source.color >> 8) & 0xff)/255f, (source.color & 0xff)/255f);
    }
    // Alpha always comes from the material's diffuse alpha, whether or not the vertex is lit.
    result.litColor.alpha = material.diffuse.alpha;
    project(result);
    return result;
  }

  private void project(Vertex v) {
    // No viewport mapping happens here, so the projection must already yield pixel coordinates
    // after the divide, because drawTriangle and drawPixel use screenX and screenY as pixel
    // positions.
    v.screenZ = 1/v.clipW;
    v.screenX = v.clipX*v.screenZ;
    v.screenY = v.clipY*v.screenZ;
  }

  /**
   * Lights a vertex or pixel from its normal and view vector into its
   * litColor (ambient, diffuse, emissive) and litSpecular (specular)
   */

  private void shade(Vertex v) {
    // Emissive plus ambient, which applies whether or not the light is enabled or faces the
    // surface.
    float         red       = material.emissive.red   + material.ambient.red   * light.ambient.red;
    float         green     = material.emissive.green + material.ambient.green * light.ambient.green;
    float         blue      = material.emissive.blue  + material.ambient.blue  * light.ambient.blue;
    float         dot       = v.normX*lightX + v.normY*lightY + v.normZ*lightZ;

    // Reset first so that a pixel re-shaded for Phong does not keep an earlier highlight.
    v.litSpecular.setRgb(0, 0, 0);
    if(lightEnabled && dot > 0) {
      red   += material.diffuse.red   * light.diffuse.red   * dot;
      green += material.diffuse.green * light.diffuse.green * dot;
      blue  += material.diffuse.blue  * light.diffuse.blue  * dot;
      if(settings[17] == 1) {
        // Blinn half vector from normalised view plus light: view (0,0,1) and light (0,0,1) give
        // half (0,0,1), and a normal of (0,0,1) then gives highlight 1, the full specular colour.
        Vector3 half = new Vector3(v.viewX, v.viewY, v.viewZ);
        half.normalize();
        half.add(new Vector3(lightX, lightY, lightZ));
        half.normalize();
        float highlight = half.x*v.normX + half.y*v.normY + half.z*v.normZ;
        if(highlight > 0) {
          // With shininess 0 every positive highlight becomes 1; larger exponents shrink the lit
          // spot.
          highlight = (float)Math.pow(highlight, material.shininess);
          v.litSpecular.setRgb(Math.min(1, material.specular.red * light.specular.red * highlight),
                               Math.min(1, material.specular.green * light.specular.green * highlight),
                               Math.min(1, material.specular.blue * light.specular.blue * highlight));
        }
      }
    }
    // Each channel is capped at 1, and alpha is not set here, which is why drawPixel saves and
    // restores it around Phong shading.
    v.litColor.setRgb(Math.min(1, red), Math.min(1, green), Math.min(1, blue));
  }

  /**
   * Sets out to the weighted sum of three vertices' attributes
   */

  private void blend(Vertex out, Vertex a, Vertex b, Vertex c, float wa, float wb, float wc) {
    // Weights are used as given; every caller passes weights that sum to 1, barycentric or (1-t,
    // t, 0). Screen fields are not blended, so callers set them afterwards.
    out.clipX = a.clipX*wa + b.clipX*wb + c.clipX*wc;
    out.clipY = a.clipY*wa + b.clipY*wb + c.clipY*wc;
    out.clipZ = a.clipZ*wa + b.clipZ*wb + c.clipZ*wc;
    out.clipW = a.clipW*wa + b.clipW*wb + c.clipW*wc;
    out.normX = a.normX*wa + b.normX*wb + c.normX*wc;
    out.normY = a.normY*wa + b.normY*wb + c.normY*wc;
    out.normZ = a.normZ*wa + b.normZ*wb + c.normZ*wc;
    out.viewX = a.viewX*wa + b.viewX*wb + c.viewX*wc;
    out.viewY = a.viewY*wa + b.viewY*wb + c.viewY*wc;
    out.viewZ = a.viewZ*wa + b.viewZ*wb + c.viewZ*wc;
    out.litColor.setRgba(a.litColor.red*wa + b.litColor.red*wb + c.litColor.red*wc,
                         a.litColor.green*wa + b.litColor.green*wb + c.litColor.green*wc,
                         a.litColor.blue*wa + b.litColor.blue*wb + c.litColor.blue*wc,
                         a.litColor.alpha*wa + b.litColor.alpha*wb + c.litColor.alpha*wc);
    out.litSpecular.setRgb(a.litSpecular.red*wa + b.litSpecular.red*wb + c.litSpecular.red*wc,
                           a.litSpecular.green*wa + b.litSpecular.green*wb + c.litSpecular.green*wc,
                           a.litSpecular.blue*wa + b.litSpecular.blue*wb + c.litSpecular.blue*wc);
    // All three UV entries are read, so every source vertex needs arrays of length 3, as transform
    // and clipNear create them.
    for(int i = 0 ; i < 3 ; ++i) {
      out.uCoords[i] = a.uCoords[i]*wa + b.uCoords[i]*wb + c.uCoords[i]*wc;
      out.vCoords[i] = a.vCoords[i]*wa + b.vCoords[i]*wb + c.vCoords[i]*wc;
    }
  }

  /**
   * Clips a triangle against the near plane (z >= w * minDepth)
   *
   * @return the polygon in front of the plane, with fewer than three
   * vertices when nothing is left
   */

  private Vertex[] clipNear(Vertex a, Vertex b, Vertex c) {
    // One plane of Sutherland-Hodgman clipping: each edge p to q emits p if it is inside, plus the
    // crossing point if the edge crosses the plane.
    Vertex[]  input     = { a, b, c };
    Vertex[]  output    = new Vertex[4];
    int       count     = 0;

    for(int i = 0 ; i < 3 ; ++i) {
      Vertex  p   = input[i];
      Vertex  q   = input[(i+1) % 3];
      // Signed distance to the plane: with minDepth 0.1, a vertex at z 0.05 and w 1 gives -0.05
      // and is cut away.
      float   dp  = p.clipZ - p.clipW*viewport.minDepth;
      float   dq  = q.clipZ - q.clipW*viewport.minDepth;
      if(dp >= 0) {
        output[count++] = p;
      }
      if((dp >= 0) != (dq >= 0)) {
        // Fraction of the way from p to q where the distance reaches 0: dp 0.4 and dq -0.1 give t
        // 0.8.
        float   t         = dp/(dp - dq);
        Vertex  cut       = new Vertex();
        cut.uCoords = new float[3];
        cut.vCoords = new float[3];
        blend(cut, p, q, q, 1 - t, t, 0);
        // blend leaves the screen fields alone, so the cut vertex is projected here.
        project(cut);
        output[count++] = cut;
      }
    }
    // One plane adds at most one vertex to a triangle, so output never needs more than 4 slots.
    Vertex[]  polygon   = new Vertex[count];
    System.arraycopy(output, 0, polygon, 0, count);
    return polygon;
  }

  /**
   * Chooses the mipmap level of each stage's texture from the ratio of
   * texels to pixels in a triangle; level 0 without a triangle
   */

  private void selectLevels(Vertex a, Vertex b, Vertex c) {
    for(int i = 0 ; i < 3 ; ++i) {
      MipmapSampler sampler = textures[i];
      if(sampler == null || sampler.levels[0] == null) {
        continue;
      }
      float level = 0;
      if(a != null) {
        // Clamped so that UV sets above 2 still index inside the three-entry arrays.
        int   set     = Math.min(textureOps[i][7], 2);
        // Twice the UV-space area scaled to texels, against twice the screen area in pixels; since
        // area grows with the square of scale, half of log2 of the ratio gives the level, so a
        // ratio of 16 gives level 2.
        float texels  = ((b.uCoords[set] - a.uCoords[set])*(c.vCoords[set] - a.vCoords[set])
                        - (c.uCoords[set] - a.uCoords[set])*(b.vCoords[set] - a.vCoords[set]))
                        * sampler.levels[0].width * sampler.levels[0].height;
        float pixels  = (b.screenX - a.screenX)*(c.screenY - a.screenY) - (c.screenX - a.screenX)*(b.screenY - a.screenY);
        level = (float)(Math.log(Math.abs(texels/pixels))/Math.log(2)*0.5);
        // The negated test also catches NaN from 0/0, so magnification and degenerate triangles
        // use level 0; an infinite ratio is capped at 15 below.
        if(!(level >= 0)) {
          level = 0;
        }
        level = Math.min(level, 15);
      }
      // Level 2.3 sets level 2 and passes 0.3 with levels 2 and 3 to setBlend.
      int low = (int)level;
      sampler.setLevel(low);
      sampler.setBlend(level - low, low, low + 1);
    }
  }

  private void drawTriangle(Vertex a, Vertex b, Vertex c) {
    // Dividing the edge functions by this signed area makes the weights non-negative inside for
    // either winding, so both facings rasterise.
    float   area      = (b.screenX - a.screenX)*(c.screenY - a.screenY) - (c.screenX - a.screenX)*(b.screenY - a.screenY);
    // Bounding box widened with floor and ceil, then clamped to the target's clip rectangle.
    int     minX      = Math.max(target.clipX, (int)Math.floor(Math.min(a.screenX, Math.min(b.screenX, c.screenX))));
    int     maxX      = Math.min(target.clipX + target.clipWidth - 1, (int)Math.ceil(Math.max(a.screenX, Math.max(b.screenX, c.screenX))));
    int     minY      = Math.max(target.clipY, (int)Math.floor(Math.min(a.screenY, Math.min(b.screenY, c.screenY))));
    int     maxY      = Math.min(target.clipY + target.clipHeight - 1, (int)Math.ceil(Math.max(a.screenY, Math.max(b.screenY, c.screenY))));

    selectLevels(a, b, c);
    for(int y = minY ; y <= maxY ; ++y) {
      // Samples at pixel centres: for a=(0,0), b=(4,0), c=(0,4), area 16, the centre (0.5, 0.5)
      // gives weights 0.75, 0.125 and 0.125.
      float py = y + 0.5f;
      for(int x = minX ; x <= maxX ; ++x) {
        float px = x + 0.5f;
        float wa = ((b.screenX - px)*(c.screenY - py) - (c.screenX - px)*(b.screenY - py))/area;
        float wb = ((c.screenX - px)*(a.screenY - py) - (a.screenX - px)*(c.screenY - py))/area;
        float wc = 1 - wa - wb;
        // A weight of exactly 0 passes, so a pixel on a shared edge can be drawn by both
        // triangles; with depth testing the second loses on equal depth.
        if(wa >= 0 && wb >= 0 && wc >= 0) {
          interpolate(a, b, c, wa, wb, wc);
          drawPixel(x, y, pixel);
        }
      }
    }
  }

  private void drawLine(Vertex a, Vertex b) {
    // One more than the longer span, and the loop runs steps+1 times including both ends: (0,0) to
    // (3,1) gives steps 4 and x positions 0, 0.75, 1.5, 2.25 and 3, so columns 0, 0, 1, 2, 3.
    int     steps     = (int)Math.max(Math.abs(b.screenX - a.screenX), Math.abs(b.screenY - a.screenY)) + 1;

    selectLevels(null, null, null);
    for(int i = 0 ; i <= steps ; ++i) {
      float t = (float)i/steps;
      interpolate(a, b, b, 1 - t, t, 0);
      drawPixel((int)(a.screenX + (b.screenX - a.screenX)*t), (int)(a.screenY + (b.screenY - a.screenY)*t), pixel);
    }
  }

  /**
   * Interpolates the pixel's attributes from screen-space weights,
   * perspective-correct when setting 25 is on
   */

  private void interpolate(Vertex a, Vertex b, Vertex c, float wa, float wb, float wc) {
    // 1/w is linear in screen space, so it is interpolated with the unadjusted weights.
    float depth = a.screenZ*wa + b.screenZ*wb + c.screenZ*wc;
    if(settings[25] == 1) {
      // Each weight is scaled by its vertex's 1/w over the interpolated 1/w: weights 0.5 and 0.5
      // with 1/w of 1 and 0.25 give a depth of 0.625 and weights 0.8 and 0.2, which still sum to
      // 1.
      wa *= a.screenZ/depth; wb *= b.screenZ/depth; wc *= c.screenZ/depth;
    }
    blend(pixel, a, b, c, wa, wb, wc);
    // blend does not touch screenZ, so without this the pixel would keep the previous pixel's
    // depth.
    pixel.screenZ = depth;
    if(settings[12] == 1) {
      // flat shading takes the colours of the first vertex
      pixel.litColor.copy(a.litColor);
      pixel.litSpecular.copy(a.litSpecular);
    }
  }

  /**
   * Reads one argument of a texture stage into argColor at offset
   */

  private void readArgument(int stage, int argument, Vertex p, float[] current, int offset) {
    MipmapSampler sampler = textures[stage];
    if(argument == 2) {
      // Argument 2 is the lit vertex colour, including its alpha.
      argColor[offset] = p.litColor.red; argColor[offset+1] = p.litColor.green;
      argColor[offset+2] = p.litColor.blue; argColor[offset+3] = p.litColor.alpha;
    } else if((argument == 3 || argument == 5) && sampler != null && sampler.levels[0] != null) {
      int   set = Math.min(textureOps[stage][7], 2);
      float u   = p.uCoords[set];
      float v   = p.vCoords[set];
      if(argument == 5) {
        // Normal (0,0,1) maps to (0.5, 0.5) and (1,0,0) to (1, 0.5); the normal may already carry
        // the bump perturbation from drawPixel.
        u = 0.5f + 0.5f*p.normX;
        v = 0.5f - 0.5f*p.normY;
      }
      sampler.sampleColor(texel, u, v);
      argColor[offset] = texel[0]/255f; argColor[offset+1] = texel[1]/255f;
      argColor[offset+2] = texel[2]/255f; argColor[offset+3] = sampler.sampleAlpha(u, v)/255f;
    } else if(argument == 3 || argument == 5) {
      // White, so that modulating with a missing texture leaves the other argument unchanged.
      argColor[offset] = 1; argColor[offset+1] = 1; argColor[offset+2] = 1; argColor[offset+3] = 1;
    } else {
      // Argument 1 and any other value copy the running stage colour.
      System.arraycopy(current, 0, argColor, offset, 4);
    }
  }

  /**
   * Modulate multiplies (0.5 and 0.8 give 0.4) and add caps at 1; op 1, 0 and unknown ops keep the
   * current value.
   */
  private float combine(int op, float first, float second, float current) {
    switch(op) {
      case 2:
        return first*second;
      case 3:
        return Math.min(1, first + second);
      case 4:
        return first;
      default:
        return current;
    }
  }

  /**
   * Shades one pixel through the texture stages, then tests, blends and
   * writes it
   */

  private void drawPixel(int x, int y, Vertex p) {
    // Points and lines depend on this check, since only drawTriangle clamps its range to the clip
    // rectangle.
    if(x < target.clipX || y < target.clipY || x >= target.clipX + target.clipWidth || y >= target.clipY + target.clipHeight) {
      return;
    }
    int     index     = y*target.width + x;
    // Rejects pixels that are not strictly nearer, so for equal depths the first one drawn stays.
    if(settings[14] == 1 && target.depths != null && p.screenZ <= target.depths[index]) {
      return;
    }
    boolean phong     = settings[12] == 3;
    if(phong || bumpEnabled) {
      if(bumpEnabled && bumpMap != null && bumpMap.normalsX != null) {
        bumpMap.sampleNormal(bump, p.uCoords[0], p.vCoords[0]);
        // The bump sample is added to the interpolated normal, which is renormalised below.
        p.normX += bump.x;
        p.normY += bump.z;
      }
      // Interpolated normals are shorter than unit length between vertices, so they are
      // renormalised before re-shading or environment lookup.
      float length = (float)Math.sqrt(p.normX*p.normX + p.normY*p.normY + p.normZ*p.normZ);
      if(length != 0) {
        p.normX /= length; p.normY /= length; p.normZ /= length;
      }
      if(phong && settings[16] == 1 && light != null) {
        // Saved and restored so that the interpolated material alpha survives re-shading.
        float alpha = p.litColor.alpha;
        shade(p);
        p.litColor.alpha = alpha;
      }
    }

    float[] current = stageColor;
    current[0] = p.litColor.red; current[1] = p.litColor.green; current[2] = p.litColor.blue; current[3] = p.litColor.alpha;
    for(int i = 0 ; i < 3 ; ++i) {
      int[] ops = textureOps[i];
      // The first disabled colour op ends the chain: later stages are skipped even if enabled, and
      // this stage's alpha op is ignored.
      if(ops[1] == 1) {
        break;
      }
      readArgument(i, ops[2], p, current, 0);
      readArgument(i, ops[3], p, current, 4);
      // Colour results are held in locals because the alpha arguments reuse argColor, and current
      // is updated only after the alpha op, so an alpha argument of 1 still sees the previous
      // stage's colour.
      float red   = combine(ops[1], argColor[0], argColor[4], current[0]);
      float green = combine(ops[1], argColor[1], argColor[5], current[1]);
      float blue  = combine(ops[1], argColor[2], argColor[6], current[2]);
      readArgument(i, ops[5], p, current, 0);
      readArgument(i, ops[6], p, current, 4);
      current[3] = combine(ops[4], argColor[3], argColor[7], current[3]);
      current[0] = red; current[1] = green; current[2] = blue;
    }

    float alpha = current[3];
    // Only alpha at or below 0 is discarded.
    if(settings[5] == 1 && alpha <= 0) {
      return;
    }
    // Specular is added after texturing so that a dark texture does not dim highlights.
    float red   = Math.min(1, current[0] + p.litSpecular.red);
    float green = Math.min(1, current[1] + p.litSpecular.green);
    float blue  = Math.min(1, current[2] + p.litSpecular.blue);
    if(settings[9] == 1 && alpha < 1) {
      int   under = target.pixels[index];
      // Source-over blend: alpha 0.25 with red 1 over a red of 0.2 gives 0.25 + 0.2*0.75 = 0.4.
      float keep  = 1 - Math.max(0, alpha);
      red   = red*alpha   + ((under >> 16) & 0xff)/255f*keep;
      green = green*alpha + ((under >> 8) & 0xff)/255f*keep;
      blue  = blue*alpha  + (under & 0xff)/255f*keep;
    }
    // Stored opaque; the cast truncates, so 1.0 gives 255 but 0.999 gives 254.
    target.pixels[index] = 0xff000000 | ((int)(red*255) << 16) | ((int)(green*255) << 8) | (int)(blue*255);
    if(settings[14] == 1 && target.depths != null) {
      // Depth is written for blended pixels too, so surfaces behind a translucent one drawn later
      // fail the depth test.
      target.depths[index] = p.screenZ;
    }
  }
}
