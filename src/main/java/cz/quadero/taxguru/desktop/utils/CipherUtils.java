/*
 * encrypt and decrypt are inverses over the same key string. Every encrypt call draws a fresh
 * 12-byte IV, so the same password encrypts to a different string each time. decrypt reads that IV
 * back from the first 12 decoded bytes.
 */
package cz.quadero.taxguru.desktop.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored passwords with AES-GCM under a key derived (SHA-256) from the
 * taxguru.cipher.key setting. A value is Base64 of the random IV followed by the ciphertext.
 */
public final class CipherUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * This is the tag length in bits, 16 bytes. GCM appends the tag to the ciphertext. For
     * example, a 12-byte password gives 12 + 12 + 16 = 40 bytes, which is 56 Base64 characters.
     */
    private static final int TAG_LENGTH = 128;

    private CipherUtils() {
    }

    public static String encrypt(String key, String value) throws GeneralSecurityException {
        final byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        // doFinal returns the ciphertext with the tag already appended, so the tag needs no
        // separate storage.
        final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public static String decrypt(String key, String value) throws GeneralSecurityException {
        final byte[] data = Base64.getDecoder().decode(value);
        // The IV is the leading 12 bytes. A wrong key or any changed byte fails tag verification
        // in doFinal with AEADBadTagException and never yields wrong text.
        final Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // The key string is hashed on each call. SHA-256 always gives 32 bytes, so this is AES-256
        // whatever the length of the setting.
        final byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_LENGTH, iv));
        return cipher;
    }
}
