/*
 * Builds, parses, sizes, serializes and prints the TLS/SSL handshake messages. Each message class
 * extends HandshakeMessage and fills its fields in one of two ways: from local inputs (keys,
 * certificates, random values, running handshake digests) or from a HandshakeInputStream. It then
 * reports its type code, body length and body bytes. The final write method frames every body with
 * a one-byte type and a 24-bit length. Finished and CertificateVerify payloads are derived from
 * the shared handshake digests, and the two server key exchange variants sign or check their
 * parameters together with two random byte arrays supplied by the caller.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Base class for the handshake messages below. Subclasses supply getType, getBodyLength, writeBody
 * and print, and write combines them into one framed record.
 */
abstract class HandshakeMessage
implements KeyExchangeConstants
{

  /**
   * Type codes written as the first byte of each framed message by write. The values follow the
   * TLS handshake type numbering, for example 0x14 for Finished.
   */
  static final byte HELLO_REQUEST = 0x0;
  static final byte CLIENT_HELLO = 0x1;
  static final byte SERVER_HELLO = 0x2;
  static final byte CERTIFICATE = 0xb;
  static final byte SERVER_KEY_EXCHANGE = 0xc;
  static final byte CERTIFICATE_REQUEST = 0xd;
  static final byte SERVER_HELLO_DONE = 0xe;
  static final byte CERTIFICATE_VERIFY = 0xf;
  static final byte CLIENT_KEY_EXCHANGE = 0x10;
  static final byte FINISHED = 0x14;
  /**
   * Guard used by the print methods: detailed fields are printed only when DEBUG is non-null and
   * Debug.isOn accepts the given option.
   */
  static final Debug DEBUG = Debug.of(decodeString(""));

  /**
   * BigInteger.toByteArray returns two's complement, so a positive value whose top bit is set
   * gains a leading 0x00 sign byte. For example, 255 gives {0x00, 0xFF}, and this method returns
   * {0xFF}. A single-byte array such as zero's {0x00} is kept, so the result is never empty.
   */
  static byte[] stripLeadingZero(BigInteger bignum)
  {
    byte mag[] = bignum.toByteArray();
    if(mag.length > 1 && mag[0] == 0)
    {
      byte tmp[] = new byte[mag.length - 1];
      System.arraycopy(mag, 1, tmp, 0, tmp.length);
      mag = tmp;
    }
    return mag;
  }

  public final void write(HandshakeOutputStream s)
    throws IOException
  {
    // Bodies longer than 0x1000000 bytes are rejected before anything is written, so a failed
    // check leaves the stream untouched. getBodyLength is called again below and must return the
    // same value both times.
    int len = getBodyLength();
    if(len > 0x1000000)
      throw new SSLException(decodeString("") + getType() + decodeString("") + len);
    // The frame is one type byte, then the body length as a 24-bit unsigned integer, then the
    // body. The count from getBodyLength must equal exactly what writeBody emits, or the peer will
    // misparse the next message.
    s.write(getType());
    s.writeUint24(getBodyLength());
    writeBody(s);
  }

  abstract int getType();

  abstract int getBodyLength();

  abstract void writeBody(HandshakeOutputStream handshakeoutputstream)
    throws IOException;

  abstract void print(PrintStream printstream)
    throws IOException;

  // XOR each character with a rolling five-value key
  private static String decodeString(String arg)
  {
    char c[] = arg.toCharArray();
    int len = c.length;
    int i = 0;
    do
    {
      int key;
      switch(i % 5)
      {
      case 0:
        key = 36;
        break;
      case 1:
        key = 4;
        break;
      case 2:
        key = 87;
        break;
      case 3:
        key = 31;
        break;
      default:
        key = 97;
        break;
      }
      c[i] = (char)(c[i] ^ key);
      i++;
    } while(i < len);
    return new String(c);
  }

  /**
   * Finished message: its verify data is a keyed digest of the handshake transcript, built by the
   * sender and recomputed by the receiver.
   */
  static final class FinishedMessage extends HandshakeMessage
  {

    /**
     * Sender selectors for computeVerifyData. Any other value makes it throw a RuntimeException
     * carrying the value.
     */
    static final int CLIENT = 1;
    static final int SERVER = 2;
    /**
     * Label bytes fed into the digests ahead of the master secret on the pre-TLS12 path. The TLS12
     * path uses Tls12Prf's labels instead.
     */
    private static final byte CLIENT_LABEL[] = {
    };
    private static final byte SERVER_LABEL[] = {
    };
    /**
     * Verify data is 12 bytes from TLS12 on and 36 bytes below it, whether computed locally or
     * read from the peer.
     */
    private byte verifyData[];

    int getType()
    {
      return FINISHED;
    }

    FinishedMessage(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, int sender, byte masterSecret[])
    {
      verifyData = computeVerifyData(protocolVersion, handshakeHashes, sender, masterSecret);
    }

    /**
     * The buffer is sized by protocol version before reading, so it matches the length
     * computeVerifyData produces for the same version.
     */
    FinishedMessage(ProtocolVersion protocolVersion, HandshakeInputStream s)
      throws IOException
    {
      verifyData = new byte[protocolVersion.v < ProtocolVersion.TLS12.v ? 36 : 12];
      s.read(verifyData);
    }

    /**
     * Recomputes the expected data from the current digest state and compares byte by byte. A
     * length mismatch also yields false, so both sides must use the same version and the same
     * transcript point.
     */
    boolean verify(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, int sender, byte masterSecret[])
    {
      byte computed[] = computeVerifyData(protocolVersion, handshakeHashes, sender, masterSecret);
      return Arrays.equals(computed, verifyData);
    }

    private static byte[] computeVerifyData(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, int sender, byte masterSecret[])
    {
      byte senderLabel[];
      byte prfLabel[];
      if(sender == CLIENT)
      {
        senderLabel = CLIENT_LABEL;
        prfLabel = Tls12Prf.CLIENT_FINISHED;
      } else
      if(sender == SERVER)
      {
        senderLabel = SERVER_LABEL;
        prfLabel = Tls12Prf.SERVER_FINISHED;
      } else
      {
        throw new RuntimeException(decodeString("") + sender);
      }
      // The digest calls below finish and reset whatever MessageDigest objects handshakeHashes
      // returns.
      MessageDigest md5 = handshakeHashes.md5();
      MessageDigest sha = handshakeHashes.sha1();
      if(protocolVersion.v >= ProtocolVersion.TLS12.v)
      {
        byte result[] = new byte[12];
        // From TLS12 on, the finished MD5 and SHA-1 transcript hashes serve as PRF seeds under the
        // master secret and sender label, and exactly 12 output bytes are requested.
        Tls12Prf.prf(md5, sha, masterSecret, prfLabel, md5.digest(), sha.digest(), result);
        return result;
      }
      // Below TLS12, each digest gets the sender label, then the two-stage pad construction from
      // CertificateVerifyMessage.updateDigest, which leaves the outer hash open.
      updateDigest(md5, senderLabel, Ssl3Pads.MD5_PAD1, Ssl3Pads.MD5_PAD2, masterSecret);
      updateDigest(sha, senderLabel, Ssl3Pads.SHA_PAD1, Ssl3Pads.SHA_PAD2, masterSecret);
      byte result[] = new byte[36];
      try
      {
        // An MD5 result fills bytes 0-15 and SHA-1 fills bytes 16-35, giving 16 + 20 = 36. The
        // lengths passed equal the digest sizes, which is what MessageDigest.digest requires to
        // avoid a DigestException.
        md5.digest(result, 0, 16);
        sha.digest(result, 16, 20);
      }
      catch(DigestException digestexception)
      {
        throw new RuntimeException(decodeString(""), digestexception);
      }
      return result;
    }

    /**
     * The sender label must go in before the secret and pads, because the second stage re-hashes
     * only secret, pad2 and the inner result.
     */
    private static void updateDigest(MessageDigest md, byte sender[], byte pad1[], byte pad2[], byte masterSecret[])
    {
      md.update(sender);
      CertificateVerifyMessage.updateDigest(md, pad1, pad2, masterSecret);
    }

    int getBodyLength()
    {
      return verifyData.length;
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
      s.write(verifyData);
    }

    void print(PrintStream p)
      throws IOException
    {
      p.println(decodeString(""));
      if(HandshakeMessage.DEBUG != null && Debug.isOn(decodeString("")))
      {
        Debug.printBytes(p, decodeString(""), verifyData);
        p.println(decodeString(""));
      }
    }

    /**
     * Uses the same XOR scheme as the outer decodeString but with this class's own five key
     * values, so strings used here must be encoded with those values. Applying the transform twice
     * with the same keys returns the input.
     */
    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 27;
          break;
        case 1:
          key = 119;
          break;
        case 2:
          key = 112;
          break;
        case 3:
          key = 55;
          break;
        default:
          key = 109;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

  /**
   * CertificateVerify message: a signature over the handshake digests, bound to a secret by the
   * same pad construction as Finished on versions below TLS12.
   */
  static final class CertificateVerifyMessage extends HandshakeMessage
  {

    /**
     * Raw signature bytes. On the wire they carry a 2-byte length prefix.
     */
    private byte signature[];

    int getType()
    {
      return CERTIFICATE_VERIFY;
    }

    /**
     * Chooses a signer from the private key's algorithm name, feeds it the transcript-derived data
     * and signs. An unrecognised algorithm name throws SignatureException from createSigner.
     */
    CertificateVerifyMessage(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, PrivateKey key, byte localSecret[], SecureRandom sr)
      throws GeneralSecurityException
    {
      String algorithm = key.getAlgorithm();
      SignatureHelper sig = createSigner(protocolVersion, algorithm, key);
      sig.initSign(key, sr);
      feedSignature(sig, protocolVersion, handshakeHashes, algorithm, localSecret);
      signature = sig.sign();
    }

    /**
     * Reads only the length-prefixed signature. Checking it needs the caller's key and digests
     * through verify.
     */
    CertificateVerifyMessage(HandshakeInputStream s)
      throws IOException
    {
      signature = s.readBytes16();
    }

    /**
     * Mirrors the signing constructor with a verifier, so both sides must map the key algorithm
     * and version to the same signature algorithm and feed identical bytes.
     */
    boolean verify(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, PublicKey key, byte remoteSecret[])
      throws GeneralSecurityException
    {
      String algorithm = key.getAlgorithm();
      SignatureHelper sig = createVerifier(protocolVersion, algorithm);
      sig.initVerify(key);
      feedSignature(sig, protocolVersion, handshakeHashes, algorithm, remoteSecret);
      return sig.verify(signature);
    }

    /**
     * Same as the other verify, but takes the two digests directly instead of pulling them from a
     * HandshakeHashes.
     */
    boolean verify(ProtocolVersion protocolVersion, MessageDigest md5, MessageDigest sha1, PublicKey key, byte remoteSecret[])
      throws GeneralSecurityException
    {
      String algorithm = key.getAlgorithm();
      SignatureHelper sig = createVerifier(protocolVersion, algorithm);
      sig.initVerify(key);
      feedSignature(sig, protocolVersion, md5, sha1, algorithm, remoteSecret);
      return sig.verify(signature);
    }

    /**
     * Recognises two key algorithm names. For the second, the signature algorithm depends on
     * whether the version is below TLS12. Any other name throws SignatureException with the name
     * appended.
     */
    private static SignatureHelper createVerifier(ProtocolVersion protocolVersion, String keyAlgorithm)
      throws GeneralSecurityException
    {
      SignatureHelper sig;
      if(keyAlgorithm.equals(decodeString("")))
        sig = new SignatureHelper(decodeString(""));
      else
      if(keyAlgorithm.equals(decodeString("")))
        if(protocolVersion.v < ProtocolVersion.TLS12.v)
          sig = new SignatureHelper(decodeString(""));
        else
          sig = new SignatureHelper(decodeString(""));
      else
        throw new SignatureException(decodeString("") + keyAlgorithm);
      return sig;
    }

    /**
     * Same name-to-algorithm mapping as createVerifier, but the helper is bound to the private
     * key. The two methods must stay in step or signatures will not verify.
     */
    private static SignatureHelper createSigner(ProtocolVersion protocolVersion, String keyAlgorithm, PrivateKey key)
      throws GeneralSecurityException
    {
      SignatureHelper sig;
      if(keyAlgorithm.equals(decodeString("")))
        sig = new SignatureHelper(key, decodeString(""));
      else
      if(keyAlgorithm.equals(decodeString("")))
        if(protocolVersion.v < ProtocolVersion.TLS12.v)
          sig = new SignatureHelper(key, decodeString(""));
        else
          sig = new SignatureHelper(key, decodeString(""));
      else
        throw new SignatureException(decodeString("") + keyAlgorithm);
      return sig;
    }

    /**
     * For the first algorithm name, both digests go to the helper through setDigests. Below TLS12
     * they first get the pad construction with the secret. For other algorithms, TLS12 feeds the
     * plain SHA-1 transcript hash as data. Below TLS12, the inner hash is computed here and the
     * outer stage is fed to the signature, which hashes it itself.
     */
    private static void feedSignature(SignatureHelper sig, ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, String algorithm, byte secret[])
      throws SignatureException
    {
      MessageDigest md5 = handshakeHashes.md5();
      MessageDigest sha1 = handshakeHashes.sha1();
      boolean isTls12 = protocolVersion.v >= ProtocolVersion.TLS12.v;
      if(algorithm.equals(decodeString("")))
      {
        if(!isTls12)
        {
          updateDigest(md5, Ssl3Pads.MD5_PAD1, Ssl3Pads.MD5_PAD2, secret);
          updateDigest(sha1, Ssl3Pads.SHA_PAD1, Ssl3Pads.SHA_PAD2, secret);
        }
        sig.setDigests(md5, sha1);
      } else
      if(isTls12)
      {
        sig.update(sha1.digest());
      } else
      {
        // Inner stage is SHA-1(transcript, secret, pad1). The digest call resets sha1, so its
        // transcript state is consumed here.
        sha1.update(secret);
        sha1.update(Ssl3Pads.SHA_PAD1);
        byte digest[] = sha1.digest();
        // Secret, pad2 and the inner hash go straight into the signature instead of a digest, so
        // the signature algorithm's own hashing completes the outer stage.
        sig.update(secret);
        sig.update(Ssl3Pads.SHA_PAD2);
        sig.update(digest);
      }
    }

    /**
     * Duplicate of the HandshakeHashes overload above. Any change to one must be made to the
     * other, or signing and verification paths will feed different bytes.
     */
    private static void feedSignature(SignatureHelper sig, ProtocolVersion protocolVersion, MessageDigest md5, MessageDigest sha1, String algorithm, byte secret[])
      throws SignatureException
    {
      boolean isTls12 = protocolVersion.v >= ProtocolVersion.TLS12.v;
      if(algorithm.equals(decodeString("")))
      {
        if(!isTls12)
        {
          updateDigest(md5, Ssl3Pads.MD5_PAD1, Ssl3Pads.MD5_PAD2, secret);
          updateDigest(sha1, Ssl3Pads.SHA_PAD1, Ssl3Pads.SHA_PAD2, secret);
        }
        sig.setDigests(md5, sha1);
      } else
      if(isTls12)
      {
        sig.update(sha1.digest());
      } else
      {
        sha1.update(secret);
        sha1.update(Ssl3Pads.SHA_PAD1);
        byte digest[] = sha1.digest();
        sig.update(secret);
        sig.update(Ssl3Pads.SHA_PAD2);
        sig.update(digest);
      }
    }

    /**
     * Two-stage keyed hash. First, inner = hash(existing input, secret, pad1); digest also resets
     * md. Then md is refilled with secret, pad2 and inner and left unfinished, so the caller must
     * call digest to get the result. For MD5, inner is 16 bytes.
     */
    static void updateDigest(MessageDigest md, byte pad1[], byte pad2[], byte secret[])
    {
      md.update(secret);
      md.update(pad1);
      byte inner[] = md.digest();
      md.update(secret);
      md.update(pad2);
      md.update(inner);
    }

    int getBodyLength()
    {
      // Two bytes for the length prefix that writeBytes16 adds in writeBody.
      return 2 + signature.length;
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
      s.writeBytes16(signature);
    }

    void print(PrintStream p)
      throws IOException
    {
      p.println(decodeString(""));
    }

    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 105;
          break;
        case 1:
          key = 113;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 58;
          break;
        default:
          key = 73;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

  /**
   * ServerHelloDone carries no body: both constructors leave nothing to store, and the body length
   * is always zero.
   */
  static final class ServerHelloDoneMessage extends HandshakeMessage
  {

    int getType()
    {
      return SERVER_HELLO_DONE;
    }

    ServerHelloDoneMessage()
    {
    }

    ServerHelloDoneMessage(HandshakeInputStream s)
    {
    }

    int getBodyLength()
    {
      return 0;
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
    }

    void print(PrintStream p)
      throws IOException
    {
      p.println(decodeString(""));
    }

    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 47;
          break;
        case 1:
          key = 46;
          break;
        case 2:
          key = 7;
          break;
        case 3:
          key = 113;
          break;
        default:
          key = 26;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

  /**
   * CertificateRequest message: the certificate types the server accepts and the distinguished
   * names of acceptable certificate authorities.
   */
  static final class CertificateRequestMessage extends HandshakeMessage
  {

    /**
     * Certificate type codes stored in certificateTypes. print maps each code to a label and
     * prints unknown codes numerically.
     */
    static final int RSA_SIGN = 1;
    static final int DSS_SIGN = 2;
    static final int RSA_FIXED_DH = 3;
    static final int DSS_FIXED_DH = 4;
    static final int RSA_EPHEMERAL_DH = 5;
    static final int DSS_EPHEMERAL_DH = 6;
    /**
     * Shared static arrays. certificateTypes refers to one of them directly, so modifying that
     * field's contents would change every message built afterwards.
     */
    private static final byte SIG_RSA_DSS[] = {
        RSA_SIGN, DSS_SIGN
    };
    private static final byte SIG_DSS[] = {
        DSS_SIGN
    };
    private static final byte SIG_RSA[] = {
        RSA_SIGN
    };
    byte certificateTypes[];
    DistinguishedName distinguishedNames[];

    int getType()
    {
      return CERTIFICATE_REQUEST;
    }

    /**
     * Takes one distinguished name from each CA certificate's subject, in array order. An empty ca
     * array gives an empty name list.
     */
    CertificateRequestMessage(X509Certificate ca[], CipherSuite.KeyExchange keyExchange)
      throws IOException
    {
      distinguishedNames = new DistinguishedName[ca.length];
      for(int i = 0; i < ca.length; i++)
      {
        X500Principal x500Principal = ca[i].getSubjectX500Principal();
        distinguishedNames[i] = new DistinguishedName(x500Principal);
      }

      // RSA and RSA_EXPORT key exchange request both RSA_SIGN and DSS_SIGN, DHE_RSA requests
      // RSA_SIGN only, and every other key exchange falls through to DSS_SIGN only.
      if(keyExchange == KeyExchangeConstants.RSA || keyExchange == KeyExchangeConstants.RSA_EXPORT)
        certificateTypes = SIG_RSA_DSS;
      else
      if(keyExchange == KeyExchangeConstants.DHE_RSA)
        certificateTypes = SIG_RSA;
      else
        certificateTypes = SIG_DSS;
    }

    /**
     * Reads the 1-byte-prefixed type list, then a 2-byte total length for the name list, which is
     * consumed one length-prefixed name at a time.
     */
    CertificateRequestMessage(HandshakeInputStream input)
      throws IOException
    {
      certificateTypes = input.readBytes8();
      int len = input.readUint16();
      ArrayList names = new ArrayList();
      DistinguishedName dn;
      // A name needs at least 3 bytes: a 2-byte length prefix and one byte of content. For
      // example, len 10 with an 8-byte name subtracts 10 and leaves 0, which ends the loop
      // cleanly.
      for(; len >= 3; len -= dn.getLength())
      {
        dn = new DistinguishedName(input);
        names.add(dn);
      }

      // Nonzero leftover means the names did not exactly fill the declared length. It is a 1-2
      // byte remainder, or a negative count when the last name ran past the declared end, and both
      // raise SSLProtocolException.
      if(len != 0)
        throw new SSLProtocolException(decodeString(""));
      distinguishedNames = (DistinguishedName[])names.toArray(new DistinguishedName[names.size()]);
    }

    X500Principal[] getPrincipals()
      throws IOException
    {
      X500Principal pr[] = new X500Principal[distinguishedNames.length];
      for(int i = 0; i < distinguishedNames.length; i++)
        pr[i] = distinguishedNames[i].getPrincipal();

      return pr;
    }

    /**
     * 1 byte prefixes the type list and 2 bytes prefix the name list; each name adds its own
     * 2-byte prefix plus content through getLength.
     */
    int getBodyLength()
    {
      int len = 1 + certificateTypes.length + 2;
      for(int i = 0; i < distinguishedNames.length; i++)
        len += distinguishedNames[i].getLength();

      return len;
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
      // The name-list length is summed the same way as in getBodyLength, so the declared and
      // written sizes agree.
      int dnLen = 0;
      for(int i = 0; i < distinguishedNames.length; i++)
        dnLen += distinguishedNames[i].getLength();

      s.writeBytes8(certificateTypes);
      s.writeUint16(dnLen);
      for(int i = 0; i < distinguishedNames.length; i++)
        distinguishedNames[i].write(s);

    }

    void print(PrintStream p)
      throws IOException
    {
      p.println(decodeString(""));
      if(HandshakeMessage.DEBUG != null && Debug.isOn(decodeString("")))
      {
        p.print(decodeString(""));
        for(int i = 0; i < certificateTypes.length; i++)
        {
          switch(certificateTypes[i])
          {
          case RSA_SIGN:
            p.print(decodeString(""));
            break;

          case DSS_SIGN:
            p.print(decodeString(""));
            break;

          case RSA_FIXED_DH:
            p.print(decodeString(""));
            break;

          case DSS_FIXED_DH:
            p.print(decodeString(""));
            break;

          case RSA_EPHEMERAL_DH:
            p.print(decodeString(""));
            break;

          case DSS_EPHEMERAL_DH:
            p.print(decodeString(""));
            break;

          default:
            p.print(decodeString("") + certificateTypes[i]);
            break;
          }
          // A separator goes between entries but not after the last one.
          if(i != certificateTypes.length - 1)
            p.print(decodeString(""));
        }

        p.println();
        p.println(decodeString(""));
        for(int i = 0; i < distinguishedNames.length; i++)
          distinguishedNames[i].print(p);

      }
    }

    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 127;
          break;
        case 1:
          key = 8;
          break;
        case 2:
          key = 9;
          break;
        case 3:
          key = 126;
          break;
        default:
          key = 20;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

  /**
   * A DER-encoded X.500 name as carried in CertificateRequest, written with a 2-byte length
   * prefix.
   */
  static final class DistinguishedName
  {

    byte encoded[];

    DistinguishedName(HandshakeInputStream input)
      throws IOException
    {
      encoded = input.readBytes16();
    }

    DistinguishedName(X500Principal dn)
    {
      encoded = dn.getEncoded();
    }

    /**
     * A malformed encoding makes X500Principal throw IllegalArgumentException. It is rethrown as
     * SSLProtocolException with the original as cause, so callers only handle IOException types.
     */
    X500Principal getPrincipal()
      throws IOException
    {
      try
      {
        return new X500Principal(encoded);
      }
      catch(IllegalArgumentException e)
      {
        throw (SSLProtocolException)(new SSLProtocolException(e.getMessage())).initCause(e);
      }
    }

    /**
     * Counts the 2-byte length prefix plus the encoded bytes, the same size write emits.
     */
    int getLength()
    {
      return 2 + encoded.length;
    }

    void write(HandshakeOutputStream s)
      throws IOException
    {
      s.writeBytes16(encoded);
    }

    void print(PrintStream p)
      throws IOException
    {
      X500Principal dn = new X500Principal(encoded);
      p.println("" + dn.toString() + "");
    }

  }

  /**
   * Diffie-Hellman server key exchange: prime p, generator g and server public value ys,
   * optionally signed together with two random byte arrays.
   */
  static final class ServerDHKeyExchangeMessage extends ServerKeyExchangeMessage
  {

    /**
     * Parameters are held as unsigned big-endian magnitudes, without a sign byte, exactly as sent
     * on the wire.
     */
    private byte p[];
    private byte g[];
    private byte ys[];
    private byte signature[];
    /**
     * Set only by the parsing constructors, from the caller's argument. The building constructors
     * leave the default false.
     */
    private boolean signed;

    /**
     * The signum of 1 makes the bytes read as a positive number even when the top bit of the first
     * byte is set.
     */
    public BigInteger getP()
    {
      return new BigInteger(1, p);
    }

    public BigInteger getG()
    {
      return new BigInteger(1, g);
    }

    public BigInteger getYs()
    {
      return new BigInteger(1, ys);
    }

    public boolean isSigned()
    {
      return signed;
    }

    /**
     * The signed data is r1, r2, then p, g and ys, each with a 2-byte big-endian length prefix
     * matching writeBytes16. For example, a 256-byte p contributes 0x01, 0x00 before its bytes.
     * Signer and verifier must use the same r1/r2 order.
     */
    private void updateSignedData(SignatureHelper sig, byte r1[], byte r2[])
      throws SignatureException
    {
      sig.update(r1);
      sig.update(r2);
      int plen = p.length;
      sig.update((byte)(plen >> 8));
      sig.update((byte)(plen & 0xff));
      sig.update(p);
      int glen = g.length;
      sig.update((byte)(glen >> 8));
      sig.update((byte)(glen & 0xff));
      sig.update(g);
      int yslen = ys.length;
      sig.update((byte)(yslen >> 8));
      sig.update((byte)(yslen & 0xff));
      sig.update(ys);
    }

    /**
     * Unsigned variant: the signature stays null, so neither getBodyLength nor writeBody includes
     * one.
     */
    ServerDHKeyExchangeMessage(DhPublicParams params)
    {
      setParams(params);
      signature = null;
    }

    /**
     * Picks a signature algorithm by comparing the key's algorithm name case-insensitively. Any
     * non-matching name gets the second algorithm.
     */
    ServerDHKeyExchangeMessage(DhPublicParams params, PrivateKey key, byte r1[], byte r2[], SecureRandom sr)
      throws GeneralSecurityException
    {
      setParams(params);
      SignatureHelper sig;
      if(key.getAlgorithm().equalsIgnoreCase(decodeString("")))
        sig = new SignatureHelper(key, decodeString(""));
      else
        sig = new SignatureHelper(key, decodeString(""));
      sig.initSign(key, sr);
      updateSignedData(sig, r1, r2);
      signature = sig.sign();
    }

    /**
     * Strips sign bytes so the stored magnitudes, and thus the signed data and body length, match
     * the minimal wire encoding.
     */
    private void setParams(DhPublicParams params)
    {
      p = HandshakeMessage.stripLeadingZero(params.getP());
      g = HandshakeMessage.stripLeadingZero(params.getG());
      ys = HandshakeMessage.stripLeadingZero(params.getYs());
    }

    /**
     * Reads only the three parameters. The signature field stays null.
     */
    ServerDHKeyExchangeMessage(HandshakeInputStream input, boolean signed)
      throws IOException
    {
      p = input.readBytes16();
      g = input.readBytes16();
      ys = input.readBytes16();
      signature = null;
      this.signed = signed;
    }

    /**
     * Reads the parameters and a signature, then checks the signature with the given key. Keys
     * that are neither DSA nor RSA, and failed checks, throw SSLKeyException, so a completed
     * object has always passed verification.
     */
    ServerDHKeyExchangeMessage(HandshakeInputStream input, PublicKey key, byte r1[], byte r2[], int kexAlg, boolean signed)
      throws IOException, GeneralSecurityException
    {
      p = input.readBytes16();
      g = input.readBytes16();
      ys = input.readBytes16();
      this.signed = signed;
      // The received signature is checked but not kept; the field stays null, so getBodyLength and
      // writeBody cover only the three parameters.
      byte sig[] = input.readBytes16();
      SignatureHelper signatureHelper;
      if(key instanceof DSAPublicKey)
        signatureHelper = new SignatureHelper(decodeString(""));
      else
      if(key instanceof RSAPublicKey)
        signatureHelper = new SignatureHelper(decodeString(""));
      else
        throw new SSLKeyException(decodeString(""));
      signatureHelper.initVerify(key);
      updateSignedData(signatureHelper, r1, r2);
      if(!signatureHelper.verify(sig))
        throw new SSLKeyException(decodeString(""));
    }

    /**
     * Each parameter adds a 2-byte prefix plus its length. A signature, when present, adds its own
     * 2-byte prefix plus its length.
     */
    int getBodyLength()
    {
      int len = 2 + p.length + 2 + g.length + 2 + ys.length;
      if(signature != null)
      {
        len += signature.length;
        len += 2;
      }
      return len;
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
      s.writeBytes16(p);
      s.writeBytes16(g);
      s.writeBytes16(ys);
      if(signature != null)
        s.writeBytes16(signature);
    }

    /**
     * The parameter is named p1 because field p holds the prime, which is what printBytes receives
     * below.
     */
    void print(PrintStream p1)
      throws IOException
    {
      p1.println(decodeString(""));
      if(HandshakeMessage.DEBUG != null && Debug.isOn(decodeString("")))
      {
        Debug.printBytes(p1, decodeString(""), p);
        Debug.printBytes(p1, decodeString(""), g);
        Debug.printBytes(p1, decodeString(""), ys);
        if(signature == null)
          p1.println(decodeString(""));
        else
          p1.println(decodeString(""));
      }
    }

    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 32;
          break;
        case 1:
          key = 13;
          break;
        case 2:
          key = 33;
          break;
        case 3:
          key = 13;
          break;
        default:
          key = 117;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

  /**
   * RSA server key exchange: a temporary RSA public key (modulus and exponent) signed together
   * with two handshake random values.
   */
  static final class ServerRSAKeyExchangeMessage extends ServerKeyExchangeMessage
  {

    private byte modulus[];
    private byte exponent[];
    private byte signature[];
    /**
     * One helper serves both roles. The building constructor uses it to sign, while the parsing
     * constructor creates it for verify to initialise with the certified key.
     */
    private SignatureHelper signer;

    /**
     * Signed data: r1, r2, then modulus and exponent, each with a 2-byte big-endian length prefix
     * as written by writeBytes16.
     */
    private void updateSignedData(byte r1[], byte r2[])
      throws SignatureException
    {
      signer.update(r1);
      signer.update(r2);
      int modulusLength = modulus.length;
      signer.update((byte)(modulusLength >> 8));
      signer.update((byte)(modulusLength & 0xff));
      signer.update(modulus);
      int exponentLength = exponent.length;
      signer.update((byte)(exponentLength >> 8));
      signer.update((byte)(exponentLength & 0xff));
      signer.update(exponent);
    }

    /**
     * The public key is cast to RSAPublicKey, so any other key type throws ClassCastException. Its
     * components are stripped of sign bytes before signing, so the signed bytes equal the sent
     * bytes.
     */
    ServerRSAKeyExchangeMessage(PublicKey publicKey, PrivateKey privateKey, HandshakeRandom r1, HandshakeRandom r2, SecureRandom sr)
      throws GeneralSecurityException
    {
      RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
      modulus = HandshakeMessage.stripLeadingZero(rsaPublicKey.getModulus());
      exponent = HandshakeMessage.stripLeadingZero(rsaPublicKey.getPublicExponent());
      if(privateKey.getAlgorithm().equalsIgnoreCase(decodeString("")))
        signer = new SignatureHelper(privateKey, decodeString(""));
      else
        signer = new SignatureHelper(privateKey, decodeString(""));
      signer.initSign(privateKey, sr);
      updateSignedData(r1.bytes, r2.bytes);
      signature = signer.sign();
    }

    /**
     * Chooses the verification algorithm by the certified key's type: DSA keys get the first,
     * every other key gets the second. It then reads modulus, exponent and signature, with no
     * check until verify.
     */
    ServerRSAKeyExchangeMessage(HandshakeInputStream input, PublicKey publicKey, int maxLen)
      throws IOException, NoSuchAlgorithmException
    {
      if(publicKey instanceof DSAPublicKey)
        signer = new SignatureHelper(decodeString(""));
      else
        signer = new SignatureHelper(decodeString(""));
      modulus = input.readBytes16();
      exponent = input.readBytes16();
      signature = input.readBytes16();
    }

    /**
     * Rebuilds the RSA public key from the unsigned magnitudes through a KeyFactory from
     * JsseProvider. Any failure is wrapped in a RuntimeException.
     */
    PublicKey createPublicKey()
    {
      try
      {
        KeyFactory kf = KeyFactory.getInstance(decodeString(""), JsseProvider.get());
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent));
        return kf.generatePublic(spec);
      }
      catch(Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    /**
     * Must follow the parsing constructor, which created the signer. r1 and r2 must be passed in
     * the same order the server used when signing.
     */
    boolean verify(PublicKey certifiedKey, HandshakeRandom r1, HandshakeRandom r2)
      throws GeneralSecurityException
    {
      signer.initVerify(certifiedKey);
      updateSignedData(r1.bytes, r2.bytes);
      return signer.verify(signature);
    }

    int getBodyLength()
    {
      // 6 covers the three 2-byte length prefixes for modulus, exponent and signature.
      return 6 + modulus.length + exponent.length + signature.length;
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
      s.writeBytes16(modulus);
      s.writeBytes16(exponent);
      s.writeBytes16(signature);
    }

    void print(PrintStream p)
      throws IOException
    {
      p.println(decodeString(""));
      if(HandshakeMessage.DEBUG != null && Debug.isOn(decodeString("")))
      {
        Debug.printBytes(p, decodeString(""), modulus);
        Debug.printBytes(p, decodeString(""), exponent);
      }
    }

    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 54;
          break;
        case 1:
          key = 57;
          break;
        case 2:
          key = 28;
          break;
        case 3:
          key = 25;
          break;
        default:
          key = 80;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

  /**
   * Shared parent of the DH and RSA server key exchange variants, giving both the same handshake
   * type code.
   */
  static abstract class ServerKeyExchangeMessage extends HandshakeMessage
  {

    int getType()
    {
      return SERVER_KEY_EXCHANGE;
    }

  }

  /**
   * Certificate message: a chain of X.509 certificates, each DER-encoded with a 3-byte length
   * inside a 3-byte-prefixed list.
   */
  static final class CertificateMessage extends HandshakeMessage
  {

    private X509Certificate certificates[];

    int getType()
    {
      return CERTIFICATE;
    }

    /**
     * Keeps the caller's array itself, so later changes to it alter what is written.
     */
    CertificateMessage(X509Certificate certs[])
    {
      certificates = certs;
    }

    /**
     * Reads the 24-bit list length, then parses certificates until it is used up, preserving their
     * order.
     */
    CertificateMessage(HandshakeInputStream s)
      throws IOException
    {
      int remaining = s.readUint24();
      Vector v = new Vector(3);
      while(remaining > 0)
      {
        int certLength = s.readUint24();
        // Each entry needs 3 length bytes plus its content within what remains. For example, with
        // 1000 remaining, 997 is accepted and leaves 0, while 998 is rejected.
        if(certLength > remaining - 3)
          throw new SSLProtocolException("Certificate length exceeds message length");
        byte buffer[] = new byte[certLength];
        // read may return fewer bytes than asked, so the loop repeats until the certificate is
        // complete. A negative return means the stream ended early.
        for(int offset = 0; offset != certLength;)
        {
          int len = s.read(buffer, offset, certLength - offset);
          if(len < 0)
            throw new SSLProtocolException(decodeString(""));
          offset += len;
        }

        try
        {
          CertificateFactory factory = CertificateFactory.getInstance(decodeString(""));
          v.addElement(factory.generateCertificate(new ByteArrayInputStream(buffer)));
        }
        catch(CertificateException e)
        {
          throw (SSLProtocolException)(new SSLProtocolException(e.getMessage())).initCause(e);
        }
        // Subtracts the 3-byte prefix and content. Because of the check above, remaining never
        // goes negative, and it reaches exactly 0 when the entries fill the list.
        remaining -= 3 + certLength;
      }
      certificates = new X509Certificate[v.size()];
      for(int i = 0; i < certificates.length; i++)
        certificates[i] = (X509Certificate)v.elementAt(i);

    }

    /**
     * 3 bytes for the list prefix, plus 3 bytes and the DER length for each certificate. If
     * getEncoded throws, the sum so far is returned. The loop runs backwards, which does not
     * affect the sum.
     */
    int getBodyLength()
    {
      int len = 3;
      try
      {
        for(int i = certificates.length - 1; i >= 0; i--)
          len += 3 + certificates[i].getEncoded().length;

      }
      catch(CertificateException cee) { }
      return len;
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
      try
      {
        // The list length is the body length without its own 3-byte prefix. Encoding failures here
        // become SSLProtocolException with the cause attached.
        s.writeUint24(getBodyLength() - 3);
        for(int i = 0; i < certificates.length; i++)
          s.writeBytes24(certificates[i].getEncoded());

      }
      catch(CertificateException e)
      {
        throw (SSLProtocolException)(new SSLProtocolException(e.getMessage())).initCause(e);
      }
    }

    void print(PrintStream p)
      throws IOException
    {
      p.println(decodeString(""));
      if(HandshakeMessage.DEBUG != null && Debug.isOn(decodeString("")))
      {
        for(int i = 0; i < certificates.length; i++)
          p.println(decodeString("") + i + decodeString("") + certificates[i]);

        p.println(decodeString(""));
      }
    }

    /**
     * Returns the internal array, not a copy.
     */
    public X509Certificate[] getCertificates()
    {
      return certificates;
    }

    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 13;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 54;
          break;
        case 3:
          key = 48;
          break;
        default:
          key = 57;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

  /**
   * ServerHello message: the version, random, session id, cipher suite and compression method
   * chosen by the server.
   */
  static final class ServerHelloMessage extends HandshakeMessage
  {

    /**
     * Filled by the parsing constructor, or by the caller after the no-argument constructor.
     * writeBody and getBodyLength need all object fields set.
     */
    ProtocolVersion protocolVersion;
    HandshakeRandom random;
    SessionId sessionId;
    CipherSuite cipherSuite;
    byte compressionMethod;

    int getType()
    {
      return SERVER_HELLO;
    }

    ServerHelloMessage()
    {
    }

    ServerHelloMessage(HandshakeInputStream s)
      throws IOException
    {
      // Fields are read in wire order: version bytes, random, 1-byte-prefixed session id, two
      // cipher suite bytes, one compression byte.
      protocolVersion = ProtocolVersion.of(s.readUint8(), s.readUint8());
      random = new HandshakeRandom(s);
      sessionId = new SessionId(s.readBytes8());
      cipherSuite = CipherSuite.of(s.readUint8(), s.readUint8());
      compressionMethod = (byte)s.readUint8();
    }

    int getBodyLength()
    {
      // The 38 counts 2 version bytes, 1 session id length byte, 2 cipher suite bytes and 1
      // compression byte, leaving 32 for the random. This holds only if random.write emits 32
      // bytes.
      return 38 + sessionId.length();
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
      s.writeUint8(protocolVersion.major);
      s.writeUint8(protocolVersion.minor);
      random.write(s);
      s.writeBytes8(sessionId.copyBytes());
      // The 16-bit suite id is split big-endian; for example, 0x002F is written as 0x00, then
      // 0x2F.
      s.writeUint8(cipherSuite.id >> 8);
      s.writeUint8(cipherSuite.id & 0xff);
      s.writeUint8(compressionMethod);
    }

    void print(PrintStream p)
      throws IOException
    {
      p.println(decodeString("") + protocolVersion);
      if(HandshakeMessage.DEBUG != null && Debug.isOn(decodeString("")))
      {
        p.print(decodeString(""));
        random.print(p);
        p.print(decodeString(""));
        p.println(sessionId);
        p.println(decodeString("") + cipherSuite);
        p.println(decodeString("") + compressionMethod);
        p.println(decodeString(""));
      }
    }

    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 89;
          break;
        case 1:
          key = 51;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 18;
          break;
        default:
          key = 11;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

  /**
   * ClientHello message: the offered version, random, session id, cipher suite list and
   * compression methods.
   */
  static final class ClientHelloMessage extends HandshakeMessage
  {

    ProtocolVersion protocolVersion;
    HandshakeRandom random;
    SessionId sessionId;
    CipherSuiteList cipherSuites;
    byte compressionMethods[];
    /**
     * A single method code 0 (null compression). It is shared, so the array must not be modified.
     */
    private static final byte NULL_COMPRESSION[] = {
        0
    };

    int getType()
    {
      return CLIENT_HELLO;
    }

    /**
     * Sets version, a fresh random and the compression list. sessionId and cipherSuites start null
     * and must be set before getBodyLength or writeBody.
     */
    ClientHelloMessage(SecureRandom generator, ProtocolVersion maxVersion)
    {
      protocolVersion = maxVersion;
      random = new HandshakeRandom(generator);
      compressionMethods = NULL_COMPRESSION;
    }

    int getBodyLength()
    {
      // The 38 counts 2 version bytes, 32 random bytes, and the 1-, 2- and 1-byte prefixes of
      // session id, suite list and compression list. Each suite adds 2 bytes.
      return 38 + sessionId.length() + cipherSuites.size() * 2 + compressionMethods.length;
    }

    /**
     * Reads in wire order: version, random, session id, suite list, then the 1-byte-prefixed
     * compression methods.
     */
    ClientHelloMessage(HandshakeInputStream s)
      throws IOException
    {
      protocolVersion = ProtocolVersion.of(s.readUint8(), s.readUint8());
      random = new HandshakeRandom(s);
      sessionId = new SessionId(s.readBytes8());
      cipherSuites = new CipherSuiteList(s);
      compressionMethods = s.readBytes8();
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
      s.writeUint8(protocolVersion.major);
      s.writeUint8(protocolVersion.minor);
      random.write(s);
      s.writeBytes8(sessionId.copyBytes());
      cipherSuites.write(s);
      s.writeBytes8(compressionMethods);
    }

    void print(PrintStream p)
      throws IOException
    {
      p.println(decodeString("") + protocolVersion);
      if(HandshakeMessage.DEBUG != null && Debug.isOn(decodeString("")))
      {
        p.print(decodeString(""));
        random.print(p);
        p.print(decodeString(""));
        p.println(sessionId);
        p.println(decodeString("") + cipherSuites);
        Debug.printBytes(p, decodeString(""), compressionMethods);
        p.println(decodeString(""));
      }
    }

    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 17;
          break;
        case 1:
          key = 73;
          break;
        case 2:
          key = 83;
          break;
        case 3:
          key = 116;
          break;
        default:
          key = 19;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

  /**
   * HelloRequest message: an empty body, identified only by its type code.
   */
  static final class HelloRequestMessage extends HandshakeMessage
  {

    int getType()
    {
      return HELLO_REQUEST;
    }

    HelloRequestMessage()
    {
    }

    /**
     * The body is empty, so nothing is read from the stream.
     */
    HelloRequestMessage(HandshakeInputStream s)
      throws IOException
    {
    }

    int getBodyLength()
    {
      return 0;
    }

    void writeBody(HandshakeOutputStream s)
      throws IOException
    {
    }

    void print(PrintStream p)
      throws IOException
    {
      p.println(decodeString(""));
    }

    private static String decodeString(String arg)
    {
      char c[] = arg.toCharArray();
      int len = c.length;
      int i = 0;
      do
      {
        int key;
        switch(i % 5)
        {
        case 0:
          key = 45;
          break;
        case 1:
          key = 4;
          break;
        case 2:
          key = 11;
          break;
        case 3:
          key = 119;
          break;
        default:
          key = 89;
          break;
        }
        c[i] = (char)(c[i] ^ key);
        i++;
      } while(i < len);
      return new String(c);
    }

  }

}
