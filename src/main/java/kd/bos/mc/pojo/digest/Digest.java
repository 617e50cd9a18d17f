package kd.bos.mc.pojo.digest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The digest file of the app store: the JSON of the digest list encrypted with a new private key
 * ("content"), with the public key that reads it back ("puk"). Both are Base64; the content is the
 * RSA/ECB/PKCS1Padding blocks of the UTF-8 text, cut in pieces of key bytes - 11.
 */
public class Digest {

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";
    private static final int KEY_SIZE = 2048;

    private final String content;
    private final String puk;

    public Digest(AppstoreDigest appstoreDigest) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();
            byte[] plain = JSON.toJSONString(appstoreDigest).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
            int piece = KEY_SIZE / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < plain.length; offset += piece) {
                out.writeBytes(cipher.doFinal(plain, offset, Math.min(piece, plain.length - offset)));
            }
            this.content = Base64.getEncoder().encodeToString(out.toByteArray());
            this.puk = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt appstore digest failed.", e);
        }
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        json.put("content", content);
        json.put("puk", puk);
        return json.toJSONString();
    }
}
