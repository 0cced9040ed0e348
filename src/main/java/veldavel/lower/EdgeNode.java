package veldavel.lower;

/**
 * List node with a pair of vertices
 */

public class EdgeNode extends ListNode {
  /**
   * The two endpoints of one edge, linked through the inherited circular list.
   */
  public Vertex          start;
  public Vertex          end;
}
