/*
 * Exposes settings as public static getters and setters, each of which forwards to Config.Kaleido,
 * where the values are held; nothing is stored in this class.
 */
package com.naver.kaleido;

public class KaleidoConfig {
    public static boolean getInMemoryStorage() {
        return Config.Kaleido.getInMemoryStorage();
    }

    public static void setInMemoryStorage(boolean inMemoryStorage) {
        Config.Kaleido.setInMemoryStorage(inMemoryStorage);
    }

    public static String getApiGwConsumerId() {
        return Config.Kaleido.getApiGwConsumerId();
    }

    public static void setApiGwConsumerId(String apiGwConsumerId) {
        Config.Kaleido.setApiGwConsumerId(apiGwConsumerId);
    }

    /**
     * The public name refers to an operation buffer, but the value read and written here is the
     * local buffer setting of Config.Kaleido.
     */
    public static int getMaxLocalOperationBuffer() {
        return Config.Kaleido.getMaxLocalBuffer();
    }

    public static void setMaxLocalOperationBuffer(int maxLocalOperationBuffer) {
        Config.Kaleido.setMaxLocalBuffer(maxLocalOperationBuffer);
    }

    public static String getEnvironment(){
        return Config.Kaleido.getEnvironment();
    }
    public static void setEnvironment(String environment){
        Config.Kaleido.setEnvironment(environment);
    }
}
