/*
 * Holds the host, port and path format for the request endpoint and for the push endpoint. Two
 * shared instances, one per environment, are built once and handed out by the static getters. Each
 * setter changes the instance in place, so a change made through a getter's result is seen by
 * every later caller of that getter. validateFields fails on the first of the six settings that is
 * null.
 */
package com.naver.kaleido;

/** 
 * Kaleido 서버와의 접속을 위한 정보들을 담고 있는 class와 get/set 메소드 정의 
 */
class EnvironmentInformation {
    
    /**
     * The single shared instance returned by getRealEnvInfo; the getter returns it without
     * copying, so setters called on it affect every holder.
     */
    private static final EnvironmentInformation REAL_ENV = new EnvironmentInformation(
            "gateway.example", 
            443, 
            "/{0}/{1}/v{2}/workspaces/{3}/requests/{4}", 
            "push.example", 
            443, 
            "/v{0}/workspaces/{1}/connection");
    private static final EnvironmentInformation DEV_ENV = new EnvironmentInformation(
            "staging-gateway.example", 
            443, 
            "/{0}/{1}/v{2}/workspaces/{3}/requests/{4}", 
            "staging-push.example", 
            443, 
            "/v{0}/workspaces/{1}/connection");
    

    /**
     * These initial values are always replaced by the constructor, which is private and the only
     * way instances are made.
     */
    private String  RequestHost = "staging-gateway.example";
    private Integer RequestPort = 443;
    /**
     * Uses five positional placeholders, {0} to {4}; the push format uses only {0} and {1}.
     */
    private String  RequestAddressFormat = "/{0}/{1}/v{2}/workspaces/{3}/requests/{4}";
    
    private String  PushHost = "staging-push.example";
    private Integer PushPort = 443;
    private String  PushAddressFormat = "/v{0}/workspaces/{1}/connection";

    private EnvironmentInformation(String requestHost, Integer requestPort, String requestAddressFormat, 
            String pushHost, Integer pushPort, String pushAddressFormat){
        this.RequestHost = requestHost;
        this.RequestPort = requestPort;
        this.RequestAddressFormat = requestAddressFormat;
        this.PushHost = pushHost;
        this.PushPort = pushPort;
        this.PushAddressFormat = pushAddressFormat;
    }
    
    public static EnvironmentInformation getRealEnvInfo(){
        return REAL_ENV;
    }

    public static EnvironmentInformation getDevEnvInfo(){
        return DEV_ENV;
    }

    public String getRequestHost(){
        return RequestHost;
    }

    public void setRequestHost(String host){
        RequestHost = host;
    }

    public Integer getRequestPort(){
        return RequestPort;
    }

    public void setRequestPort(Integer port){
        RequestPort = port;
    }

    public String getRequestAddressFormat(){
        return RequestAddressFormat;
    }

    public void setRequestAddressFormat(String format){
        RequestAddressFormat = format;
    }

    public String getPushHost(){
        return PushHost;
    }

    public void setPushHost(String host){
        PushHost = host;
    }

    public Integer getPushPort(){
        return PushPort;
    }

    public void setPushPort(Integer port){
        PushPort = port;
    }

    public String getPushAddressFormat(){
        return PushAddressFormat;
    }

    public void setPushAddressFormat(String format){
        PushAddressFormat = format;
    }

    /**
     * Checks the settings in a fixed order, request settings first, and throws at the first null,
     * so each call reports only one missing setting.
     */
    public void validateFields(){
        if (RequestHost == null) {
            throw new KaleidoRuntimeException("RequestHost is not set. Please check 'RequestHost' in 'BuildEnv'");
        }
        if (RequestPort == null) {
            throw new KaleidoRuntimeException("RequestPort is not set. Please check 'RequestPort' in 'BuildEnv'");
        }
        if (RequestAddressFormat == null) {
            throw new KaleidoRuntimeException("RequestAddressFormat is not set. Please check 'RequestAddressFormat' in 'BuildEnv'");
        }
        if (PushHost == null) {
            throw new KaleidoRuntimeException("PushHost is not set. Please check 'PushHost' in 'BuildEnv'");
        }
        if (PushPort == null) {
            throw new KaleidoRuntimeException("PushPort is not set. Please check 'PushPort' in 'BuildEnv'");
        }
        if (PushAddressFormat == null) {
            throw new KaleidoRuntimeException("PushAddressFormat is not set. Please check 'PushAddressFormat' in 'BuildEnv'");
        }
    }
}
