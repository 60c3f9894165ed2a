package com.naver.kaleido;

/**
 * Authentication information of the owner of a {@link KaleidoClient}.
 *
 * @see MasterAuth
 * @see NaverCookie
 * @see NaverOauth
 * @see Neoid
 */
public abstract class Authentication {

    private BasicHandler<OnAuthFail> handler;

    /**
     * The owner type this authentication gives; it does not change for an instance.
     */
    public abstract UserType getOwnerType();

    public BasicHandler<OnAuthFail> getHandler() {
        return handler;
    }

    /**
     * Sets the handler that is called when this authentication fails.
     */
    public void setHandler(BasicHandler<OnAuthFail> handler) {
        this.handler = handler;
    }
}
