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

    MipmapSampler samplers[];
    int typeA[], typeB[], typeC[], typeD[], typeE[], typeF[], channelIndex[], channelScale[];

    HeightMap texture;

    boolean enabled = false;

    public Material() {
        ambient =  new Color2(1f,1f,1f);
        diffuse = new Color2(1,1,1,1);
        specular = new Color2(1,1,1,1);
        emissive = new Color2(0,0,0);
        shininess = 25;

        samplers = new MipmapSampler[3];
        typeA = new int[3];
        typeB = new int[3];
        typeC = new int[3];
        typeD = new int[3];
        typeE = new int[3];
        typeF = new int[3];
        channelIndex = new int[3];
        channelScale = new int[3];


        for(int i=0; i<3; i++){
            samplers[i] = null;
            typeA[i] = 1;
            typeB[i] = 1;
            typeC[i] = 3;
            typeD[i] = 1;
            typeE[i] = 1;
            typeF[i] = 3;
            channelIndex[i] = i;
            channelScale[i] = 0;
        }
    }

    /**
     * Sets the flag that keeps the renderer's cull and alpha-test settings untouched while rendering.
     * Binding a tileable sampler sets it as well.
     */
    public void setEnabled(boolean r){
        enabled = r;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public Color2 getAmbient(){
        return ambient;
    }

    /**
     * Yields the texture
     * @return bump map, if any
     */
    public HeightMap getTexture(){
        return texture;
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
                return typeA[stage];
            case 2:
                return typeB[stage];
            case 3:
                return typeC[stage];
            case 4:
                return typeD[stage];
            case 5:
                return typeE[stage];
            case 6:
                return typeF[stage];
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
     * @param m renderer to draw with
     * @return primitives produced by the renderer, or null if hidden or data is missing
     */
    public ListNode render(SoftwareRenderer m){
        if(!visible) return null;
        if(m == null || vertices == null || indices == null) return null;

        RenderState rm = m.getMaterial(), rm2;

        rm2 = new RenderState();
        rm2.ambient = ambient; rm2.diffuse = diffuse; rm2.specular = specular; rm2.emissive = emissive; rm2.shininess = shininess;
        m.setMaterial(rm2);

        int oldCull =  m.getSetting(9);
        int oldAlpha = m.getSetting(5);

        if(oldCull == 1 && diffuse.alpha > 0.99f && !enabled){
            m.setSetting(9, 0);
            if(m.getSetting(6) == 1){
                m.setSetting(5, 0);
            }
        }

        for(int i=0; i<3; i++){
            m.setTexture(i, samplers[i]);

            m.setTextureOp(i, 1, typeA[i]);
            m.setTextureOp(i, 2, typeB[i]);
            m.setTextureOp(i, 3, typeC[i]);
            m.setTextureOp(i, 4, typeD[i]);
            m.setTextureOp(i, 5, typeE[i]);
            m.setTextureOp(i, 6, typeF[i]);
            m.setTextureOp(i, 7, channelIndex[i]);
            m.setTextureOp(i, 8, channelScale[i]);
        }

        if(texture != null){
            m.setBumpMap(texture);
            m.setBumpEnabled(true);
        }
        else m.setBumpEnabled(false);

        int oldlod = m.getSetting(2);
        m.setSetting(2, this.detailLevel);
        ListNode vlr = m.render(3, vertices, indices);
        m.setSetting(2, oldlod);

        m.setTextureOp(0, 1, 1);
        m.setTextureOp(0, 4, 1);
        m.setMaterial(rm); m.setSetting(9, oldCull); m.setSetting(5, oldAlpha);

        return vlr;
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
    public boolean setTexture(HeightMap texture){
        if(texture == null) return false;
        if(texture.heights == null) return false;
        this.texture = texture;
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
        if(mip.levels[0] == null) return false;
        if(stage < 0 || stage >= 3) return false;

        samplers[stage] = mip;

        if(mip.tileable) enabled = true;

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
        if(stage < 0 || stage >= 3) return false;
        switch(param){
            case 1:
                if(val < 1 || val > 11)
                    return false;
                typeA[stage] = val; break;
            case 2:
                if(val < 1 || val > 5) return false;
                typeB[stage] = val; break;
            case 3:
                if(val < 1 || val > 5)
                    return false;
                typeC[stage] = val; break;
            case 4:
                if(val < 1 || val > 11)
                    return false;
                typeD[stage] = val; break;
            case 5:
                if(val < 1 || val > 5) return false;
                typeE[stage] = val; break;
            case 6:
                if(val < 1 || val > 5)
                    return false;
                typeF[stage] = val; break;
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
