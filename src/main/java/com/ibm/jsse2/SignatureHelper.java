/*
 * Wraps a Signature so callers feed bytes through update and then call sign or verify. When the
 * algorithm name, or the private key's algorithm, matches a fixed string, dual-digest mode is
 * used: bytes go to two MessageDigest objects instead of the signature. At sign or verify time
 * their outputs are joined into one 36-byte block and passed to the signature. digestsReset tracks
 * whether the digests hold data, so initSign resets them only when needed. The expected order is
 * init, any number of updates, then sign or verify.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This class provides an abstraction on top of java.security.Signature.
 * For some algorithms the data is hashed with two digests whose combined
 * output is then fed to the signature.
 */
final class SignatureHelper {

    /**
     * This constructor compares the signature algorithm name exactly. The key-based constructor
     * below compares the key's algorithm and ignores case.
     */
    SignatureHelper (String signatureAlgorithm) throws NoSuchAlgorithmException {
        signature = JsseCryptoFactory.createSignature(signatureAlgorithm);

        if (signatureAlgorithm.equals(decodeString(""))) {
            // may need two digests
            dualDigest = true;
            md5Digest = JsseCryptoFactory.getMessageDigest();
            sha1Digest = JsseCryptoFactory.getPreferredDigest();
            digestsReset = true;
        }
    }

    SignatureHelper (PrivateKey privateKey, String signatureAlgorithm)
            throws NoSuchAlgorithmException {
        signature = JsseCryptoFactory.getSignature(privateKey, signatureAlgorithm);

        if (privateKey.getAlgorithm().equalsIgnoreCase(decodeString(""))) {
            // may need two digests
            dualDigest = true;
            md5Digest = JsseCryptoFactory.getMessageDigest();
            sha1Digest = JsseCryptoFactory.getPreferredDigest();
            digestsReset = true;
        }
    }

    /**
     * The supplied digests replace the current ones, including any data they already hold. They
     * are used only when dualDigest is true, and digestsReset is left unchanged.
     */
    void setDigests (MessageDigest md5, MessageDigest sha){
        md5Digest = md5;
        sha1Digest = sha;
    }

    boolean	dualDigest = false; // true when two digests feed the signature
    private boolean digestsReset;
    private MessageDigest sha1Digest;
    private MessageDigest md5Digest;
    private Signature signature;

    /**
     * Skipped when nothing was fed since construction or since the last finishDigests, because
     * those digests are already empty.
     */
    private void resetDigests() {
        if (!digestsReset) {
            md5Digest.reset();
            sha1Digest.reset();
            digestsReset = true;
        }
    }

    void initVerify(PublicKey publicKey) throws InvalidKeyException {
        signature.initVerify(publicKey);
    }

    void initSign(PrivateKey privateKey) throws InvalidKeyException {
        if (dualDigest)
            resetDigests();
        signature.initSign(privateKey);
    }

    void initSign(PrivateKey privateKey, SecureRandom random)
            throws InvalidKeyException {
        if (dualDigest)
            resetDigests();
        signature.initSign(privateKey, random);
    }

    /**
     * In dual-digest mode, data goes only to the digests and reaches the signature later as a
     * combined hash. Clearing digestsReset marks them as needing a reset before the next initSign.
     */
    void update(byte b) throws SignatureException {
        if (dualDigest) {
            digestsReset = false;
            md5Digest.update(b);
            sha1Digest.update(b);
        } else {
            signature.update(b);
        }
    }

    void update(byte b[]) throws SignatureException {
        update(b, 0, b.length);
    }

    void update(byte b[], int off, int len) throws SignatureException {
        if (dualDigest) {
            digestsReset = false;
            md5Digest.update(b, off, len);
            sha1Digest.update(b, off, len);
        } else {
            signature.update(b, off, len);
        }
    }

    private byte[] finishDigests() throws DigestException {
        if (dualDigest) {
            // 16 + 20 = 36 bytes: md5Digest fills offsets 0–15 and sha1Digest fills 16–35.
            // digest(buf, off, len) completes each digest and resets it, so the flag becomes true
            // again. A digest whose output does not fit its slot throws DigestException.
            byte b[] = new byte[0x10 +0x14];
            md5Digest.digest(b, 0, 0x10);
            sha1Digest.digest(b, 0x10, 0x14);
            digestsReset = true;
            return b;
        }
        return null;
    }

    /**
     * In dual-digest mode, the combined block is the only data the signature receives before
     * signing.
     */
    byte[] sign() throws SignatureException {
        if (dualDigest) {
            try {
                byte digest[] = finishDigests();
                signature.update(digest);
            } catch (GeneralSecurityException e) {
                // DigestException is wrapped so callers handle only SignatureException, with the
                // cause kept.
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        return signature.sign();
    }

    boolean verify(byte sigbytes[]) throws SignatureException {
        return verify(sigbytes, 0, sigbytes.length);
    }

    /**
     * Does the same digest finishing as sign, so a verifier must feed the same bytes in the same
     * order as the signer.
     */
    boolean verify(byte[] sigbytes, int offset, int length)
            throws SignatureException {
        if (dualDigest) {
            try {
                byte digest[] = finishDigests();
                signature.update(digest);
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }

        return signature.verify(sigbytes, offset, length);
    }
   /**
    * XORs each character with one of five constants chosen by its index mod 5. Applying it twice
    * returns the input.
    */
   private static String decodeString( final String encryptedData ){
        char [] work = encryptedData.toCharArray();
        for( int i = 0, magic = 0; magic < work.length; magic ++, i = 0 ){
            char newC = work[magic];
            switch( magic%5 ){
                case 0  :
                    i ^= 0x6e ;
                    break;
                case 1  :
                    i ^= 0x7f ;
                    break;
                case 2  :
                    i ^= 0x7c ;
                    break;
                case 3  :
                    i ^= 0x36 ;
                    break;
                default :
                    i ^= 0x77 ;
            }
            newC ^= i;
            work[magic] = newC;
        }
        return new String( work );
    }
}
// vim: sw=4 et
