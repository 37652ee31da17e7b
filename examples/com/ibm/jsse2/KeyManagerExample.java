package com.ibm.jsse2;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Example: KeyManagerExample keystore password keyType...
 * Prints the server alias chosen for each key type with its chain, the
 * client alias chosen over all of them, and a fresh session id.
 */
final class KeyManagerExample {

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(args[0]), password);
        KeyManagerImpl km = new KeyManagerImpl(ks, password);
        String[] keyTypes = Arrays.copyOfRange(args, 2, args.length);

        for (int i = 0; i < keyTypes.length; i++) {
            String alias = km.chooseServerAlias(keyTypes[i], null, null);
            if (alias == null) {
                System.out.println(keyTypes[i] + ": no server alias");
                continue;
            }
            System.out.println(keyTypes[i] + ": server alias " + alias);
            X509Certificate[] chain = km.getCertificateChain(alias);
            for (int j = 0; j < chain.length; j++) {
                System.out.println("  " + chain[j].getSubjectX500Principal());
            }
        }
        System.out.println("client alias: " + km.chooseClientAlias(keyTypes, null, null));
        System.out.println("session id: " + new SessionId(true, new SecureRandom()));
    }
}
// vim: sw=4 et
