package com.naver.kaleido;

/**
 * Authentication with a Naver OAuth access token. Without a token the owner is anonymous.
 */
public class NaverOauth extends Authentication {

    private final String accessToken;

    public NaverOauth(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public UserType getOwnerType() {
        return accessToken != null ? UserType.NORMAL : UserType.ANONYMOUS;
    }
}
