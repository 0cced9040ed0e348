package veldavel.lower;

/** 
 * 4x4 matrix.
 */
public class Matrix4 {
    /**
     * Row-vector convention: points multiply on the left (v times M), and translation sits in m30
     * to m32. In a.multiply(b), a is applied first.
     */
    public float m00,m01,m02,m03;
    public float m10,m11,m12,m13;
    public float m20,m21,m22,m23;
    public float m30,m31,m32,m33;

    /**
     * Sets the matrix to identity matrix
     */
    public void setIdentity(){
        m00 = 1; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 1; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 1; m23 = 0;
        m30 = 0; m31 = 0; m32 = 0; m33 = 1;
    }

    /**
     * Sets the matrix to view matrix, which is used in rendering viewports.
     * @param eye position
     * @param viewpoint point looked at
     * @param rot around the viewpoint (in radians)
     */
    public void setLookAt(Vector3 eye, Vector3 viewpoint, float rot){
        // The view is built as a translation by -eye, then a rotation toward the viewpoint, then a
        // Z flip. For example, eye (0,0,10) looking at the origin with rot 0 gives both angles 0,
        // so the result is a pure translation with m32 = 10 and the origin lands 10 units ahead.
        Matrix4 tran, rottr, lhs;

        tran = new Matrix4();
        rottr = new Matrix4();
        lhs = new Matrix4();

        tran.setTranslation(-eye.x, -eye.y, -eye.z);

        // Heading comes from the horizontal offset of eye from viewpoint, and pitch from the
        // height over the horizontal distance. If eye equals viewpoint, atan2(0,0) gives 0 for
        // both.
        rottr.setEulerAngles(
            -(float) Math.atan2(eye.x -  viewpoint.x, eye.z - viewpoint.z),
             (float) Math.atan2(eye.y -  viewpoint.y, Math.sqrt((eye.x - viewpoint.x)*(eye.x - viewpoint.x) + (eye.z - viewpoint.z)*(eye.z - viewpoint.z))),
             (rot));

         lhs.setScale(1,1,-1);

        this.set( tran.multiply(rottr).multiply(lhs));
    }    

    /**
     * Multiplies the matrix with other and returns the result.
     * @param other second operand
     * @return result
     */
    public Matrix4 multiply(Matrix4 other){
        // Returns a new matrix holding this times other. Neither operand changes, so a.multiply(a)
        // works.
        Matrix4 t = new Matrix4();
        t.m00 = m00 * other.m00 + m01 * other.m10 + m02 * other.m20 + m03 * other.m30;
        t.m01 = m00 * other.m01 + m01 * other.m11 + m02 * other.m21 + m03 * other.m31;
        t.m02 = m00 * other.m02 + m01 * other.m12 + m02 * other.m22 + m03 * other.m32;
        t.m03 = m00 * other.m03 + m01 * other.m13 + m02 * other.m23 + m03 * other.m33;

        t.m10 = m10 * other.m00 + m11 * other.m10 + m12 * other.m20 + m13 * other.m30;
        t.m11 = m10 * other.m01 + m11 * other.m11 + m12 * other.m21 + m13 * other.m31;
        t.m12 = m10 * other.m02 + m11 * other.m12 + m12 * other.m22 + m13 * other.m32;
        t.m13 = m10 * other.m03 + m11 * other.m13 + m12 * other.m23 + m13 * other.m33;

        t.m20 = m20 * other.m00 + m21 * other.m10 + m22 * other.m20 + m23 * other.m30;
        t.m21 = m20 * other.m01 + m21 * other.m11 + m22 * other.m21 + m23 * other.m31;
        t.m22 = m20 * other.m02 + m21 * other.m12 + m22 * other.m22 + m23 * other.m32;
        t.m23 = m20 * other.m03 + m21 * other.m13 + m22 * other.m23 + m23 * other.m33;

        t.m30 = m30 * other.m00 + m31 * other.m10 + m32 * other.m20 + m33 * other.m30;
        t.m31 = m30 * other.m01 + m31 * other.m11 + m32 * other.m21 + m33 * other.m31;
        t.m32 = m30 * other.m02 + m31 * other.m12 + m32 * other.m22 + m33 * other.m32;
        t.m33 = m30 * other.m03 + m31 * other.m13 + m32 * other.m23 + m33 * other.m33;
        return t;
    }

    /**
     * Sets the matrix to orthographic projection.
     * @param width width of the visible area
     * @param height height of the visible area
     * @param viewPort 
     */
    public void setOrthographic(float width, float height, Viewport viewPort){
        Matrix4 ort, vpm;

        // ort maps width and height to -1..1 and scales depth by 1/(maxDepth - minDepth). Equal
        // depths divide by zero.
        ort = new Matrix4(); vpm = new Matrix4();
        ort.m00 = 2.0f / width;      ort.m01 = 0.0f;          ort.m02 = 0.0f;                                 ort.m03 = 0.0f;
        ort.m10 = 0.0f;              ort.m11 = 2.0f / height;      ort.m12 = 0.0f;                                 ort.m13 = 0.0f;
        ort.m20 = 0.0f;              ort.m21 = 0.0f;          ort.m22 = 1.0f / (viewPort.maxDepth - viewPort.minDepth); ort.m23 = 0.0f;
        ort.m30 = 0.0f;              ort.m31 = 0.0f;          ort.m32 = viewPort.minDepth / (viewPort.maxDepth - viewPort.minDepth);  ort.m33 = 1.0f;

	// The viewport scale uses integer halving, so an odd width loses half a pixel (641 gives 320).
	// Y is negated: with height 480 and y 0, NDC y 1 maps to row 0 and -1 maps to row 480.
	vpm.m00 = viewPort.width >> 1;                   vpm.m01 = 0.0f;             vpm.m02 = 0.0f;                                              vpm.m03 = 0.0f;
	vpm.m10 = 0.0f;                                     vpm.m11 = -(viewPort.height >> 1);                 vpm.m12 = 0.0f;                                              vpm.m13 = 0.0f;
	vpm.m20 = 0.0f;                                     vpm.m21 = 0.0f;                                 vpm.m22 = viewPort.maxDepth - viewPort.minDepth;                   vpm.m23 = 0.0f;
	vpm.m30 = (viewPort.width >> 1) + viewPort.x;    vpm.m31 = (viewPort.height >> 1) + viewPort.y;  vpm.m32 = viewPort.minDepth;                              vpm.m33 = 1.0f;

	this.set(ort.multiply(vpm));
    }

    /**
     * Sets the matrix to perspective projection
     * @param fov substended angle
     * @param viewPort
     */
    public void setPerspective(float fov, Viewport viewPort){
	Matrix4 prj, vpm;

        prj = new Matrix4(); vpm = new Matrix4();
        float h, w, Q;

        // fov is in radians. For example, fov pi/2 on a 640x480 viewport gives w = 1 and h = 1/(1
        // * 0.75) = 1.333.
        h = (float)viewPort.height / viewPort.width;
        w = 1f / (float)Math.tan(fov/2.0f);
        h = 1f / ((float)Math.tan(fov/2.0f) * h);
        // Q maps view depth minDepth to 0 and maxDepth to 1 after the divide by w. m23 = 1 copies
        // view z into w.
        Q = viewPort.maxDepth / (viewPort.maxDepth - viewPort.minDepth);

	prj.m00 = w;         prj.m01 = 0.0f;      prj.m02 = 0.0f;              prj.m03 = 0.0f;
	prj.m10 = 0.0f;      prj.m11 = h;         prj.m12 = 0.0f;              prj.m13 = 0.0f;
	prj.m20 = 0.0f;      prj.m21 = 0.0f;      prj.m22 = Q;                 prj.m23 = 1.0f;
	prj.m30 = 0.0f;      prj.m31 = 0.0f;      prj.m32 = -Q * viewPort.minDepth; prj.m33 = 0.0f;

	vpm.m00 = viewPort.width >> 1;                   vpm.m01 = 0.0f;             vpm.m02 = 0.0f;                                              vpm.m03 = 0.0f;
	vpm.m10 = 0.0f;                                     vpm.m11 = -(viewPort.height >> 1);                 vpm.m12 = 0.0f;                                              vpm.m13 = 0.0f;
	vpm.m20 = 0.0f;                                     vpm.m21 = 0.0f;                                 vpm.m22 = viewPort.maxDepth - viewPort.minDepth;                   vpm.m23 = 0.0f;
	vpm.m30 = (viewPort.width >> 1) + viewPort.x;    vpm.m31 = (viewPort.height >> 1) + viewPort.y;  vpm.m32 = viewPort.minDepth;                              vpm.m33 = 1.0f;

	this.set(prj.multiply(vpm));        
    }

    /**
     * Sets the matrix to a rotation around X-axis
     * @param val angle in radians
     */
    public void setRotationX(float val){
        // With row vectors, a positive angle turns +Y toward +Z.
        float cos = (float)Math.cos(val), sin = (float)Math.sin(val);

        m00 = 1.f;  m01 = 0.f;  m02 = 0.f;  m03 = 0.f;
        m10 = 0.f;  m11 = cos;  m12 = sin;  m13 = 0.f;
        m20 = 0.f;  m21 = -sin; m22 = cos;  m23 = 0.f;
        m30 = 0.f;  m31 = 0.f;  m32 = 0.f;  m33 = 1.f;
    }

    /**
     * Sets the matrix to a rotation around Y-axis
     *
     * @param val angle in radians
     */
    public void setRotationY(float val){
        // A positive angle turns +Z toward +X.
        float cos = (float)Math.cos(val), sin = (float)Math.sin(val);

        m00 = cos;  m01 = 0.f;  m02 = -sin; m03 = 0.f;
        m10 = 0.f;  m11 = 1.f;  m12 = 0.f;  m13 = 0.f;
        m20 = sin;  m21 = 0.f;  m22 = cos;  m23 = 0.f;
        m30 = 0.f;  m31 = 0.f;  m32 = 0.f;  m33 = 1.f;
    }

    /**
     * Sets the matrix to a rotation, given in Euler angles.
     * @param heading rotation around the Y-axis
     * @param pitch rotation around the X-axis
     * @param roll rotation around the Z-axis
     */
    public void setEulerAngles(float heading, float pitch, float roll){
        Matrix4 Ry, Rx, Ro;

        Ry = new Matrix4();
        Rx = new Matrix4();
        Ro = new Matrix4();

        Ry.setRotationY(heading);
        // Pitch is negated. With row vectors this product applies roll first, then pitch, then
        // heading.
        Rx.setRotationX(-pitch);
        Ro.setRotationZ(roll);

        this.set(Ro.multiply(Rx).multiply(Ry));
    }

    /**
     * Sets the matrix to a rotation around Z-axis
     * @param val rotation in radians
     */
     public void setRotationZ(float val){
        // A positive angle turns +X toward +Y.
        float cos = (float)Math.cos(val), sin = (float)Math.sin(val);

        m00 = cos;    m01 = sin;  m02 = 0.f;  m03 = 0.f;
        m10 = -sin;   m11 = cos;  m12 = 0.f;  m13 = 0.f;
        m20 = 0.f;      m21 = 0.f;  m22 = 1.f;  m23 = 0.f;
        m30 = 0.f;      m31 = 0.f;  m32 = 0.f;  m33 = 1.f;
    }

    /**
     * Sets the matrix to a scale
     * @param x X-axis
     * @param y Y-axis
     * @param z Z-axis
     */
     public void setScale (float x, float y, float z){
        m00 = x;      m01 = 0.f;  m02 = 0.f;  m03 = 0.f;
        m10 = 0.f;       m11 = y;    m12 = 0.f;  m13 = 0.f;
        m20 = 0.f;       m21 = 0.f;  m22 = z;    m23 = 0.f;
        m30 = 0.f;       m31 = 0.f;  m32 = 0.f;  m33 = 1.f;
     }

    /**
     * Sets the matrix to another matrix
     * @param mat other matrix
     */
     public void set(Matrix4 mat){
        // Values are copied, so passing this matrix itself changes nothing.
        m00 = mat.m00;  m01 = mat.m01;  m02 = mat.m02;  m03 = mat.m03;
        m10 = mat.m10;  m11 = mat.m11;  m12 = mat.m12;  m13 = mat.m13;
        m20 = mat.m20;  m21 = mat.m21;  m22 = mat.m22;  m23 = mat.m23;
        m30 = mat.m30;  m31 = mat.m31;  m32 = mat.m32;  m33 = mat.m33;
     }

    /**
     * Sets the matrix to translation matrix
     * @param x position in X-axis
     * @param y position in Y-axis
     * @param z position in Z-axis
     */
     public void setTranslation(float x, float y, float z){
        m00 = 1.f; m01 = 0.f; m02 = 0.f; m03 = 0.f;
        m10 = 0.f; m11 = 1.f; m12 = 0.f; m13 = 0.f;
        m20 = 0.f; m21 = 0.f; m22 = 1.f; m23 = 0.f;
        m30 = x;   m31 = y;   m32 = z;   m33 = 1.f;
     }

    /**
     * Sets all elements of the matrix to zero
     */
     public void setZero(){
        m00 = 0.f; m01 = 0.f; m02 = 0.f; m03 = 0.f;
        m10 = 0.f; m11 = 0.f; m12 = 0.f; m13 = 0.f;
        m20 = 0.f; m21 = 0.f; m22 = 0.f; m23 = 0.f;
        m30 = 0.f; m31 = 0.f; m32 = 0.f; m33 = 0.f;
     }
}
