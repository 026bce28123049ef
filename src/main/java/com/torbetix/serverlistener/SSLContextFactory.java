/*
 * Builds TLS contexts and server socket factories from key stores that are loaded either from
 * Base64 text or from an Android raw resource. Each builder loads a KeyStore of the platform
 * default type and turns it into key managers with the default KeyManagerFactory algorithm. It
 * then initializes an SSLContext for a protocol named by SSLMode, and the server builders ask for
 * the AndroidOpenSSL provider. Every builder catches all exceptions, prints the stack trace and
 * returns null, so callers must check for null. The class also holds a trust manager that records
 * its arguments and a helper that reorders cipher suites.
 */
package com.torbetix.serverlistener;

import android.content.Context;
import android.util.Base64;

import com.torbetix.appupdateservice.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SSLContextFactory {
    /**
     * Opens the Base64 key stores and also unlocks their private keys in getSSLContextClient and
     * getSSLContextServer.
     */
    private static final String PASSWORD = "android";
    /**
     * Replaced on every getSecureRandom call, so it holds only the most recently created
     * generator.
     */
    private static SecureRandom secureRandom;

    /**
     * Base64 text that getKeyStore(String, String) decodes into key store bytes, opened with
     * PASSWORD.
     */
    public static final String SERVER_KEYS_BKS =
            "AAAAAQAAABQDkebzoP1XwqyWKRCJEpn/t8dqIQAABDkEAAVteWtleQAAARpYl20nAAAAAQAFWC41MDkAAAJN" +
                    "MIICSTCCAbKgAwIBAgIESEfU1jANBgkqhkiG9w0BAQUFADBpMQswCQYDVQQGEwJVUzETMBEGA1UECBMK" +
                    "Q2FsaWZvcm5pYTEMMAoGA1UEBxMDTVRWMQ8wDQYDVQQKEwZHb29nbGUxEDAOBgNVBAsTB0FuZHJvaWQx" +
                    "FDASBgNVBAMTC1Rlc3QgU2VydmVyMB4XDTA4MDYwNTExNTgxNFoXDTA4MDkwMzExNTgxNFowaTELMAkG" +
                    "A1UEBhMCVVMxEzARBgNVBAgTCkNhbGlmb3JuaWExDDAKBgNVBAcTA01UVjEPMA0GA1UEChMGR29vZ2xl" +
                    "MRAwDgYDVQQLEwdBbmRyb2lkMRQwEgYDVQQDEwtUZXN0IFNlcnZlcjCBnzANBgkqhkiG9w0BAQEFAAOB" +
                    "jQAwgYkCgYEA0LIdKaIr9/vsTq8BZlA3R+NFWRaH4lGsTAQyDPMF9ZqEDOaL6DJuu0colSBBBQ85hQTP" +
                    "a9m9nyJoN3pEi1hgamqOvQIWcXBk+SOpUGRZZFXwniJVzDKU5nE9MYgn2B9AoiH3CSuMz6HRqgVaqtpp" +
                    "Ie1jhukMc/kHVJvlKRNy9XMCAwEAATANBgkqhkiG9w0BAQUFAAOBgQC7yBmJ9O/eWDGtSH9BH0R3dh2N" +
                    "dST3W9hNZ8hIa8U8klhNHbUCSSktZmZkvbPUhse5LI3dh6RyNDuqDrbYwcqzKbFJaq/jX9kCoeb3vgbQ" +
                    "ElMRX8D2ID1vRjxwlALFISrtaN4VpWzVyeoHPW4xldeZmoVtjn8zXNzQhLuBqX2MmAAAAqwAAAAU" +
                    "vkUScfw9yCSmALruURNmtBai7kQAAAZx4Jmijxs/l8EBaleaUru6EOPioWkUAEVWCxjM/TxbGHOi2VMsQWqRr/DZ3wsDmtQgw3QTrUK666sRMBnbqdnyCyvM1J2V1xxLXPUeRBmR2CXorYGF9Dye7NkgVdfA+9g9L/0Au6Ugn+2Cj5leoIgkgApNvuEcZegFlNOUPVEs3SlBgUF1BY6OBM0UBHTPwGGxFBBcetcuMRbUnu65vyDG0pslT59qpaR0TMVsP+tcheEzhyjbfM32/vwhnL9dBEgM8qMt0sqF6itNOQU/F4WGkK2Cm2v4CYEyKYw325fEhzTXosckMhbqmcyLab8EPceWF3dweoUT76+jEZx8lV2dapR+CmczQI43tV9btsd1xiBbBHAKvymm9Ep9bPzMJ0MQi+OtURL9Lxke/70/MRueqbPeUlOaGvANTmXQD2OnW7PISwJ9lpeLfTG0LcqkoqkbtLKQLYHIrQfV5j0j+wmvmpMxzjN3uvNajLa4zQ8l0Eok9SFaRr2RL0gN8Q2JegfOL4pUiHPsh64WWya2NB7fV+1s65eA5ospXYsShRjo046QhGTmymwXXzdzuxu8IlnTEont6P4+J+GsWk6cldGbl20hctuUKzyxOptjEPOKejV60iDCYGmHbCWAzQ8h5MILV82IclzNViZmzAapeeCnexhpXhWTs+xDEYSKEiG/camtbhmZc3BcyVJrW23PktSfpBQ6D8ZxoMfF0L7V2GQMaUg+3r7ucrx82kpqotjv0xHghNIm95aBr1Qw1gaEjsC/0wGmmBDg1dTDH+F1p9TInzr3EFuYD0YiQ7YlAHq3cPuyGoLXJ5dXYuSBfhDXJSeddUklk1ufZyOOcskeInQge7jzaRfmKg3U94r+spMEvb0AzDQVOKvjjo1ivxMSgFRZaDb/4qw=";

    /**
     * Client-side counterpart of SERVER_KEYS_BKS, decoded by getSSLContextClient.
     */
    public static final String CLIENT_KEYS_BKS =
            "AAAAAQAAABT4Rka6fxbFps98Y5k2VilmbibNkQAABfQEAAVteWtleQAAARpYl+POAAAAAQAFWC41MDkAAAJN" +
                    "MIICSTCCAbKgAwIBAgIESEfU9TANBgkqhkiG9w0BAQUFADBpMQswCQYDVQQGEwJVUzETMBEGA1UECBMK" +
                    "Q2FsaWZvcm5pYTEMMAoGA1UEBxMDTVRWMQ8wDQYDVQQKEwZHb29nbGUxEDAOBgNVBAsTB0FuZHJvaWQx" +
                    "FDASBgNVBAMTC1Rlc3QgQ2xpZW50MB4XDTA4MDYwNTExNTg0NVoXDTA4MDkwMzExNTg0NVowaTELMAkG" +
                    "A1UEBhMCVVMxEzARBgNVBAgTCkNhbGlmb3JuaWExDDAKBgNVBAcTA01UVjEPMA0GA1UEChMGR29vZ2xl" +
                    "MRAwDgYDVQQLEwdBbmRyb2lkMRQwEgYDVQQDEwtUZXN0IENsaWVudDCBnzANBgkqhkiG9w0BAQEFAAOB" +
                    "jQAwgYkCgYEApUvmWsQDHPpbDKK13Yez2/q54tTOmRml/qva2K6dZjkjSTW0iRuk7ztaVEvdJpfVIDv1" +
                    "oBsCI51ttyLHROy1epjF+GoL74mJb7fkcd0VOoSOTjtD+3GgZkHPAm5YmUYxiJXqxKKJJqMCTIW46eJa" +
                    "A2nAep9QIwZ14/NFAs4ObV8CAwEAATANBgkqhkiG9w0BAQUFAAOBgQCJrCr3hZQFDlLIfsSKI1/w+BLv" +
                    "yf4fubOid0pBxfklR8KBNPTiqjSmu7pd/C/F1FR8CdZUDoPflZHCOU+fj5r5KUC1HyigY/tEUvlforBp" +
                    "fB0uCF+tXW4DbUfOWhfMtLV4nCOJOOZgawfZLJWBJouLKOp427vDftxTSB+Ks8YjlgAAAqwAAAAU+NH6" +
                    "TtrzjyDdCXm5B6Vo7xX5G4YAAAZxEAUkcZtmykn7YdaYxC1jRFJ+GEJpC8nZVg83QClVuCSIS8a5f8Hl" +
                    "44Bk4oepOZsPzhtz3RdVzDViRFfoyZFsrk9F5bDTVJ6sQbb/1nfJkLhZFXokka0vND5AXMSoD5Bj1Fqe" +
                    "m3cK7fSUyqKvFoRKC3XDFQvhqoam29F1rbl8FaYdPvhhZo8TfZQYUyUKwW+RbR44M5iHPx+ykieMe/C/" +
                    "4bcM3z8cwIbYI1aOgjQKS2MK9bs17xaDzeAh4sBKrskFGrDe+2dgvrSKdoakJhLTNTBSG6m+rzqMSCeQ" +
                    "pafLKMSjTSSz+KoQ9bLyax8cbvViGGju0SlVhquloZmKOfHr8TukIoV64h3uCGFOVFtQjCYDOq6NbfRv" +
                    "Mh14UVF5zgDIGczoD9dMoULWxBmniGSntoNgZM+QP6Id7DBasZGKfrHIAw3lHBqcvB5smemSu7F4itRo" +
                    "a3D8N7hhUEKAc+xA+8NKmXfiCBoHfPHTwDvt4IR7gWjeP3Xv5vitcKQ/MAfO5RwfzkYCXQ3FfjfzmsE1" +
                    "1IfLRDiBj+lhQSulhRVStKI88Che3M4JUNGKllrc0nt1pWa1vgzmUhhC4LSdm6trTHgyJnB6OcS9t2fu" +
                    "rYjK88j1AuB4921oxMxRm8c4Crq8Pyuf+n3YKi8Pl2BzBtw++0gj0ODlgwut8SrVj66/nvIBjN3kLVah" +
                    "R8nZrEFF6vTTmyXi761pzq9yOVqI57wJGx8o3Ygox1p+pWUPl1hQR7rrhUbgK/Q5wno9uJk07h3IZnNx" +
                    "E+/IKgeMTP/H4+jmyT4mhsexJ2BFHeiKF1KT/FMcJdSi+ZK5yoNVcYuY8aZbx0EflHorCXAmLFB0W6Cz" +
                    "4KPP01nD9YBB4olxiK1t7m0AU9zscdivNiuUaB5OIEr+JuZ6dNw=";

    /**
     * Pairs with the raw resource chosen by the two-argument getSSLServerFactory, where it both
     * opens that store and unlocks its key.
     */
    private static final String PASSWORD_server_keys_wow = "123456";

    /**
     * The password recovers the private keys held in the store; if a key entry was protected with
     * a different password, init throws UnrecoverableKeyException.
     */
    public static KeyManager[] getKeyManagers(KeyStore keyStore, String password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        KeyManagerFactory keyManagerFactory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password.toCharArray());
        return keyManagerFactory.getKeyManagers();
    }

    public static KeyStore getKeyStore(Context context, int bks, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The default type depends on the platform, so the resource bytes must be in that format
        // or load fails.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = context.getResources().openRawResource(bks);
        // The finally block closes the resource stream even when load throws, for example when a
        // wrong password makes load fail with an IOException.
        try {
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return keyStore;
    }

    public static KeyStore getKeyStore(String bks, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Base64.DEFAULT tolerates line breaks in the text; getBytes uses the platform charset,
        // which is enough for plain ASCII Base64.
        byte[] data = Base64.decode(bks.getBytes(), Base64.DEFAULT);
        InputStream in = new ByteArrayInputStream(data);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(in, password.toCharArray());
        in.close();
        return keyStore;
    }

    /**
     * @return the test SSL context.
     */
    public static SSLContext getSSLContextClient() {
        // Stays null if any step below throws, and that null is what the caller receives.
        SSLContext context = null;
        try {
            KeyManager[] keyManagers = getKeyManagers(getKeyStore(CLIENT_KEYS_BKS, PASSWORD), PASSWORD);
            // The protocol is fixed to TLSv1.2 here instead of coming from a parameter.
            context = SSLContext.getInstance(SSLMode.TLSv1_2.toString());
            // Null arguments make the provider fall back to its installed default key managers,
            // trust managers and random source. The key store is still decoded above, so a bad
            // CLIENT_KEYS_BKS string still ends in a null return.
            context.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context;
    }

    /**
     * allegedServerKey must be Base64 key store text that opens with PASSWORD; sslMode supplies
     * the protocol name, for example "TLSv1.2".
     */
    public static SSLContext getSSLContextServer(String allegedServerKey, SSLMode sslMode) {
        SSLContext context = null;
        try {
            KeyManager[] keyManagers = getKeyManagers(
                            getKeyStore(allegedServerKey, PASSWORD), PASSWORD);
            // Naming the provider makes getInstance throw NoSuchProviderException on devices
            // without it; the generic catch handles that and the method returns null.
            context = SSLContext.getInstance(sslMode.toString(), "AndroidOpenSSL");
            // Null trust managers and randomness leave those choices to the provider's defaults.
            context.init(keyManagers, null, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context;
    }

    /**
     * Binds the bundled raw key store resource and its password, then delegates to the
     * four-argument overload.
     */
    public static SSLServerSocketFactory getSSLServerFactory(
            Context context, SSLMode sslMode){
        return getSSLServerFactory(context, sslMode, R.raw.server_keys_wow, PASSWORD_server_keys_wow);
    }

    public static SSLServerSocketFactory getSSLServerFactory(
            Context context, SSLMode sslMode, int serverKeysBks,
            String serverkeys_password){

        try {
            // The same password serves both to load the store and to recover its key entries.
            KeyManager[] keyManagers = getKeyManagers(getKeyStore(context, serverKeysBks,
                    serverkeys_password), serverkeys_password);
            SSLContext serverSslContext = SSLContext.getInstance(sslMode.toString(), "AndroidOpenSSL");
            // Every call gets a new SecureRandom, so no generator is shared between factories.
            serverSslContext.init(keyManagers, null, new SecureRandom());
            // Only the server socket factory escapes; the SSLContext itself is not kept anywhere.
            return serverSslContext.getServerSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception was caught and printed.
        return null;
    }

    /**
     * Creates a new secure random and draws one value from it.
     */
    public static SecureRandom getSecureRandom() {
        // Each call overwrites the shared static field, so earlier callers keep their own instance
        // while the field tracks only the newest one.
        secureRandom = new SecureRandom();
        // Drawing one value forces the generator to seed itself before it is returned.
        secureRandom.nextInt();
        return secureRandom;
    }

    /**
     * toString yields the protocol name handed straight to SSLContext.getInstance; for example,
     * TLSv1_2 gives "TLSv1.2".
     */
    public enum SSLMode {
        TLSv1("TLSv1"), SSL("SSL"), TLSv1_2("TLSv1.2");
        SSLMode(String text) {
            this.text = text;
        }
        private final String text;
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * A test trust manager. Currently does not check anything.
     */
    public static class TestTrustManager implements X509TrustManager {
        /**
         * Overwritten on every check call, so the field reflects only the most recent handshake.
         */
        private X509Certificate[] chain;
        private String authType;
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // Stores the arguments and returns normally, and returning without a
            // CertificateException counts as a successful check.
            this.chain = chain;
            this.authType = authType;
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            this.chain = chain;
            this.authType = authType;
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array means no acceptable issuers are advertised to the peer.
            return new X509Certificate[0];
        }
        /**
         * Return the authType from the most recent call.
         */
        public String getAuthType() {
            return authType;
        }
        /**
         * Return the certificate chain from the most recent call.
         */
        public X509Certificate[] getChain() {
            return chain;
        }
    }

    /**
     * One instance is shared by all code in the package, so its recorded chain is whatever the
     * latest caller passed.
     */
    static TestTrustManager testTrustManager = new TestTrustManager();

    /**
     * Moves PREFERRED_CIPHER_SUITE to the front of the defaults. For example, the defaults [A, P,
     * B] with P preferred become [A, B] after remove and [P, A, B] after the insert. If P is not
     * among the defaults, remove changes nothing and P is still prepended, so the list grows by
     * one.
     */
    private static String[] setupPreferredDefaultCipherSuites(SSLSocketFactory sslSocketFactory) {
        String[] cipherSuites = sslSocketFactory.getDefaultCipherSuites();
        ArrayList<String> list = new ArrayList<>(Arrays.asList(cipherSuites));
        // remove(Object) deletes only the first match, which keeps the preferred name from
        // appearing twice when the defaults contain it once.
        list.remove(PREFERRED_CIPHER_SUITE);
        list.add(0, PREFERRED_CIPHER_SUITE);
        return list.toArray(new String[list.size()]);
    }

    /**
     * The cipher suite name that setupPreferredDefaultCipherSuites places first in the returned
     * array.
     */
    public static final String PREFERRED_CIPHER_SUITE =
            "TLS_RSA_WITH_AES_128_CBC_SHA";
}
