/*
 * Holds the four NEOID credentials given at construction, which never change afterwards. The owner
 * type depends on the access token alone: a null token gives ANONYMOUS and any other gives NORMAL.
 * The service id, service key and consumer key play no part in that choice.
 */
package com.naver.kaleido;

/**
 * Authentication with a NEOID service and an access token. Without an access token the owner is
 * anonymous.
 */
public class Neoid extends Authentication {

    private final String serviceId;
    private final String serviceKey;
    private final String consumerKey;
    private final String accessToken;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public Neoid(String serviceId, String serviceKey, String consumerKey, String accessToken) {
        this.serviceId = serviceId;
        this.serviceKey = serviceKey;
        this.consumerKey = consumerKey;
        this.accessToken = accessToken;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public UserType getOwnerType() {
        return accessToken != null ? UserType.NORMAL : UserType.ANONYMOUS;
    }
}
