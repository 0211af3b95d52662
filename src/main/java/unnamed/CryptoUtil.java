package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password protection of the user account lists. A stored password is the list key encrypted
 * with the legacy form of the password, so only the right password decrypts it.
 */
public class CryptoUtil
{
    private static final SecureRandom random = new SecureRandom();

    /**
     * Encrypts data with the key text; the result is Base64 text of the IV and the cipher text.
     */
    public static String encrypt(byte[] data, String key) throws Exception
    {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    /**
     * Decrypts a value made by encrypt with the legacy form of password as key. Throws when
     * password is not the right one.
     */
    public static byte[] decrypt(String encoded, String password) throws Exception
    {
        byte[] raw = Base64.getDecoder().decode(encoded);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(encryptLegacy(password)), new GCMParameterSpec(128, raw, 0, 12));
        return cipher.doFinal(raw, 12, raw.length - 12);
    }

    /**
     * The one-way legacy form of a password: its SHA-256 digest in Base64.
     */
    public static String encryptLegacy(String password) throws Exception
    {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A random text of letters and digits.
     */
    public static String randomString(int length)
    {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++)
            out.append(chars.charAt(random.nextInt(chars.length())));
        return out.toString();
    }

    private static SecretKeySpec aesKey(String key) throws Exception
    {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
