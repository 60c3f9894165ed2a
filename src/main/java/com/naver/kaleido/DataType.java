package com.naver.kaleido;

/**
 * The kinds of {@link KaleidoDataType}.
 *
 * @see KaleidoDataType#getType()
 */
public enum DataType {
    /**
     * {@link KaleidoIntCnt}
     */
    INTCNT,

    /**
     * {@link KaleidoRealCnt}
     */
    REALCNT,

    /**
     * {@link KaleidoVariable}
     */
    VARIABLE,

    /**
     * {@link KaleidoArray}
     */
    ARRAY,

    /**
     * {@link KaleidoHashMap}
     */
    HASHMAP,

    /**
     * {@link KaleidoLinkedList}
     */
    LINKEDLIST
}
