/*
 * Stand-in for the native library "keys" (not in the first commit): under Robolectric this
 * shadow, listed in robolectric.properties, replaces PublicKeyReader's System.loadLibrary and
 * its two native methods. It hands the app the key pair that the stand-in bank server made at
 * start on this machine, so both sides share one pair as the app expects.
 */
package tn.poste.myposte;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Base64;

import bankserver.BankServer;

@Implements(PublicKeyReader.class)
public class ShadowPublicKeyReader {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    /** The public key, Base64 of its X.509 form. */
    @Implementation
    protected static String getPcKey() {
        return Base64.getEncoder().encodeToString(BankServer.start().keys.getPublic().getEncoded());
    }

    /** The private key, Base64 of its PKCS#8 form. */
    @Implementation
    protected static String getPrKey() {
        return Base64.getEncoder().encodeToString(BankServer.start().keys.getPrivate().getEncoded());
    }
}
