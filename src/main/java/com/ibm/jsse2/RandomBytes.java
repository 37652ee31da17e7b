package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * 32 random bytes, drawn from the given source.
 */
final class RandomBytes {

    byte bytes[];

    RandomBytes(SecureRandom rand) {
        bytes = new byte[32];
        rand.nextBytes(bytes);
    }
}
// vim: sw=4 et
