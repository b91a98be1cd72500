/*
 * Stand-in for the Gravatar URL builder (fr.tkeunebr:gravatar), which no registry serves: builds
 * the avatar URL of an e-mail address as the Gravatar service defines it (MD5 of the address,
 * size and default-image parameters).
 */
package fr.tkeunebr.gravatar;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Gravatar {

    private static final String URL = "https://www.gravatar.com/avatar/";

    private String email = "";

    private boolean force404;

    private int size;

    private Gravatar() {
    }

    public static Gravatar init() {
        return new Gravatar();
    }

    public Gravatar with(String email) {
        this.email = email;
        return this;
    }

    public Gravatar force404() {
        force404 = true;
        return this;
    }

    public Gravatar size(int size) {
        this.size = size;
        return this;
    }

    public String build() {
        StringBuilder url = new StringBuilder(URL).append(md5(email.trim().toLowerCase()));
        char separator = '?';
        if (size > 0) {
            url.append(separator).append("s=").append(size);
            separator = '&';
        }
        if (force404) {
            url.append(separator).append("d=404");
        }
        return url.toString();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
