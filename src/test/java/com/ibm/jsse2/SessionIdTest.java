/*
 * Checks that new SessionIds are 32 random bytes, that equality and hashing follow content and
 * length, that copyBytes returns an independent copy, and that the text form is unsigned decimal
 * values in braces.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SessionIdTest {

    @Test
    void newIdsAreRandomAndThirtyTwoBytes() {
        SecureRandom rand = new SecureRandom();
        SessionId a = new SessionId(true, rand);
        SessionId b = new SessionId(true, rand);
        assertEquals(32, a.length());
        assertNotEquals(a, b);
    }

    @Test
    void equalBytesFindTheSameCacheEntry() {
        Map cache = new HashMap();
        cache.put(new SessionId(new byte[] {1, 2, 3}), "session");
        SessionId same = new SessionId(new byte[] {1, 2, 3});
        assertEquals("session", cache.get(same));

        assertNotEquals(same, new SessionId(new byte[] {1, 2, 4}));
        // A trailing zero byte still makes a different id.
        assertNotEquals(same, new SessionId(new byte[] {1, 2, 3, 0}));
        assertFalse(same.equals("session"));
    }

    @Test
    void copyBytesIsACopy() {
        SessionId id = new SessionId(new byte[] {7, 8});
        byte[] copy = id.copyBytes();
        copy[0] = 0;
        assertArrayEquals(new byte[] {7, 8}, id.copyBytes());
    }

    @Test
    void idWithoutNewValueIsEmpty() {
        // Passing false with a null source still gives a valid id of length 0.
        assertEquals(0, new SessionId(false, null).length());
        assertEquals("{}", new SessionId(false, null).toString());
        // bytes print unsigned
        assertEquals("{255}", new SessionId(new byte[] {(byte) 0xFF}).toString());
    }
}
// vim: sw=4 et
