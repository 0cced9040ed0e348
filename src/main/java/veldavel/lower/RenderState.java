package veldavel.lower;

/**
 * RenderState holds a material's ambient, diffuse, specular and emissive colors and its shininess,
 * used to pass material settings to the renderer.
 */
public class RenderState {
    public Color2 ambient, diffuse, specular, emissive;
    public float shininess;

    public RenderState() {
        // Of the defaults, only diffuse is given an explicit alpha, which is 1.
        ambient = new Color2(); diffuse = new Color2(0,0,0,1);
        specular = new Color2(0, 0, 0); emissive = new Color2();
    }

    /**
     * Creates a copy of a RenderState, copying each color.
     * @param source source RenderState
     */
    public RenderState(RenderState source){
        // this() allocates fresh colors, so the copy shares no Color2 with source; the values are
        // then copied in.
        this();
        ambient.copy(source.ambient); diffuse.copy(source.diffuse); specular.copy(source.specular); emissive.copy(source.emissive);
        shininess = source.shininess;
    }
}
