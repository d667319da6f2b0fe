package net.ixletro.android.taskerm;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES keys derived from a passphrase and salt, held by id between init and release. Cipher text
 * is Base64 of the random IV followed by the encrypted UTF-8 text.
 */
public class Crypto {
    private static final Map<String, SecretKey> keys = new HashMap<>();

    public static synchronized void init(String id, String passphrase, String salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, 128);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            keys.put(id, new SecretKeySpec(key, "AES"));
        } catch (Exception e) {
            keys.remove(id);
        }
    }

    public static synchronized void release(String id) {
        keys.remove(id);
    }

    /** Null when id has no key or encryption fails. */
    public static synchronized String encrypt(String id, String text) {
        SecretKey key = keys.get(id);
        if (key == null) return null;
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Null when id has no key or the text can't be decrypted with it. */
    public static synchronized String decrypt(String id, String cipherText) {
        SecretKey key = keys.get(id);
        if (key == null) return null;
        try {
            byte[] in = Base64.decode(cipherText.trim(), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
