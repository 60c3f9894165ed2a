package com.naver.kaleido;

/**
 * Authentication with the Naver login cookies NID_AUT and NID_SES. Without any cookie the owner
 * is anonymous.
 */
public class NaverCookie extends Authentication {

    private final String cookieAut;
    private final String cookieSes;

    public NaverCookie(String cookieAut, String cookieSes) {
        this.cookieAut = cookieAut;
        this.cookieSes = cookieSes;
    }

    public String getCookieAut() {
        return cookieAut;
    }

    public String getCookieSes() {
        return cookieSes;
    }

    @Override
    public UserType getOwnerType() {
        return cookieAut != null || cookieSes != null ? UserType.NORMAL : UserType.ANONYMOUS;
    }
}
