package veldavel.lower;

/**
 * A triangle primitive, put into a ListNode.
 */
public class Mesh extends ListNode {
    /**
     * The three corner vertices of one triangle.
     */
    public Vertex a, b, c;
    boolean culled;
}
