package veldavel.lower;

/**
 * RenderState holds four colors and a depth value, used to pass material settings to the renderer.
 */
public class RenderState {
    public Color2 position, rotation, scale, pivot;
    public float depth;

    public RenderState() {
        position = new Color2(); rotation = new Color2(0,0,0,1);
        scale = new Color2(0, 0, 0); pivot = new Color2();
    }

    /**
     * Creates a copy of a RenderState, copying each color.
     * @param rm source RenderState
     */
    public RenderState(RenderState rm){
        this();
        position.copy(rm.position); rotation.copy(rm.rotation); scale.copy(rm.scale); pivot.copy(rm.pivot);
        depth = rm.depth;
    }
}
