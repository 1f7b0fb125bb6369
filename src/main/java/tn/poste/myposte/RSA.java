/*
 * Encrypts and decrypts strings with RSA and PKCS#1 v1.5 padding, passing ciphertext as NO_WRAP
 * Base64 text. Both methods return null on any exception. Encrypting also stores the given keys in
 * static fields that the getters return, so the getters give null until the first encrypt call.
 */
package tn.poste.myposte;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class RSA {
    static PublicKey publicKey;
    static PrivateKey privateKey;
    static String encrypted,decrypted;
    public static String encryptRSAversion2(String plainText, PublicKey publickey, PrivateKey privateKey) {

        try {
            // These statics are shared by every caller, and each encrypt call overwrites them with
            // its own arguments.
            RSA.privateKey=privateKey;
            RSA.publicKey=publickey;

            Cipher encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // PKCS#1 padding limits input to the key length in bytes minus 11; with a 2048-bit key
            // that is 245 UTF-8 bytes, and longer text throws here, which returns null.
            byte[] cipherText = encryptCipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(cipherText, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
            return null ;
        }

    }

    public static String decryptRSAversion2(String cryptedString, PrivateKey privateKey) {
        try {

            // get an RSA cipher object
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            // decrypt the text using the private key
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // NO_WRAP decoding matches the form produced by encryptRSAversion2.
            byte[] bytes=cipher.doFinal(Base64.decode(cryptedString,Base64.NO_WRAP));

            // The bytes are decoded with the platform default charset, which on Android is UTF-8,
            // matching the encoder.
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null ;
    }

    /**
     * Returns the key passed to the most recent encrypt call, or null if none has run.
     */
    public static PublicKey getPublicKey() {

        return publicKey ;
    }

    public static PrivateKey getPrivateKey() {
        return privateKey ;
    }
}
