package com.naver.kaleido;

/**
 * Class for validating Kaleido module in Java environment.
 *  
 * If you use Kaleido in Java, initialize Kaleido with this class. <p>
 * This class must be initialized first to be used.
 */
public final class JavaContext extends JavaContextImpl {
    
    /**
     * Create a context to initialize Kaleido.  
     * @param resourcePathRelatedClass Class to load a resource relative to. 
     */
    public JavaContext(Class resourcePathRelatedClass) {
        // Config resource paths are resolved relative to this class.
        super(resourcePathRelatedClass);
    }

    /**
     * Create a context to initialize Kaleido.
     */
    public JavaContext() {
        // With no class given, config resources resolve against JavaContextImpl.
        super(null);
    }
}
