package veldavel.lower;

/**
 * List node with a single vertex
 */

public class VertexNode extends ListNode {
  /**
   * Holds one vertex so vertices can be chained in the inherited circular list.
   */
  public Vertex          vertex;
}
