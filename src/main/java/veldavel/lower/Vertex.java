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
     * Vertex color and specular color (ARGB), and two spare flags
     */
    public int color, flagsB, specularColor, flagsD;
    float clipW;

    /**
     * UV maps.
     */
    public float uCoords[], vCoords[];

    /**
     * uCoords and vCoords are indexed by UV slot, and UvMapper.mapUv grows both together to the
     * same length.
     */
    public int count;

    public float weights[];

    Color2 minp, maxp;
    boolean visible;
    float screenX, screenY, screenZ, viewX, viewY, viewZ;
    float clipX, clipY, clipZ;
    Color2 worldPos = new Color2();
    Color2 tangent = new Color2(), litColor = new Color2(), litSpecular = new Color2();
}
