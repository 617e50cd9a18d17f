package kd.bos.encrypt.impl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stands in for the platform's RSA helper, with java.security. Keys are Base64 of their X.509
 * encoding. A ciphertext is Base64 of RSA/ECB/PKCS1Padding blocks made with the private key (text
 * split in UTF-8 pieces of at most key-bytes - 11), so the public key takes it back.
 */
public class RSAEncrypterUtil {

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    private RSAEncrypterUtil() {
    }

    public static PublicKey getPublicKey(String key) throws GeneralSecurityException {
        byte[] encoded = Base64.getMimeDecoder().decode(key);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static String decrypt(String data, PublicKey publicKey) throws GeneralSecurityException {
        byte[] encrypted = Base64.getMimeDecoder().decode(data);
        int block = (((RSAPublicKey) publicKey).getModulus().bitLength() + 7) / 8;
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < encrypted.length; offset += block) {
            out.writeBytes(cipher.doFinal(encrypted, offset, Math.min(block, encrypted.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
