/*
 * Holds three float components; the int constructor argument is not stored.
 */
package app.ui.model;

public class Vector3D {
    public float x, y, z;

    public Vector3D(int i, float x, float y, float z) {
        this.x =  x;
        this.y =  y;
        this.z =  z;
    }
}
