/*
 * Derives a 256-bit key from a PIN with PBKDF2-HMAC-SHA256 over 120,000 iterations and compares it
 * with the stored hash in constant time; any derivation error counts as a mismatch.
 */
package in.bravaro.visionlibrary;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PinCrypto {
    static byte[] derive(String pin,byte[] salt) throws Exception{
        PBEKeySpec spec=new PBEKeySpec(pin.toCharArray(),salt,120_000,256);
        try{return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();}
        finally{spec.clearPassword();}
    }

    static boolean matches(String pin,byte[] salt,byte[] expected){
        try{return MessageDigest.isEqual(expected,derive(pin,salt));}
        catch(Exception ignored){return false;}
    }
}
