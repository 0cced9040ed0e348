package veldavel.lower;

/**
 * Mesh material: colors, shininess, up to three texture samplers with their
 * combiner settings, and an optional bump map.
 */
public class Material extends TriangleMesh {

    String name;
    Color2 ambient, diffuse, specular, emissive;
    float shininess;
    public float colorRed =1.f, colorGreen = 1.f, colorBlue = 1.f;

    /**
     * Parallel per-stage arrays: index 0 to 2 is the texture stage, and render() sends every entry
     * to the renderer on each draw.
     */
    MipmapSampler samplers[];
    int colorOp[], colorArg1[], colorArg2[], alphaOp[], alphaArg1[], alphaArg2[], channelIndex[], channelScale[];

    HeightMap bumpMap;

    boolean translucent = false;

    public Material() {
        ambient =  new Color2(1f,1f,1f);
        diffuse = new Color2(1,1,1,1);
        specular = new Color2(1,1,1,1);
        emissive = new Color2(0,0,0);
        shininess = 25;

        samplers = new MipmapSampler[3];
        colorOp = new int[3];
        colorArg1 = new int[3];
        colorArg2 = new int[3];
        alphaOp = new int[3];
        alphaArg1 = new int[3];
        alphaArg2 = new int[3];
        channelIndex = new int[3];
        channelScale = new int[3];


        // Every stage starts with ops and arg1 of 1, arg2 of 3, channel index equal to the stage
        // and channel scale 0. A scale of 0 can only come from here, because setChannelParam
        // rejects values below 1.
        for(int i=0; i<3; i++){
            samplers[i] = null;
            colorOp[i] = 1;
            colorArg1[i] = 1;
            colorArg2[i] = 3;
            alphaOp[i] = 1;
            alphaArg1[i] = 1;
            alphaArg2[i] = 3;
            channelIndex[i] = i;
            channelScale[i] = 0;
        }
    }

    /**
     * Marks the material translucent: it keeps the renderer's blending and alpha-test settings untouched
     * while rendering, and is drawn after the opaque ones. Binding a sampler with alpha sets it as well.
     */
    public void setTranslucent(boolean translucent){
        this.translucent = translucent;
    }

    public boolean isTranslucent(){
        return translucent;
    }

    public Color2 getAmbient(){
        return ambient;
    }

    /**
     * Yields the bump map
     * @return bump map, if any
     */
    public HeightMap getBumpMap(){
        return bumpMap;
    }

    public Color2 getDiffuse(){
        return diffuse;
    }

    public Color2 getEmissive(){
        return emissive;
    }

    public String getName(){
        return name;
    }

    public float getShininess(){
        return shininess;
    }

    public Color2 getSpecular(){
        return specular;
    }

    /**
     * Gets the sampler that is currently associated with the specified texture stage.
     * Only up to three texture stages (0,1,2) are currently supported.
     * @param stage texture stage
     * @return associated sampler, if any
     */
    public MipmapSampler getSampler (int stage){
        // Unlike getChannelParam, a stage outside 0 to 2 throws ArrayIndexOutOfBoundsException
        // here rather than returning -1.
        return samplers[stage];
    }

    /**
     * Yields one of the texture combiner parameters (codes 1 to 8) for a corresponding texture stage.
     *
     * @param stage texture stage
     * @param param texture combiner parameter
     * @return parameter value, or -1 for an unknown stage or parameter
     */
    public int getChannelParam(int stage, int param){
        if(stage < 0 || stage >= 3) return -1;
        switch(param){
            case 1:
                return colorOp[stage];
            case 2:
                return colorArg1[stage];
            case 3:
                return colorArg2[stage];
            case 4:
                return alphaOp[stage];
            case 5:
                return alphaArg1[stage];
            case 6:
                return alphaArg2[stage];
            case 7:
                return channelIndex[stage];
            case 8:
                return channelScale[stage];
            default:
                return -1;
        }
    }

    /**
     * Draws the mesh with this material's colors, samplers, combiner settings and bump map,
     * then restores the renderer's previous lighting and settings.
     * @param renderer renderer to draw with
     * @return primitives produced by the renderer, or null if hidden or data is missing
     */
    public ListNode render(SoftwareRenderer renderer){
        if(!visible) return null;
        if(renderer == null || vertices == null || indices == null) return null;

        // The previous material is kept so it can be put back after drawing.
        RenderState oldMaterial = renderer.getMaterial(), material;

        material = new RenderState();
        // Colors are passed by reference, so the renderer reads this material's own Color2
        // objects, and later setters change them in place.
        material.ambient = ambient; material.diffuse = diffuse; material.specular = specular; material.emissive = emissive; material.shininess = shininess;
        renderer.setMaterial(material);

        // Settings 9 and 5 are saved here and always written back after the draw, whether or not
        // they were changed.
        int oldBlend =  renderer.getSetting(9);
        int oldAlpha = renderer.getSetting(5);

        // Only a fully opaque material (diffuse alpha above 0.99 and not flagged translucent)
        // turns setting 9 off, and setting 5 as well when setting 6 is 1. Translucent materials
        // leave both as found.
        if(oldBlend == 1 && diffuse.alpha > 0.99f && !translucent){
            renderer.setSetting(9, 0);
            if(renderer.getSetting(6) == 1){
                renderer.setSetting(5, 0);
            }
        }

        // All three stages are written, null samplers included, so nothing from a previously drawn
        // material stays bound.
        for(int i=0; i<3; i++){
            renderer.setTexture(i, samplers[i]);

            renderer.setTextureOp(i, 1, colorOp[i]);
            renderer.setTextureOp(i, 2, colorArg1[i]);
            renderer.setTextureOp(i, 3, colorArg2[i]);
            renderer.setTextureOp(i, 4, alphaOp[i]);
            renderer.setTextureOp(i, 5, alphaArg1[i]);
            renderer.setTextureOp(i, 6, alphaArg2[i]);
            renderer.setTextureOp(i, 7, channelIndex[i]);
            renderer.setTextureOp(i, 8, channelScale[i]);
        }

        // The bump flag is written on every draw for the same reason.
        if(bumpMap != null){
            renderer.setBumpMap(bumpMap);
            renderer.setBumpEnabled(true);
        }
        else renderer.setBumpEnabled(false);

        // The fill mode is swapped only around the draw call.
        int oldFill = renderer.getSetting(2);
        renderer.setSetting(2, this.fillMode);
        ListNode primitives = renderer.render(3, vertices, indices);
        renderer.setSetting(2, oldFill);

        // Afterwards only stage 0's color and alpha ops go back to 1. Samplers and the other
        // stages keep this material's values until the next material overwrites them.
        renderer.setTextureOp(0, 1, 1);
        renderer.setTextureOp(0, 4, 1);
        renderer.setMaterial(oldMaterial); renderer.setSetting(9, oldBlend); renderer.setSetting(5, oldAlpha);

        return primitives;
    }

    /**
     * Sets the ambient property.
     * @param r red
     * @param g green
     * @param b blue
     */
    public void setAmbient(float r, float g, float b){
        ambient.setRgb(r, g, b);
    }

    /** Set bump map. */
    public boolean setBumpMap(HeightMap bumpMap){
        // A null map or one without heights is refused, so a bump map cannot be cleared through
        // this method once it is set.
        if(bumpMap == null) return false;
        if(bumpMap.heights == null) return false;
        this.bumpMap = bumpMap;
        return true;
    }

    /**
     * Sets the diffuse pigment, which is essentially a surface <i>color</i> but also carrying an alpha channel
     * for use in translucent surfaces.
     * @param r red
     * @param g green
     * @param b blue
     * @param a alpha
     */
    public void setDiffuse(float r, float g, float b, float a){
        diffuse.setRgba(r, g, b, a);
    }

    /**
     * Sets emission.
     * @param r red
     * @param g green
     * @param b blue
     */
    public void setEmissive(float r, float g, float b) {
        emissive.setRgb(r, g, b);
    }

    public void setName(String name){
        this.name = name;
    }

    public void setShininess(float shininess){
        this.shininess = shininess;
    }

    public void setSpecular(float r, float g, float b, float a){
        specular.setRgba(r, g, b, a);
    }

    /**
     * Sets a texture to the specified stage.
     * Only up to three texture stages (0,1,2) are currently supported.
     * @param stage stage selector
     * @param mip sampler to bind; its first level must be present
     */
    public boolean setSampler (int stage, MipmapSampler mip){
        if(mip == null) return false;
        // The sampler's first level must exist, and this is checked before the stage range.
        if(mip.levels[0] == null) return false;
        if(stage < 0 || stage >= 3) return false;

        samplers[stage] = mip;

        // A sampler with alpha sets the translucent flag. Binding an opaque sampler later does not
        // clear it; only setTranslucent(false) does.
        if(mip.hasAlpha) translucent = true;

        return true;
    }

    /**
     * Configures the texture combine operations for a specified texture stage.
     * See getChannelParam() for more information.
     * @param stage texture stage
     * @param param combiner parameter
     * @param val new value
     * @see veldavel.lower.Material#getChannelParam
     */
    public boolean setChannelParam(int stage, int param, int val){
        // Accepted ranges are: ops (params 1 and 4) 1 to 11; arguments (2, 3, 5, 6) 1 to 5;
        // channel index 0 or more; channel scale 1 or more. A rejected value leaves the stored one
        // unchanged.
        if(stage < 0 || stage >= 3) return false;
        switch(param){
            case 1:
                if(val < 1 || val > 11)
                    return false;
                colorOp[stage] = val; break;
            case 2:
                if(val < 1 || val > 5) return false;
                colorArg1[stage] = val; break;
            case 3:
                if(val < 1 || val > 5)
                    return false;
                colorArg2[stage] = val; break;
            case 4:
                if(val < 1 || val > 11)
                    return false;
                alphaOp[stage] = val; break;
            case 5:
                if(val < 1 || val > 5) return false;
                alphaArg1[stage] = val; break;
            case 6:
                if(val < 1 || val > 5)
                    return false;
                alphaArg2[stage] = val; break;
            case 7:
                if(val < 0) return false;
                channelIndex[stage] = val; break;
            case 8:
                if(val <= 0) return false;
                channelScale[stage] = val; break;
            default:
                return false;
        }
        return true;
    }
}
