/*
 * Checks that ByteBuffers.emptyBuffer() has no room: capacity 0, and a one-byte put throws
 * BufferOverflowException.
 */
package buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteBuffersTest {

    @Test
    public void emptyBufferRejectsAPut() {
        ByteBuffer buffer = ByteBuffers.emptyBuffer();
        assertEquals(0, buffer.capacity());
        assertThrows(BufferOverflowException.class, () -> buffer.put((byte) 1));
    }
}
