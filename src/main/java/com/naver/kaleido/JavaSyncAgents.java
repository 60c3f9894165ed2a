package com.naver.kaleido;

/**
 * Creates sync agents that are supported in Java.
 *
 */
public class JavaSyncAgents {
    /**
     * Null until a context is constructed, so the factories throw before initialization.
     */
    private static Class<? extends Context> contextClass;

    private JavaSyncAgents() {
        // Hide constructor so that only static methods can be called
    }


    /**
     * Each call replaces the previously registered class; the last one wins.
     */
    static void init(Class<? extends Context> ctx) {
        contextClass = ctx;
    }
    
    /**
     * Creates a sync agent which is able to sync immediately.
     *
     * @return An agent which is able to sync immediately.
     */
    public static SyncAgent createRealtime() {
        checkInit();

        return new SyncAgentRealtime();
    }
    
    /**
     * Create a sync agent which is able to sync immediately.
     * @param handler Callback handler which is invoked for sync operations.
     * @return An agent which is able to sync immediately.
     */
    public static SyncAgent createRealtime(BasicHandler<OnSync> handler) {
        checkInit();
        
        return new SyncAgentRealtime(handler);
    }
    
    /**
     * Creates a sync agent which is only able to sync manually.
     *
     * @return An agent which is only able to sync manually.
     */
    public static SyncAgent createManual() {
        checkInit();

        return new SyncAgentManual();
    }
    
    /**
     * Throws unless KaleidoManagerImpl accepts the registered context class. The message names
     * that class, or "null" when none is set.
     */
    static void checkInit() {
        if(!KaleidoManagerImpl.checkContext(contextClass)) {
            throw new KaleidoRuntimeException(JavaSyncAgents.class.getName() + " can be used after initializing KaleidoConetxtJava, but " + (contextClass == null ? "null" : contextClass.getSimpleName()));
        }
    }

}
