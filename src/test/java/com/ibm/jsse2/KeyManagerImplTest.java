/*
 * Tests KeyManagerImpl against one PKCS12 store that makeStore builds before any test by running
 * the JDK keytool in a temporary directory. Every test shares that store and key manager through
 * static fields. The tests check alias choice by key type and by issuer, that a certificate-only
 * entry is never offered, chain and key lookup, null inputs, and the debug output.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyManagerImplTest {

    private static final char[] PASSWORD = "changeit".toCharArray();

    @TempDir
    static File dir;

    static KeyStore store;

    static KeyManagerImpl km;

    // an RSA, a DSA and an EC key entry, the EC one a CA that signs the
    // chain of the entry "signed", and a trusted certificate entry
    @BeforeAll
    static void makeStore() throws Exception {
        keytool("-genkeypair", "-alias", "rsa", "-keyalg", "RSA", "-dname", "CN=rsa");
        keytool("-genkeypair", "-alias", "dsa", "-keyalg", "DSA", "-dname", "CN=dsa");
        keytool("-genkeypair", "-alias", "ec", "-keyalg", "EC", "-dname", "CN=ec", "-ext", "bc:c");
        keytool("-genkeypair", "-alias", "signed", "-keyalg", "RSA", "-dname", "CN=signed");
        // Request, issue and import replace the self-signed certificate of "signed" with a
        // two-certificate chain: its own, then the EC CA's.
        keytool("-certreq", "-alias", "signed", "-file", "signed.csr");
        keytool("-gencert", "-alias", "ec", "-infile", "signed.csr", "-outfile", "signed.cer");
        keytool("-importcert", "-alias", "signed", "-file", "signed.cer");
        // "trusted" gets the same certificate as "rsa" but no private key.
        keytool("-exportcert", "-alias", "rsa", "-file", "rsa.cer");
        keytool("-importcert", "-alias", "trusted", "-file", "rsa.cer");
        store = KeyStore.getInstance(new File(dir, "keys.p12"), PASSWORD);
        km = new KeyManagerImpl(store, PASSWORD);
    }

    private static void keytool(String... args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-keystore", "keys.p12", "-storepass", "changeit", "-noprompt"));
        Process p = new ProcessBuilder(command).directory(dir)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /**
     * Compares aliases without regard to their order.
     */
    private static Set set(String[] aliases) {
        return new HashSet(Arrays.asList(aliases));
    }

    @Test
    void serverAliasesForKeyTypeSkipTrustedCertificates() {
        // Both RSA key entries match; "trusted" holds an RSA certificate but no key.
        assertEquals(set(new String[] {"rsa", "signed"}), set(km.getServerAliases("RSA", null)));
        assertEquals("dsa", km.chooseServerAlias("DSA", null, null));
        // An empty issuer array here gives the same result as null.
        assertEquals("ec", km.chooseServerAlias("EC", new Principal[0], null));
        assertNull(km.chooseServerAlias("XYZ", null, null));
    }

    @Test
    void clientAliasTriesKeyTypesInOrder() {
        // The first key type with a match wins, so "XYZ" is passed over and "EC" is never reached.
        assertEquals("dsa", km.chooseClientAlias(new String[] {"XYZ", "DSA", "EC"}, null, null));
        assertEquals("ec", km.chooseClientAlias(new String[] {"EC", "DSA"}, null, null));
        assertNull(km.chooseClientAlias(new String[] {"XYZ"}, null, null));
    }

    @Test
    void issuersChooseTheChainThatHoldsOne() {
        Principal[] ca = {new X500Principal("CN=ec")};
        // Only the chain of "signed" contains the CN=ec certificate, so "rsa" is not chosen.
        assertEquals("signed", km.chooseServerAlias("RSA", ca, null));
        assertEquals("signed", km.chooseClientAlias(new String[] {"RSA"}, ca, null));
        assertArrayEquals(new String[] {"rsa"},
                km.getClientAliases("RSA", new Principal[] {new X500Principal("CN=rsa")}));
        // When no chain matches the issuers, the result is null, not an alias that ignores them.
        assertNull(km.chooseServerAlias("RSA", new Principal[] {new X500Principal("CN=nobody")}, null));
        // a Principal that is not an X500Principal is turned into one
        Principal named = () -> "CN=ec";
        assertEquals("signed", km.chooseServerAlias("RSA", new Principal[] {named}, null));
    }

    @Test
    void certificateChainAndPrivateKey() throws Exception {
        // The chain runs from the entry's own certificate to its issuer.
        X509Certificate[] chain = km.getCertificateChain("signed");
        assertEquals(2, chain.length);
        assertEquals(new X500Principal("CN=signed"), chain[0].getSubjectX500Principal());
        assertEquals(new X500Principal("CN=ec"), chain[1].getSubjectX500Principal());
        // Overwriting the returned array must not change what the next call returns.
        chain[0] = null;
        assertNotNull(km.getCertificateChain("signed")[0]);
        assertEquals(store.getKey("dsa", PASSWORD), km.getPrivateKey("dsa"));

        assertNull(km.getCertificateChain("trusted"));
        assertNull(km.getPrivateKey("trusted"));
        assertNull(km.getCertificateChain(null));
        assertNull(km.getPrivateKey(null));
    }

    @Test
    void nullKeyTypeAndNullKeyStore() throws Exception {
        assertNull(km.chooseServerAlias(null, null, null));
        assertNull(km.chooseClientAlias(null, null, null));
        assertNull(km.getServerAliases(null, null));

        // A null store gives null answers rather than an exception.
        KeyManagerImpl empty = new KeyManagerImpl(null, null);
        assertNull(empty.getServerAliases("RSA", null));
        assertNull(empty.chooseServerAlias("RSA", null, null));
    }

    // the debug switch is read when the class loads: load it again with it on
    @Test
    void debugPrintsEachEntryAndItsChain() throws Exception {
        URL classes = KeyManagerImpl.class.getProtectionDomain().getCodeSource().getLocation();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("javax.net.debug", "all");
        // The null parent makes the loader load KeyManagerImpl afresh instead of handing back the
        // copy already loaded.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            // Output is captured before the constructor runs, and the finally block restores
            // System.out and the property.
            System.setOut(new PrintStream(printed, true));
            Constructor c = loader.loadClass(KeyManagerImpl.class.getName())
                    .getDeclaredConstructor(KeyStore.class, char[].class);
            c.setAccessible(true);
            c.newInstance(store, PASSWORD);
        } finally {
            System.setOut(out);
            System.clearProperty("javax.net.debug");
        }
        String text = printed.toString();
        assertTrue(text.contains("signed"), text);
        assertTrue(text.contains("CN=ec"), text);
        // The certificate-only entry is not printed.
        assertFalse(text.contains("trusted"), text);
    }
}
// vim: sw=4 et
