package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class JsseCryptoFactory {

	private static final Debug log = Debug.getInstance(decodeString(""));

	private static SecureRandom random = null;

	private static Map cipherProviders = Collections.synchronizedMap(new HashMap());

	private static Map keyPairGenerators = Collections.synchronizedMap(new HashMap());

	static final String osName = System.getProperty(decodeString(""));

	static final String vendorName = System.getProperty(decodeString(""));

	static final boolean isIbmPlatform = ((vendorName.equals(decodeString(""))) || (vendorName.equals(decodeString(""))) || (vendorName
			.equals(decodeString("")))) && ((osName.equals(decodeString(""))) || (osName.equals(decodeString(""))));

	private JsseCryptoFactory() {
	}

	static Cipher lookupCipher(String transformation) throws NoSuchAlgorithmException {
		if (cipherProviders.containsKey(transformation)) {
			try {
				Cipher cipher = Cipher.getInstance(transformation, (String) cipherProviders
						.get(transformation));
				
				if (log != null && Debug.isOn(decodeString(""))) {
					System.out.println(decodeString("")
						+ transformation + decodeString("")
						+ cipher.getProvider().getName());
				}
				return cipher;
			} catch (Exception e) {
				String error = new String(decodeString("")
						+ transformation + decodeString(""));
				System.out.println(error);
				throw new NoSuchAlgorithmException(error);
			}
		}

		if (ProviderPolicy.isRestricted()) {
			return fallbackCipher(transformation);
		}

		if (isIbmPlatform) {
			if (Security.getProvider(decodeString("")) == null) {
				/*
				 * Preferred provider is not installed; use the default provider instead
				 */
				return fallbackCipher(transformation);
			}
			return createCipher(transformation, decodeString(""));
		}

		if (Security.getProvider(decodeString("")) == null) {
			/*
			 * Preferred provider is not installed; use the default provider instead
			 */
			return fallbackCipher(transformation);
		}
		return createCipher(transformation, decodeString(""));
	}

	private static Cipher fallbackCipher(String transformation) throws NoSuchAlgorithmException {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(transformation, ProviderPolicy.getDefaultProvider());
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
					+ transformation + decodeString("")
					+ ProviderPolicy.getDefaultProvider());
			}
			cipherProviders.put(transformation, ProviderPolicy.getDefaultProvider());
		} catch (Exception e) {
			String error = new String(decodeString("")
					+ transformation + decodeString(""));
			throw new NoSuchAlgorithmException(error);
		}
		return cipher;		
	}
	
	private static Cipher createCipher(String transformation, String providerName) throws NoSuchAlgorithmException {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(transformation, providerName);
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
					+ transformation + decodeString("") + providerName);
			}

			if(transformation.equals(decodeString("")) || transformation.equals(decodeString(""))) {
				// Run a trial encryption; if the provider fails it, use the default provider instead
				try {
					byte [] iv = {0,1,2,3,4,5,6,7};

					SecretKeySpec key = null;
					SecureRandom rand = getSecureRandom(decodeString(""));
					if (transformation.equals(decodeString(""))) {

						byte [] key1 = {0,1,2,3,4,5,6,7};
						key = new SecretKeySpec(key1, decodeString(""));
					} else {
						byte [] key1 = {0,1,2,3,4,5,6,7, 0,1,2,3,4,5,6,7, 0,1,2,3,4,5,6,7};
						key = new SecretKeySpec(key1, decodeString(""));
					}

					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv), rand);
					cipher.doFinal();
				} catch (Exception e) {
					if (log != null && Debug.isOn(decodeString(""))) {
						System.out.println(decodeString("")
								+ transformation + decodeString("") + providerName);
					}
					return fallbackCipher(transformation);
				}
			}

			cipherProviders.put(transformation, providerName);
		} catch (Exception e) {
			return fallbackCipher(transformation);
		}
		return cipher;
	}
	
	static Cipher getCipher(String transformation, PrivateKey privateKey) throws NoSuchAlgorithmException {
		Cipher cipher;
		String keyAlgorithm = privateKey.getAlgorithm();
		try {
			/* Pick the provider that matches the implementation of the private key. */
			String provider;
			if (keyAlgorithm.equalsIgnoreCase(decodeString(""))) {
				if (privateKey instanceof PKCS11RSAPrivateKey) {
					provider = decodeString("");
					if (ProviderPolicy.isRestricted())
						throw new NoSuchAlgorithmException(decodeString(""));
				} else if (privateKey instanceof RSAPrivateKey){
					if (isIbmPlatform) {
						if (privateKey.getClass().getName().equals(decodeString(""))) {
							provider = decodeString("");
							if (ProviderPolicy.isRestricted())
								throw new NoSuchAlgorithmException(decodeString(""));
						} else {
							provider = ProviderPolicy.getDefaultProvider();
						}
					} else {
						provider = ProviderPolicy.getDefaultProvider();
					}
				} else {
					throw new NoSuchAlgorithmException(decodeString("") + privateKey);	
				}
				cipher = Cipher.getInstance(transformation, provider);
			} else { 
				if (privateKey instanceof PKCS11DSAPrivateKey) {
					provider = decodeString("");
					if (ProviderPolicy.isRestricted())
						throw new NoSuchAlgorithmException(decodeString(""));
				} else if (privateKey instanceof DSAPrivateKey) {
					provider = ProviderPolicy.getDefaultProvider();
				} else if (privateKey.getClass().getName().equals(decodeString(""))) {
					provider = decodeString("");
					if (ProviderPolicy.isRestricted())
						throw new NoSuchAlgorithmException(decodeString(""));
				} else {
					throw new NoSuchAlgorithmException(decodeString("") + privateKey);
				}
				cipher = Cipher.getInstance(transformation, provider);
			}
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("") + keyAlgorithm + decodeString("") + provider);
			}
		} catch (Exception e) {
			String error = new String(decodeString("") + transformation 
					+ decodeString(""));
			if (log != null && Debug.isOn(decodeString(""))) {
				if (e.getMessage() != null)
					System.out.println(e.getMessage());
				System.out.println(error);
			}
			throw new NoSuchAlgorithmException(error);
		}
		return cipher;
	}

	static Signature createSignature(String algorithm) throws NoSuchAlgorithmException {
		Signature signature;
		try {
			signature = Signature.getInstance(algorithm, ProviderPolicy.getDefaultProvider());
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("") + ProviderPolicy.getDefaultProvider());
			}
		} catch (Exception e) {
			String error = new String(decodeString("")
					+ algorithm + decodeString("") + ProviderPolicy.getDefaultProvider());
			throw new NoSuchAlgorithmException(error);
		}
		return signature;
	}


	static Signature getSignature(PrivateKey privateKey, String sigAlgName) 
				throws NoSuchAlgorithmException {
		Signature signature;
		String keyAlgorithm = privateKey.getAlgorithm();
		try {
			/* Pick the provider that matches the implementation of the private key. */
			String provider;
			if (keyAlgorithm.equalsIgnoreCase(decodeString(""))) {
				if (privateKey instanceof PKCS11RSAPrivateKey) {
					provider = decodeString("");
					if (ProviderPolicy.isRestricted())
						throw new NoSuchAlgorithmException(decodeString(""));
				} else if (privateKey instanceof RSAPrivateKey){
					if (isIbmPlatform) {
						if (privateKey.getClass().getName().equals(decodeString(""))) {
							provider = decodeString("");
							if (ProviderPolicy.isRestricted())
								throw new NoSuchAlgorithmException(decodeString(""));
						} else {
							provider = ProviderPolicy.getDefaultProvider();
						}
					} else {
						provider = ProviderPolicy.getDefaultProvider();
					}
				} else {
					throw new NoSuchAlgorithmException(decodeString("") + privateKey);	
				}
			} else {
				if (privateKey instanceof PKCS11DSAPrivateKey) {
					provider = decodeString("");
					if (ProviderPolicy.isRestricted())
						throw new NoSuchAlgorithmException(decodeString(""));
				} else if (privateKey instanceof DSAPrivateKey) {
					provider = ProviderPolicy.getDefaultProvider();
				} else if (privateKey.getClass().getName().equals(decodeString(""))) {
					provider = decodeString("");
					if (ProviderPolicy.isRestricted())
						throw new NoSuchAlgorithmException(decodeString(""));
				} else {
					throw new NoSuchAlgorithmException(decodeString("") + privateKey);
				}
			}
			signature = Signature.getInstance(sigAlgName, provider);
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("") + sigAlgName + decodeString("") + provider);
			}
		} catch (Exception e) {
			String error = new String(decodeString("")
					+ sigAlgName + decodeString("") + ProviderPolicy.getDefaultProvider());
			if (log != null && Debug.isOn(decodeString(""))) {
				if (e.getMessage() != null)
					System.out.println(e.getMessage());
				System.out.println(error);
			}
			throw new NoSuchAlgorithmException(error);
		}
		return signature;

	}

	static MessageDigest getMessageDigest() {
		return createMessageDigest(decodeString(""), ProviderPolicy.getDefaultProvider());
	}

	static MessageDigest getPreferredDigest() {
		if (isIbmPlatform) {
			if (Security.getProvider(decodeString("")) == null) {
				/*
				 * Preferred provider is not installed; use the default provider instead
				 */
				return createMessageDigest(decodeString(""), ProviderPolicy.getDefaultProvider());
			} else {
				if (ProviderPolicy.isRestricted())
					throw new RuntimeException(decodeString(""));
				return createMessageDigest(decodeString(""), decodeString(""));
			}
		}

		return createMessageDigest(decodeString(""), ProviderPolicy.getDefaultProvider());
	}

	private static MessageDigest createMessageDigest(String algorithm, String providerName) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(algorithm, providerName);
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("") + providerName);
			}
		} catch (NoSuchAlgorithmException e) {
			String error = new String(
					decodeString("")
							+ algorithm + decodeString("") + providerName);
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(error);
			}
			throw new RuntimeException(decodeString("")
					+ algorithm + decodeString(""), e);
		} catch (NoSuchProviderException e) {
			String error = new String(
					decodeString("")
							+ providerName);
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(error);
			}
			throw new RuntimeException(decodeString("")
					+ providerName, e);
		}

		return md;
	}

	static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
		if (keyPairGenerators.containsKey(algorithm)) {
			// a new generator of the cached one's provider, so that no caller initializes another's
			KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm,
					((KeyPairGenerator) keyPairGenerators.get(algorithm)).getProvider());
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ generator.getProvider().getName());
			}
			return generator;
		}

		if (ProviderPolicy.isRestricted()) {
			return createDefaultKeyPairGenerator(algorithm);
		}

		if (isIbmPlatform) {
			if (Security.getProvider(decodeString("")) == null) {
				return createDefaultKeyPairGenerator(algorithm);
			} else {
				return createKeyPairGenerator(algorithm, decodeString(""));
			}
		}

		if (Security.getProvider(decodeString("")) == null) {
			/*
			 * Preferred provider is not installed; use the default provider instead
			 */
			return createDefaultKeyPairGenerator(algorithm);
		} else {
			return createKeyPairGenerator(algorithm, decodeString(""));
		}
	}

	private static KeyPairGenerator createDefaultKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
		KeyPairGenerator keyPairGen = null;
		try {
			keyPairGen = KeyPairGenerator.getInstance(algorithm, ProviderPolicy.getDefaultProvider());
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("") + ProviderPolicy.getDefaultProvider());
			}
			keyPairGenerators.put(algorithm, keyPairGen);
		} catch (Exception e) {
			String error =new String( 
					decodeString("")
							+ algorithm + decodeString("")
							+ ProviderPolicy.getDefaultProvider());
			throw new NoSuchAlgorithmException(error);
		} 
		return keyPairGen;
	}

	private static KeyPairGenerator createKeyPairGenerator(String algorithm, String providerName) throws NoSuchAlgorithmException {
		KeyPairGenerator keyPairGen = null;
		try {
			keyPairGen = KeyPairGenerator.getInstance(algorithm, providerName);
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("") + providerName);
			}
			keyPairGenerators.put(algorithm, keyPairGen);
		} catch (Exception e) {
			return createDefaultKeyPairGenerator(algorithm);
		}
		return keyPairGen;

	}

	static SecureRandom getSecureRandom(String algorithm) throws NoSuchAlgorithmException {
		if (random != null) {
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ random.getProvider().getName());
			}
			return random;
		}

		if (ProviderPolicy.isRestricted()) {
			return createDefaultSecureRandom(algorithm);
		}

		if (isIbmPlatform) {
			if (Security.getProvider(decodeString("")) == null) {
				/*
				 * Preferred provider is not installed; use the default provider instead
				 */
				return createDefaultSecureRandom(algorithm);
			} else {
				return createSecureRandom(algorithm, decodeString(""));
			}
		}

		if (Security.getProvider(decodeString("")) == null) {
			/*
			 * Preferred provider is not installed; use the default provider instead
			 */
			return createDefaultSecureRandom(algorithm);
		} else {
			return createSecureRandom(algorithm, decodeString(""));
		}
	}

	private static SecureRandom createSecureRandom(String algorithm, String providerName) throws NoSuchAlgorithmException {
		try {
			random = SecureRandom.getInstance(algorithm, providerName);
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("") + providerName);
			}
		} catch (Exception e) {
			return createDefaultSecureRandom(algorithm);
		} 

		return random;
	}

	private static SecureRandom createDefaultSecureRandom(String algorithm) throws NoSuchAlgorithmException {
		try {
			random = SecureRandom.getInstance(algorithm, ProviderPolicy.getDefaultProvider());
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("") + ProviderPolicy.getDefaultProvider());
			}
		} catch (Exception e) {
			String error = new String(decodeString("") 
					+ algorithm + decodeString("") + ProviderPolicy.getDefaultProvider());
			if (log != null && Debug.isOn(decodeString(""))) {
				System.out.println(error);
			}
			throw new NoSuchAlgorithmException(error);
		}
		return random;
	}

	static final String reservedH = "";

	static final String reservedI = "";

	static final String reservedJ = "";

	static final String reservedK = "";

	static final String reservedL = "";

	static final String reservedM = "";

	static final String reservedN = "";

	static final String reservedO = "";

	static final String reservedP = "";

	static final String reservedQ = "";

	static final String reservedR = "";

	static final String reservedS = "";

	// Reverses the XOR obfuscation applied to the string constants
	private static String decodeString(String string) {
		char[] buf = string.toCharArray();
		int count = buf.length;
		int i = 0;
		do {
			buf[i] = (char) (buf[i] ^ (i % 5 == 0 ? '\u0068'
					: i % 5 == 1 ? '\u000E' : i % 5 == 2 ? '\u0026' : i % 5 == 3 ? '\u0063'
							: '\u005D'));
			i++;
		} while (i < count);
		return new String(buf);
	}

}
