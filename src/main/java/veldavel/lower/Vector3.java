package veldavel.lower;

/** 3D vector */
public class Vector3 {
    public float x, y, z;

    public Vector3() { }

    public Vector3(float x, float y, float z){
        set(x,y,z);
    }

    public Vector3(Vector3 v){
        // Takes the values, not the reference.
        copy(v);
    }

    /** Adds a vector to this instance */
    public void add(Vector3 v){
        x += v.x; y += v.y; z += v.z;
    }

    /** Performs a cross product on the vector. */
    public Vector3 cross(Vector3 v){
        // Right-handed: (1,0,0) cross (0,1,0) gives (0,0,1). The result is a new vector.
        Vector3 t = new Vector3();
        t.x = this.y * v.z - this.z * v.y;
        t.y = this.z * v.x - this.x * v.z;
        t.z = this.x * v.y - this.y * v.x;
        return t;
    }

    /** Performs a dot product on the vector. */
    public float dot(Vector3 v){
        return (x * v.x + y * v.y + z * v.z);
    }

    /** Yields the vector length */
    public float length(){
        return (float)Math.sqrt(x*x + y*y + z*z);
    }

    /** Transforms the vector by a 3x3 matrix */
    public Vector3 transform (Matrix4 m){
        // Uses only the upper 3x3, so translation is ignored. It is meant for directions and
        // normals.
        Vector3 t = new Vector3();
        t.x = this.x * m.m00 + this.y * m.m10 + this.z * m.m20;
        t.y = this.x * m.m01 + this.y * m.m11 + this.z * m.m21;
        t.z = this.x * m.m02 + this.y * m.m12 + this.z * m.m22;
        return t;
    }

    /** Normalize this vector */
    public void normalize(){
        // A zero vector yields NaN components, because 0 times infinity is NaN.
        float m = 1.0f / (float)Math.sqrt(x*x + y*y + z*z);
        x *= m; y *= m; z *= m;
    }

    /** Set the vector to arbitrary values */
    public void set(float x, float y, float z){
        this.x = x; this.y = y; this.z = z;
    }

    /** Set the vector contents from another vector. */
    public void copy(Vector3 other){
        set(other.x, other.y, other.z);
    }

    /** Subtract a second vector */
    public void subtract(Vector3 v){
        x -= v.x; y -= v.y; z -= v.z;
    }
}
