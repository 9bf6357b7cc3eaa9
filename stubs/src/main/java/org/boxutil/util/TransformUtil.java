// Stand-in for BoxUtil's TransformUtil: builds a model matrix that moves to a place and turns by a facing in degrees.
package org.boxutil.util;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class TransformUtil {
    /** Written into dest, or into a new matrix when dest is null (as at every call). */
    public static Matrix4f createModelMatrixVanilla(Vector2f location, float facing, Matrix4f dest) {
        Matrix4f m = dest == null ? new Matrix4f() : dest;
        m.setIdentity();
        m.translate(location);
        m.rotate((float) Math.toRadians(facing), new Vector3f(0f, 0f, 1f));
        return m;
    }
}
