/*
 * Wraps a KeyStore as an X509KeyManager. The constructor copies each key entry that holds a
 * private key and a non-empty X.509 certificate chain into an in-memory map keyed by alias, and
 * every later call reads only that map. Client and server alias lookups both go through
 * findAliases, which keeps an entry when its leaf certificate's public key algorithm equals the
 * requested key type and, if issuers are given, when its chain has one of them as an issuer. The
 * choose methods return the first match, and server choices made without issuers are cached per
 * key type.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * X509KeyManager backed by the private key entries of a KeyStore.
 *
 */
final class KeyManagerImpl implements X509KeyManager {
    /**
     * Debug output in this class is printed only when this logger exists and its category is
     * enabled.
     */
    private static final DebugLog debug = DebugLog.of(decodeString(""));

    /**
     * Shared empty array, used both as the cached marker for a key type with no match and as the
     * type template for toArray.
     */
    private static final String[] noAliases = new String[0];

    // alias -> KeyEntry
    private Map keyEntries;

    // keyType -> array of aliases
    private Map serverAliasCache;

    /**
     * One password is used for every alias. If getKey throws UnrecoverableKeyException,
     * construction stops and no manager is made. Aliases that are not key entries, whose key is
     * not a PrivateKey, that have no chain, or whose first certificate is not X.509 are skipped
     * without error.
     */
    KeyManagerImpl(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        keyEntries = new HashMap();
        // The server cache is synchronized because chooseServerAlias can write to it from several
        // threads. keyEntries is written only in this constructor, so the cache never goes stale.
        serverAliasCache = Collections.synchronizedMap(new HashMap());

        // A null keystore gives a manager with no entries, so every lookup below returns null.
        if (ks == null) { // Allow null keystores
            return; // do not load any entries
        }

        for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
            String alias = (String)e.nextElement();

            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            Key key = ks.getKey(alias, password);
            if (!(key instanceof PrivateKey)) {
                continue;
            }
            // an alias without certificates is skipped
            Certificate[] certs = ks.getCertificateChain(alias);
            if ((certs == null) || (certs.length == 0)) {
                continue;
            }

            // Only the leaf certificate is type-checked here. If a later certificate were not
            // X.509, System.arraycopy below would throw ArrayStoreException.
            if (!(certs[0] instanceof X509Certificate)) {
                continue;
            }

            X509Certificate[] xcerts;

            // make the X509Certificate slightly more efficient by converting the certs array once
            if (certs instanceof X509Certificate[]) {
                // An array that is already typed X509Certificate[] is stored as the keystore
                // returned it, with no copy made here.
                xcerts = (X509Certificate[])certs;
            } else {
                xcerts = new X509Certificate[certs.length];
                System.arraycopy(certs, 0, xcerts, 0, certs.length);
            }
            KeyEntry entry = new KeyEntry((PrivateKey)key, xcerts);

            keyEntries.put(alias, entry);

            // Dumps the alias and each chain element with its index.
            if (debug != null &&
                    DebugLog.isEnabled(decodeString(""))) {
                System.out.println(decodeString(""));
                System.out.println(decodeString("") + alias);

                for (int i = 0; i < xcerts.length; i++) {
                    System.out.println(decodeString("") + i + decodeString("") + xcerts[i]);
                }
                System.out.println(decodeString(""));
            }
        }
    }

    // see X509KeyManager
    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null) {
            return null;
        }

        KeyEntry entry = (KeyEntry) keyEntries.get(alias);

        if (entry == null) {
            return null;
        }

        // Cloning the array keeps callers from reordering or replacing the stored chain. The
        // certificate objects themselves are shared.
        return entry.certificateChain.clone();
    }

    // see X509KeyManager
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }

        KeyEntry entry = (KeyEntry) keyEntries.get(alias);

        if (entry == null) {
            return null;
        }

        return entry.privateKey;
    }

    // see X509KeyManager
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
                                    Socket socket) {

        // Key types are tried in the given order and the first type with any match wins. For
        // example, with keyTypes {"EC", "RSA"} and only RSA entries, the first RSA alias is
        // returned. The socket is not used.
        if (keyTypes == null) {
            return null;
        }

        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = getClientAliases(keyTypes[i], issuers);

            if ((aliases != null) && (aliases.length > 0)) {
                return aliases[0];
            }
        }
        return null;
    }

    // see X509KeyManager
    public String chooseServerAlias(String keyType, Principal[] issuers,
                                    Socket socket) {
        if (keyType == null) {
            return null;
        }

        String alias = null;

        // With no issuers the result depends only on keyType, so it can be cached. A miss is
        // stored as noAliases, so later misses skip the rescan. Two threads may both compute and
        // store the same value; this does no harm.
        if ((issuers == null) || (issuers.length == 0)) {
            // if no issuers specified, check cache
            String[] aliases = (String[])serverAliasCache.get(keyType);
            if (aliases == null) {
                aliases = getServerAliases(keyType, issuers);
                if (aliases == null) {
                    aliases = noAliases;
                }
                serverAliasCache.put(keyType, aliases);
            }
            if (aliases.length > 0) {
                alias = aliases[0];
            }
        } else {
            // if we have issuers, we need to do the full computation
            String[] aliases = getServerAliases(keyType, issuers);
            if ((aliases != null) && (aliases.length > 0)) {
                alias = aliases[0];
            }
        }

        return alias;
    }

    // see X509KeyManager
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers);
    }

    // see X509KeyManager
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers);
    }

    // Called by both methods above. If issuers is not empty, make sure
    // that each returned certificate chain has one of them as an issuer
    private String[] findAliases(String keyType, Principal[] issuers) {
        // A null issuers array is treated as an empty one, which matches every alias of the key
        // type.
        if (keyType == null) {
            return null;
        }

        // special case to handle an empty issuers array
        if (issuers == null) {
            issuers = new X500Principal[0];
        }

        // normalize array to X500Principals
        if (!(issuers instanceof X500Principal[])) {
            // Principals that are not X500Principal are rebuilt from their names, so later
            // comparisons use X500Principal equality.
            issuers = toX500Principals(issuers);
        }
        X500Principal[] x500Issuers = (X500Principal[])issuers;

        // validity dates are not checked

        List aliases = new ArrayList();

        for (Iterator t = keyEntries.entrySet().iterator(); t.hasNext(); ) {

            Map.Entry entry = (Map.Entry) t.next();
            String alias = (String)entry.getKey();

            KeyEntry ke = (KeyEntry)entry.getValue();

            // This compares the requested type, for example "RSA", with the leaf certificate's key
            // algorithm name, and the comparison is case-sensitive. Result order follows HashMap
            // iteration, not keystore order.
            if (!keyType.equals(ke.certificateChain[0].getPublicKey().getAlgorithm())) {
                // the keyType does not match.
                continue;
            }

            if (issuers.length == 0) {
                // no issuers specified, match all
                aliases.add(alias);
                if (debug != null &&
                        DebugLog.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + alias);
                }
            } else {
                // the set of issuers from the keyEntry
                Set keyIssuers = ke.getIssuers();

                // see if any of the requested issuers are in the keyIssuers Set
                for (int i = 0; i < x500Issuers.length; i++) {
                    // The break adds each alias at most once, even when several requested issuers
                    // appear in its chain.
                    if (keyIssuers.contains(issuers[i])) {
                        // at least one of the specified issuers
                        // is an issuer for this key, return the alias
                        aliases.add(alias);
                        if (debug != null &&
                                DebugLog.isEnabled(decodeString(""))) {
                            System.out.println(decodeString("") + alias);
                        }
                        break;
                    }
                }
            }

        }

        // For an empty list, toArray returns the zero-length noAliases itself. Otherwise it
        // allocates a new array.
        String[] aStrings = (String [])aliases.toArray(noAliases);

        // No match yields null rather than an empty array, which is why callers check for both.
        return aStrings.length == 0 ? null : aStrings;
    }

    private static X500Principal[] toX500Principals(Principal[] principals) {
        List x500Principals = new ArrayList(principals.length);

        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];

            if (p instanceof X500Principal) {
                x500Principals.add(p);
            } else {
                try {
                    // A principal whose name X500Principal cannot parse is dropped, so the
                    // returned array can be shorter than the input.
                    x500Principals.add(new X500Principal(p.getName()));
                }catch (IllegalArgumentException ex) {
                }
            }
        }

        return (X500Principal[]) x500Principals.toArray(new X500Principal[x500Principals.size()]);
    }

    /**
     * Holds one keystore entry: its private key and its X.509 chain, leaf first.
     */
    private static class KeyEntry {
        PrivateKey privateKey;
        X509Certificate[] certificateChain;

        // Set of X500Principal for issuers from certificates
        private Set issuers;

        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        /**
         * Builds the issuer set lazily on first use and keeps it afterwards. It is synchronized
         * because findAliases may run concurrently. For a chain leaf→intermediate→root, the set
         * holds the intermediate's and the root's names. A self-signed root lists itself as its
         * own issuer.
         */
        synchronized Set getIssuers() {
            if (issuers == null) {
                issuers = new HashSet();
                for (int i = 0; i < certificateChain.length; i++) {
                    issuers.add(certificateChain[i].getIssuerX500Principal());
                }
            }
            return issuers;
        }

    } // private static class KeyEntry

   /**
    * XORs each character with one of five constants chosen by its index mod 5. Running it twice
    * restores the input, and empty input gives an empty string.
    */
   private static String decodeString( final String encryptedData ){
        char [] work = encryptedData.toCharArray();
        for( int i = 0, magic = 0; magic < work.length; magic ++, i = 0 ){
            char newC = work[magic];
            switch( magic%5 ){
                case 0  :
                    i ^= 0x6f ;
                    break;
                case 1  :
                    i ^= 0x6c ;
                    break;
                case 2  :
                    i ^= 0x70 ;
                    break;
                case 3  :
                    i ^= 0x36 ;
                    break;
                default :
                    i ^= 0x73 ;
            }
            newC ^= i;
            work[magic] = newC;
        }
        return new String( work );
    }
}
// vim: sw=4 et
