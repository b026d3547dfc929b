/*
 * Declares both glQueryMatrixxOES overloads on top of GL: one takes IntBuffers, one arrays with
 * offsets.
 */
package d.b.a.a;

import java.nio.IntBuffer;

/**
 * OpenGL ES OES matrix query extension.
 */
public interface b_2 extends javax.microedition.khronos.opengles.GL {

    int glQueryMatrixxOES(IntBuffer mantissa, IntBuffer exponent);

    int glQueryMatrixxOES(int[] mantissa, int mantissaOffset, int[] exponent, int exponentOffset);
}
