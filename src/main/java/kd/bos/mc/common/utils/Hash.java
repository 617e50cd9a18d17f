/*
 * Computes SHA-256 digests of a file or a stream and writes them as 64 lower-case hex characters.
 * The file overload opens and closes its own stream and hands it to the stream overload. Checked
 * I/O and algorithm errors are rethrown as unchecked exceptions.
 */
package kd.bos.mc.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests as lower-case hex text.
 */
public class Hash {

    private Hash() {
    }

    public static String sha256Hex(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return sha256Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static String sha256Hex(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            // Feeds the digest in chunks of up to 8192 bytes, so a large file is never held in
            // memory whole; an empty stream still yields a digest.
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a" and every result has the
                // same length.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
