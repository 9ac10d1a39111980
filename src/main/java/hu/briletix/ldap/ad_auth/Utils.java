package hu.briletix.ldap.ad_auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    // AES-128 key of the encrypted passwords in the settings (hex: 61642d617574682073657474696e6773)
    private static final byte[] KEY = "ad-auth settings".getBytes(StandardCharsets.US_ASCII);

    /**
     * Decrypts a Base64 value made by
     * openssl enc -aes-128-ecb -K 61642d617574682073657474696e6773 | base64
     */
    public static String decryptPassword(String encryptedPassword) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedPassword)), StandardCharsets.UTF_8);
    }
}
