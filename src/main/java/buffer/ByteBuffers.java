/*
 * Creates a fresh zero-capacity heap buffer on each call.
 */
package buffer;

import java.nio.ByteBuffer;

public class ByteBuffers {

    public static ByteBuffer emptyBuffer() {
        return ByteBuffer.allocate(0);
    }
}
