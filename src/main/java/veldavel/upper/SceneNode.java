package veldavel.upper;

import veldavel.lower.SoftwareRenderer;
import veldavel.lower.Material;
import veldavel.lower.ListNode;
import veldavel.lower.Matrix4;
import veldavel.lower.TriangleMesh;
import veldavel.lower.Vector3;

/** Implements a node in a scene graph and contains all data
 * needed for its treatment.
 * A node can contain objects and also child nodes which themselves
 * are objects of type {@link SceneNode} again containing objects
 * and (theoretically infinite deep) level of child nodes.
 * All objects and child nodes of this node are implicitly associated with
 * the structural informations of this node. */
public class SceneNode {
  
  String name;
  TriangleMesh[] objects;    // Containing objects of this node.
  Vector3 origin;            // Translated to the origin before scaling.
  Vector3 scale;             // Scale factors of this node.
  Vector3 offset;            // Position of this node in absolute scene [0,0,0].
  Matrix4 transform;         // Transformation matrix for this node and all
                             // objects it contains.
  Matrix4 worldTransform;    // Total transformation matrix for this node and
                             // all ancestor nodes.
  boolean visible;           // Visibility switch.
  int fillMode;              // Fill mode: 1 points, 2 wireframe, 3 solid.
  SceneNode[] children;        // This node's children.
  SceneNode parent;            // This node's parent.
  
  public SceneNode() {
    origin    = new Vector3(0,0,0);
    scale     = new Vector3(1,1,1);
    offset    = new Vector3(0,0,0);
    transform = new Matrix4();
    transform.setIdentity();
    worldTransform = new Matrix4();
    worldTransform.setIdentity();
    visible = true;
    fillMode = 3;
    objects = new TriangleMesh[0];
    children = new SceneNode[0];
  }
  
  /** Collects all objects of node and its child nodes. */
  private int collectObjects(SceneNode node, TriangleMesh[] out,
      int index) {
    // Depth-first: the node's own objects come before its children's. Once out is full, the rest
    // of this node and its children are skipped.
    int i;
    for (i=0; i < node.objects.length; i++)
      if (index < out.length)
        out[index++] = node.objects[i];
      else
        return index;
    
    for (i=0; i < node.children.length; i++)
      index = collectObjects(node.children[i], out, index);
    
    return index;
  }
  
  /** Counts all objects of node and its child nodes. */
  private int countObjects(SceneNode node, int count) {
    count += node.objects.length;
    for (int i=0; i < node.children.length; i++)
      count = countObjects(node.children[i], count);
    
    return count;
  }
    
  /** Updates node and object transformation matrices. */
  private void updateTransforms(SceneNode node, Matrix4 parentTransform) {
    // Compute world matrix for this node.
    Matrix4 translateToOrigin = new Matrix4();
    translateToOrigin.setTranslation(-node.origin.x, -node.origin.y,
        -node.origin.z);
    
    Matrix4 scaling = new Matrix4();
    scaling.setScale(node.scale.x, node.scale.y, node.scale.z);
    
    Matrix4 offsetMatrix = new Matrix4();
    offsetMatrix.setTranslation(node.offset.x, node.offset.y, node.offset.z);
    
    // Steps are multiplied in this order: shift by -origin, scale, the node's own transform,
    // offset, and the parent's world matrix last. Changing the order changes the result; for
    // example, scaling after the offset would also scale the offset.
    Matrix4 world = translateToOrigin.multiply(scaling).multiply(node.transform
        ).multiply(offsetMatrix).multiply(parentTransform);
    // A new matrix is built on every call, and the node and all its direct objects share this one
    // instance.
    node.worldTransform = world;
    
    // Transform all objects.
    for (int i=0; i < node.objects.length; i++)
      node.objects[i].transform = world;
    
    // Transform all children.
    for (int i=0; i < node.children.length; i++)
      updateTransforms(node.children[i], world);
  }
  
  /** Adds a child node.
   * @param	child		Child for adding to the list. */
  public void addChild(SceneNode child) {
    // Null is ignored. There is no duplicate check, and the child stays in any former parent's
    // list; only its parent field changes.
    if (child != null) {
      // create a new list
      SceneNode[] newChildren = new SceneNode[children.length + 1];
      for (int i=0; i < children.length; i++)
        newChildren[i] = children[i];
      newChildren[children.length] = child;
      child.parent = this;
      children = newChildren;
    }
  }
  
  /** Adds an object.
   * @param	object	Object to add to the list. */
  public boolean addObject(TriangleMesh object) {
    if (object != null) {
      TriangleMesh[] newObjects = new TriangleMesh[objects.length + 1];
      for (int i=0; i < objects.length; i++)
        newObjects[i] = objects[i];
      newObjects[objects.length] = object;
      // The object takes the current world matrix now; the next updateTransforms gives it the new
      // instance.
      object.transform = worldTransform;
      objects = newObjects;
      return true;
    } else
      return false;
  }
  
  /** Removes a child node.
   * @param	child		Child for removing from the list. */
  public void removeChild(SceneNode child) {
    // Every occurrence of child is removed. Its parent field is left unchanged.
    if (child != null) {
      int length = children.length;
      
      // determine new size
      for (int i=0; i < children.length; i++)
        if (children[i] == child)
          length--;
      
      // create a new list
      SceneNode[] newChildren = new SceneNode[length];
      int index = 0;
      for (int i=0; i < children.length; i++)
        if (children[i] != child)
          newChildren[index++] = children[i];
      children = newChildren;
    }
  }
  
  /** Returns a list with all contained objects
   * and child nodes's objects.
   * @return	All contained objects. */
  public TriangleMesh[] getAllObjects() {
    // Count all objects.
    int count = countObjects(this, 0);
    
    // Collect all objects.
    TriangleMesh[] objects = new TriangleMesh[count];
    // The array is sized by countObjects, so collectObjects never runs out of room here.
    collectObjects(this, objects, 0);
    return objects;
  }
  
  /** Returns a list with all child nodes.
   * @return	Child nodes contained in this node. */
  public SceneNode[] getChildren() {
    // The internal array is returned. Adding or removing replaces it, so a previously returned
    // array keeps the old contents.
    return children;
  }
  
  /** Returns a list with all contained objects.
   * @return	All contained objects. */
  public TriangleMesh[] getObjects() {
    return objects;
  }
  
  /** Returns name of scene node.
   * @return	Name string. */
  public String getName() {
    return name;
  }
  
  /** Draws each object contained in this scene node and counts
   * the drawn primitives.
   * @return	Number of drawn primitives. */
  public int draw(SoftwareRenderer renderer) {
    // A null renderer returns 0 before any transforms are updated.
    if (renderer == null)
      return 0;
    
    int primitive = 0;
    
    // Get all objects and set transforms.
    TriangleMesh[] objects = getAllObjects();
    Matrix4 matrix = new Matrix4();
    matrix.setIdentity();
    // Starts from identity, so this node acts as the root even when it has a parent.
    updateTransforms(this, matrix);
    
    // Sort objects to get transparent materials after others.
    TriangleMesh[] sortedList = new TriangleMesh[objects.length];
    if (renderer.getSetting(9) == 1) {
      // Two passes: the first counts blended objects to find where their region starts. Opaque
      // objects then fill from 0 and blended ones fill up to the end, each keeping input order.
      // For example, 5 objects with 2 blended gives opaque slots 0..2 and blended slots 3..4.
      int opaqueIndex = 0,
      blendIndex  = objects.length;
      
      for (int i=0; i < objects.length; i++)
        if (objects[i] instanceof Material) {
          if (((Material)objects[i]).isTranslucent())
            blendIndex--;
          else {
            // Non-translucent materials with alpha at or below 0.99 also count as blended. This
            // test must match the second pass, or slots are left null or overflow.
            if (((Material)objects[i]).getDiffuse().alpha <= 0.99F) {
              blendIndex--;
            }
          }
        }
      
      for (int i=0; i < objects.length; i++)
        if (objects[i] instanceof Material) {
          if (((Material)objects[i]).isTranslucent())
            sortedList[blendIndex++] = objects[i];
          else {
            if (((Material)objects[i]).getDiffuse().alpha <= 0.99F)
              sortedList[blendIndex++] = objects[i];
            else
              sortedList[opaqueIndex++] = objects[i];
          }
        } else
          sortedList[opaqueIndex++] = objects[i];
    } else
      sortedList = objects;
    
    // Update all object matrices and count primitives.
    for (int i=0; i < sortedList.length; i++) {
      // Each object's own world matrix is loaded before it is rendered.
      renderer.setMatrix(1,
          sortedList[i].transform, 0);
      
      if (sortedList[i] instanceof Material) {
        // render material and update primitive counter
        ListNode primitives =
          ((Material)sortedList[i]).render(renderer);
        
        if (primitives != null)
          primitive += primitives.getCount();
      } else {
        // render object and update primitive counter
        ListNode primitives =
          sortedList[i].render(renderer);
        
        if (primitives != null)
          primitive += primitives.getCount();
      }
    }
    
    return primitive;
  }
  
  /** Sets the fill mode in which the objects of this node are drawn:
   * 1 points, 2 wireframe, 3 solid.
   * Modes outside 1 to 3 are ignored.
   * @param	mode			Fill mode. */
  public void setFillMode(int mode) {
    // Only this node's direct objects are changed; child nodes keep their mode.
    if (mode < 1 || mode > 3)
      return;
    
    fillMode = mode;
    for (int i=0; i < objects.length; i++)
      objects[i].setFillMode(mode);
  }
  
  /** Sets the name of scene node.
   * @param	name	Name string. */
  public void setName(String name) {
    this.name = name;
  }
  
  /** Sets the visibility of the objects of this node. */
  public void setVisible(boolean visible) {
    this.visible = visible;
    // Child nodes are not affected.
    for (int i=0; i < objects.length; i++)
      objects[i].setVisible(visible);
  }
};
