package com.naver.kaleido;

/**
 * Authentication with a master key. Without a master key the owner is anonymous.
 */
public class MasterAuth extends Authentication {

    private final String masterKey;

    public MasterAuth(String masterKey) {
        this.masterKey = masterKey;
    }

    public String getMasterKey() {
        return masterKey;
    }

    @Override
    public UserType getOwnerType() {
        return masterKey != null ? UserType.MASTER : UserType.ANONYMOUS;
    }
}
