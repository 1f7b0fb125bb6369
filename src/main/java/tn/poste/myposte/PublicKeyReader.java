/*
 * Rebuilds RSA keys from Base64 text returned by native methods in the library "keys". The static
 * block loads that library when the class initialises, before either native method can run.
 * readPrivateKey parses PKCS#8 and throws on any failure, while getKey parses X.509 and returns
 * null instead.
 */
package tn.poste.myposte;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyReader {
  public static PrivateKey readPrivateKey() throws Exception {
    // Flag 0 is Base64.DEFAULT, so line breaks in the native string are tolerated.
    byte[] keyBytes = Base64.decode(getPrKey().getBytes(),0);

    // generate private key
    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
    KeyFactory kf = KeyFactory.getInstance("RSA");
    return kf.generatePrivate(spec);

  }
  static {
    System.loadLibrary("keys");
  }
  public static PublicKey getKey() {
      try {
          byte[] sslPublicKeyPinBytes = Base64.decode(getPcKey().getBytes(),0);
          X509EncodedKeySpec keySpec =
                  new X509EncodedKeySpec(sslPublicKeyPinBytes);
          KeyFactory rsa = KeyFactory.getInstance("RSA");
          return rsa.generatePublic(keySpec);
      } catch (Exception e) {
          e.printStackTrace();
      }
      // Reached only when decoding or parsing failed, so callers must check for null.
      return null ;
  }
  public static native String getPcKey();
    public static native String getPrKey();
}
