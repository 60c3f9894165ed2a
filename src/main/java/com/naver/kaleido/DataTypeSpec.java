package com.naver.kaleido;

/**
 * The specification of a {@link KaleidoDataType}: the classes of its keys and values, and its
 * size. A part that does not apply is null.
 *
 * @see KaleidoDataType#getTypeSpec()
 */
public interface DataTypeSpec {

    /**
     * @return the class of the keys, or null
     */
    Class<?> getKeyClass();

    /**
     * @return the class of the values, or null
     */
    Class<?> getValueClass();

    /**
     * @return the size, or null
     */
    Integer getSize();
}
