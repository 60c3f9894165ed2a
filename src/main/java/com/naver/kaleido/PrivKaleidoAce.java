/*
 * Holds one permission code paired with the timestamp at which it was set, and lets a newer
 * timestamp replace it, which gives last-writer-wins updates.
 */
package com.naver.kaleido;

class PrivKaleidoAce {

    public static final class Ace implements Cloneable {
        private byte code;
        private PrivTimestamp.Timestamp ts;

        /**
         * Starts at the oldest timestamp so that a later update with a newer timestamp takes
         * effect.
         */
        public Ace(KaleidoPermission permission) {
            this(permission, PrivTimestamp.Timestamp.oldest);
        }

        public Ace(KaleidoPermission permission, PrivTimestamp.Timestamp ts) {
            this.code = permission.getCode();
            this.ts = ts;
        }

        public byte getCode() {
            return code;
        }

        public PrivTimestamp.Timestamp getTimestamp() {
            return ts;
        }

        /**
         * Replaces the code only when the incoming timestamp is strictly newer; an equal or older
         * timestamp leaves the entry unchanged and returns false.
         */
        public boolean update(KaleidoPermission permission, PrivTimestamp.Timestamp ts) {
            if (this.ts.compareTo(ts) < 0) {
                this.code = permission.getCode();
                this.ts = ts;
                return true;
            }
            return false;
        }

        @Override
        public Ace clone() {
            try {
                return (Ace) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public String toString() {
            return "(" + code + "@" + ts + ")";
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if ((obj instanceof Ace) == false) {
                return false;
            }

            Ace other = (Ace)obj;
            if (code == other.getCode() && ts.equals(other.getTimestamp())) {
                return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Mixes the code with the timestamp's hash, matching the two fields that equals
            // compares.
            return code * 31 + ts.hashCode();
        }
    }
}
