/*
 * Two tests of a_2, one using byte-array streams and the other Closeable lambdas, including a null
 * one.
 */
package org.apache.a.a;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

public class StreamHelpersTest {
    @Test public void copiesAllBytesAndCountsThem() throws Exception {
        byte[] data = new byte[10000];
        // Only the last byte is nonzero, so a lost or zeroed tail fails the array comparison.
        data[9999] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(10000, a_2.a(new ByteArrayInputStream(data), out));
        assertArrayEquals(data, out.toByteArray());
        assertEquals(System.lineSeparator(), a_2.b);
    }

    @Test public void closesQuietly() {
        boolean[] closed = new boolean[1];
        // The lambda records that close ran and then throws; the test fails if that IOException
        // escapes.
        a_2.a((Closeable) () -> { closed[0] = true; throw new IOException("ignored"); });
        a_2.a((Closeable) null);
        assertTrue(closed[0]);
    }
}
