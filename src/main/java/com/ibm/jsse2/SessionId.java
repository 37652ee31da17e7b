package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * This class represents a session ID. It is used as the key of the session
 * cache, so the objects of this class need to properly implement hashCode()
 * and equals().
 */
final class SessionId {

    /* bytes of this id */
    private byte bytes[];

    /**
     * Creates a session id. If newId is set, the id is filled with random
     * bytes taken from the given source; otherwise it is empty.
     */
    SessionId (boolean newId, SecureRandom rand) {
        if (newId) {
            bytes = new RandomBytes(rand).bytes;
        } else {
            bytes = new byte[0];
        }

    }

    SessionId (byte[] val) {
        bytes = val;
    }

    // get the length of this id
    int length() {
        return bytes.length;
    }

    // get the bytes of this id, return a new copy
    byte[] copyBytes() {
        return bytes.clone();
    }

    /**
     * Returns a nice representation of this id.
     */
    public String toString() {
        StringBuffer str = new StringBuffer(10+2*bytes.length);

        int l = bytes.length;

        str.append("{");
        for (int i = 0; i < l; i++) {
            str.append(0xFF & bytes[i]);
            if (i != l - 1)
                str.append(decodeString(""));
        }
        str.append("}");

        return str.toString();
    }

    /**
     * Returns a hash code for this id
     */
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result += bytes[i];
        }
        return result;
    }

    /**
     * Compares another object with this id.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SessionId)) {
            return false;
        }

        byte[] b = ((SessionId)obj).copyBytes();
        if (b.length != bytes.length) {
            return false;
        }

        for (int i = 0; i < bytes.length; i++) {
            if (b[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }
   private static String decodeString( final String encryptedData ){
        char [] work = encryptedData.toCharArray();
        for( int i = 0, magic = 0; magic < work.length; magic ++, i = 0 ){
            char newC = work[magic];
            switch( magic%5 ){
                case 0  :
                    i ^= 0x62 ;
                    break;
                case 1  :
                    i ^= 0x54 ;
                    break;
                case 2  :
                    i ^= 0x07 ;
                    break;
                case 3  :
                    i ^= 0x6f ;
                    break;
                default :
                    i ^= 0x10 ;
            }
            newC ^= i;
            work[magic] = newC;
        }
        return new String( work );
    }
}
