package veldavel.lower;

/**
 * UvMapper provides several automatic UV-mapping algorithms.
 * Supported modes:
 * <p>
 *     <table>
 *         <th>Mode</th>
 *         <th>Remark</th>
 *         <tr>
 *             <td>1</td>
 *             <td>Coordinates from position</td>
 *         </tr>
 *         <tr>
 *             <td>2</td>
 *             <td>Cylindrical coordinate mapping</td>
 *         </tr>
 *         <tr>
 *             <td>3</td>
 *             <td>Spherical coordinate mapping</td>
 *         </tr>
 *         <tr>
 *             <td>4</td>
 *             <td>Camera-relative spherical mapping</td>
 *         </tr>
 *     </table>
 * </p>
 */

public class UvMapper {
    Matrix4 transform;
    /**
     * Mapping origin in world coordinates
     */
    Vector3 origin;
    /**
     * Mapping axis
     */
    Vector3 axisX, axisY;

    /**
     * Offset values
     */
    float offsetU, offsetV;

    /**
     * Scale value
     */
    float scaleU, scaleV;

    public UvMapper() {
        transform = new Matrix4();
        origin = new Vector3(0,0,0);
        axisX = new Vector3(1,0,0);
        axisY = new Vector3(0,1,0);
        offsetU = 0.5f; offsetV = 0.5f;
        scaleU = 1f; scaleV = 1f;

    }

    /**
     * Calculates the UV set. The UV slot can be an arbitrary number.
     * @param mode mapping mode, 1 to 4
     * @param v vertex array
     * @param slot UV slot number
     * @return success
     * @see veldavel.lower.Vertex
     */
    public boolean mapUv (int mode, Vertex[] v, int slot){
        // Only modes 1 to 4 are accepted. v must also be non-empty, since the UV layout is taken
        // from v[0].
        if(mode <= 0 || mode > 4) return false;
        if(v == null) return false;

        // All vertices are assumed to share v[0]'s UV array length. The arrays only grow and never
        // shrink.
        if(v[0].uCoords == null){
            for(int i=0; i<v.length; i++){
                v[i].uCoords = new float[slot+1];
                v[i].vCoords = new float[slot+1];
            }
        }else if(v[0].uCoords.length < (slot + 1)){
            // Existing slots are copied into the grown arrays so that earlier UV sets survive.
            int len2 = v[0].uCoords.length;
            float uc[] = new float[len2], vc[] = new float[len2];

            for(int i=0; i<v.length; i++){
                for(int j=0; j<len2; j++){
                    uc[j] = v[i].uCoords[j];
                    vc[j] = v[i].vCoords[j];
                }

                v[i].uCoords = new float[slot+1];
                v[i].vCoords = new float[slot+1];

                for(int j=0; j<len2; j++){
                    v[i].uCoords[j] = uc[j];
                    v[i].vCoords[j] = vc[j];
                }
            }
        }

        // Mode 4 ignores origin, axes, offsets and scales and uses only transform.
        if(mode == 4){
            Vector4 q = new Vector4();
            Vector3 U = new Vector3(), r = new Vector3();
            float p, m;

            for(int i=0; i<v.length; i++){
                q.x = v[i].posX;
                q.y = v[i].posY;
                q.z = v[i].posZ;
                q.w = 1f;

                q = q.multiply(transform);

                U.x = v[i].normX;
                U.y = v[i].normY;
                U.z = v[i].normZ;

                // Normals get only the 3x3 part of transform and are not renormalized.
                U = U.transform(transform);

                r.copy(q);
                r.normalize();
                p = r.dot(U);
                // z gets an extra 1 before normalizing. Each component then lies in -1..1 and is
                // shifted into 0..1.
                r.x += 2 * p * U.x; r.y += 2 * p * U.y;
                r.z = 2 * p * U.z + r.z + 1;

                m = 1f / (float)Math.sqrt(r.x*r.x + r.y*r.y + r.z*r.z);

                v[i].uCoords[slot] = (r.x * m) * 0.5f + 0.5f;
                v[i].vCoords[slot] = (r.y * m) * 0.5f + 0.5f;
            }

            return true;
        }
        float px, py, pz;
        // The axes are normalized in place. configure stores the caller's vectors, so the caller
        // sees them changed. axisZ is unit length only if axisX and axisY are perpendicular.
        axisX.normalize();  axisY.normalize();
        Vector3 axisZ = axisX.cross(axisY);
        for(int i=0; i<v.length; i++){
            px =  v[i].posX * axisX.x + v[i].posY * axisX.y + v[i].posZ * axisX.z;
            py =  v[i].posX * axisY.x + v[i].posY * axisY.y + v[i].posZ * axisY.z;
            pz =  v[i].posX * axisZ.x + v[i].posY * axisZ.y + v[i].posZ * axisZ.z;

            // origin is subtracted after projection, so it is measured along the mapping axes.
            px -= origin.x;
            py -= origin.y;
            pz -= origin.z;

            switch(mode){
                case 1:
                    v[i].uCoords[slot] = px * scaleU + offsetU;
                    v[i].vCoords[slot] = py * scaleV + offsetV;
                break;
                case 2:
                    // atan2 divided by 2 pi lies in -0.5..0.5. For example, px 1 and pz 0 give
                    // 0.25, so u = 0.75 with the default scale and offset.
                    v[i].uCoords[slot] = ((float)(Math.atan2(px, pz) / (Math.PI * 2) )) * scaleU + offsetU;
                    v[i].vCoords[slot] = py * scaleV + offsetV;
                break;
                case 3:
                    v[i].uCoords[slot] = ((float)(Math.atan2(px, pz) / (Math.PI * 2) )) * scaleU + offsetU;
                    // Latitude divided by pi lies in -0.5..0.5 and is negated, so a point straight
                    // up the Y axis gets v = 0 with the defaults.
                    v[i].vCoords[slot] = -((float)(Math.atan2(py, Math.sqrt(px*px + pz*pz)) / (Math.PI)) * scaleV) + offsetV;
                break;
            }
        }

        return true;
    }

    /**
     * Sets the UV mapping configuration.
     * @param transform transform used by the camera-relative mapping
     * @param origin mapping origin
     * @param axisX mapping X axis
     * @param axisY mapping Y axis
     * @param offsetU U offset
     * @param offsetV V offset
     * @param scaleU U scale
     * @param scaleV V scale
     */
    public void configure(Matrix4 transform, Vector3 origin, Vector3 axisX, Vector3 axisY, float offsetU, float offsetV, float scaleU, float scaleV){
        // References are stored, not copied.
        this.transform = transform; this.origin = origin; this.axisX = axisX; this.axisY = axisY;
        this.offsetU = offsetU; this.offsetV = offsetV; this.scaleU = scaleU; this.scaleV = scaleV;
    }
}
