/*
 * Lists the detailed lifecycle states of a data object, each with its own byte code, and folds
 * them into the coarser DataTypeState set. fromCode turns a code back into its state, and
 * getDataState gives the coarser view.
 */
package com.naver.kaleido;

enum FullDataState {    
    
    ATTACHING((byte)0),
    LOCALLY_STORED((byte)1),
    LOCAL_DELETING((byte)2),
    /**
     * Codes are not contiguous (3 and 5 to 10 are unused), so a code cannot serve as an ordinal
     * index.
     */
    ATTACHING_OR_CREATING((byte)4),
    ATTACHED((byte)11),
    DETACHING((byte)12),
    DELETING((byte)13),
    MEMORY_ONLY((byte)21),             // SQLite Storage 사용 하지 않고, memory에만 객체 상태 유지
    UNLOADED((byte)22),                // unload가 일어난 객체 
    ;
    
    private final byte code;
    
    FullDataState(byte code) {
        this.code = code;
    }
    
    /**
     * Scans all constants in turn and compares the int with each widened byte code; an unknown
     * code throws instead of returning null.
     */
    public static FullDataState fromCode(int code) {
        for(FullDataState e : FullDataState.values()) { 
            if(e.code == code) return e;
        }
        throw new KaleidoRuntimeException("Invalid data state code");
    }

    public byte getCode() {
        return code;
    }
    
    public DataTypeState getDataState() {
    	switch(this) {
    	case LOCALLY_STORED:
    	    return DataTypeState.LOCALLY_STORED;
    	    
    	case ATTACHING:
    	case ATTACHING_OR_CREATING:
    	    return DataTypeState.ATTACHING;
    	    
    	case ATTACHED:
    	case DELETING:
    	    return DataTypeState.ATTACHED;
    	    
    	case LOCAL_DELETING:
    	case MEMORY_ONLY:
    	case DETACHING:
    	    return DataTypeState.MEMORY_ONLY;
    	    
    	case UNLOADED:
    	    return DataTypeState.UNLOADED;
    	}
    	
    	// No current constant reaches this line, but Java requires a return after a switch over an
    	// enum.
    	return DataTypeState.MEMORY_ONLY;
    }

}
