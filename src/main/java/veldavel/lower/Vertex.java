package veldavel.lower;

/**
 * Vertex representation for the Software Renderer.
 * Holds position, normal and UV coordinates per slot.
 */
public class Vertex {

    /**
     * Vertex position
     */
    public float posX, posY, posZ;

    /**
     * Vertex normal
     */
    public float normX, normY, normZ;

    /** 
     * Vertex configuration flags
     */
    public int flagsA, flagsB, flagsC, flagsD;
    float clipW;

    /**
     * UV maps.
     */
    public float uCoords[], vCoords[];

    public int count;

    public float weights[];

    Color2 minp, maxp;
    boolean visible;
    float screenX, screenY, screenZ, viewX, viewY, viewZ;
    float clipX, clipY, clipZ;
    Color2 worldPos = new Color2();
    Color2 tangent = new Color2(), color = new Color2(), tint = new Color2();
}
