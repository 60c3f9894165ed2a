package com.naver.kaleido;

import com.naver.kaleido.PrivPermission.FullPermission;

/**
 * The permission on a {@link KaleidoDataType} of all users, anonymous ones included, and of all
 * logged-in users. Logged-in users always have at least the permission of all users.
 *
 * @see KaleidoAcl#setPublicPermission(PublicPermission)
 */
public enum PublicPermission implements KaleidoPermission {
    /**
     * No user can read or write, apart from the owner and permitted users.
     */
    ALL_NONE_LOGIN_NONE(FullPermission.NONE, FullPermission.NONE),

    /**
     * Logged-in users can read.
     */
    ALL_NONE_LOGIN_READ(FullPermission.NONE, FullPermission.READ),

    /**
     * Logged-in users can read and write.
     */
    ALL_NONE_LOGIN_READ_WRITE(FullPermission.NONE, FullPermission.READ_WRITE),

    /**
     * All users can read.
     */
    ALL_READ_LOGIN_READ(FullPermission.READ, FullPermission.READ),

    /**
     * All users can read, and logged-in users can also write.
     */
    ALL_READ_LOGIN_READ_WRITE(FullPermission.READ, FullPermission.READ_WRITE),

    /**
     * All users can read and write.
     */
    ALL_READ_WRITE_LOGIN_READ_WRITE(FullPermission.READ_WRITE, FullPermission.READ_WRITE);

    private final FullPermission all;
    private final FullPermission login;
    private final byte code;

    /**
     * The code holds the code of all in its upper bits and the code of login in its two lowest
     * bits: 0, 1, 3, 5, 7 and 15.
     */
    PublicPermission(FullPermission all, FullPermission login) {
        this.all = all;
        this.login = login;
        this.code = (byte) ((all.code << 2) | login.code);
    }

    /**
     * Any other code throws KaleidoRuntimeException.
     */
    static PublicPermission fromCode(byte code) {
        for (PublicPermission per : values()) {
            if (per.code == code) {
                return per;
            }
        }
        throw new KaleidoRuntimeException("Not supported PublicPermission");
    }

    @Override
    public byte getCode() {
        return code;
    }

    public boolean hasAllUsersReadPermission() {
        return all != FullPermission.NONE;
    }

    public boolean hasAllUsersWritePermission() {
        return all == FullPermission.READ_WRITE;
    }

    public boolean hasAllLoginUsersReadPermission() {
        return login != FullPermission.NONE;
    }

    public boolean hasAllLoginUsersWritePermission() {
        return login == FullPermission.READ_WRITE;
    }
}
