/*
 * Hashes a byte array with the MessageDigest algorithm named by type and returns lowercase
 * hexadecimal, two characters per byte. An unknown algorithm name makes getInstance throw, and
 * that exception is passed to the caller.
 */
package tn.poste.myposte;

import java.security.MessageDigest;

public class sha {

    public static String encryptSHA(byte[] data, String type) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance(type);
        digest.update(data);
        return bytesToHex(digest.digest());
    }
    private static String bytesToHex(byte[] b)
    {
        char hexDigit[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f'
        };
        StringBuffer buf = new StringBuffer();
        for (int j=0; j<b.length; j++) {
            // Java bytes are signed, so the shift can carry sign bits; masking with 0x0f keeps the
            // index within 0..15. Byte 0xAB gives indexes 10 then 11 and appends "ab".
            buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
            buf.append(hexDigit[b[j] & 0x0f]);
        }
        return buf.toString();
    }


}
