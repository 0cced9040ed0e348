package veldavel.lower;

/** Sample holds an index, a weight, UV coordinates and a point. */
public class Sample {
    public int index;
    public float weight, u, v;
    /**
     * Allocated per instance, so samples never share a point.
     */
    public Color2 point = new Color2();
}
