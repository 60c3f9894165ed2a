package com.naver.kaleido;

/**
 * The handler of the operations that other clients apply to a {@link KaleidoDataType}.
 *
 * <p>Each data type declares its own OperationHandler extending this one, for example
 * {@link KaleidoIntCnt.OperationHandler}.</p>
 *
 * @see KaleidoDataType#setRemoteOperationHandler(OperationHandler)
 */
public interface OperationHandler {
}
