package com.naver.kaleido;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class PrivTransform {
    public static final class Transform {
        /**
         * Lowercase hex of the SHA-256 digest of the UTF-8 bytes of s, 64 chars.
         */
        public static String sha256(String s) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(Config.UTF_8));
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        /**
         * A size label such as "512 B" or "1.5 KiB"; si uses base 1000 ("1.5 kB"), otherwise 1024.
         */
        public static String humanReadableByteCount(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) {
                return bytes + " B";
            }
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
        }
    }
}
