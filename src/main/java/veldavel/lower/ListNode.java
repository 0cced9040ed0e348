package veldavel.lower;

/**
 * Circular linked list node implementation
 */
 
public class ListNode {

  /**
   * Shared by every node in every list, so it counts inserts minus removes across the whole
   * program.
   */
  private static int count = 0;
  
  ListNode    prev;
  ListNode    next;

  /**
   * A new node is a one-element circle pointing to itself.
   */
  public ListNode() {
    prev = this;
    next = this;
  }
  
  /**
   * Inserts a node immediately after another node
   */
   
  public void insertAfter(ListNode node) {
    // The node must not already be in a list; its old links are overwritten without unlinking.
    this.prev = node;
    this.next = node.next;
    node.next.prev = this;
    node.next = this;
    ++count;
  }

  /**
   * Inserts a node immediately before another node
   */
   
  public void insertBefore(ListNode node) {
    this.prev = node.prev;
    this.next = node;
    node.prev.next = this;
    node.prev = this;
    ++count;
  }

  /**
   * Gets the node count
   *
   * The node count is incremented each time a node is inserted and
   * decremented each time a node is removed
   */

  public int getCount() {
    return count;
  }

  /**
   * Removes a node from a list
   */
   
  public void remove() {
    // The removed node keeps its old prev and next links.
    prev.next = next;
    next.prev = prev;
    --count;
  }
  /**
   * Gets the node following this node
   *
   * @return A pointer to the node immediately after this node
   */
  
  public ListNode getNext() {
    return next;
  }

  /**
   * Resets the node count
   */

  public static void resetCount() {
    count = 0;
  }
  
}
