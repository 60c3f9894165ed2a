package com.naver.kaleido;

/**
 * Kaleido library 내 runtime error exception class
 *
 * <pre>
 * KaleidoRuntimeException은 runtime error를 처리하기 위한 class이다.
 * 함수 사용 순서 오류(init() 미호출), 잘못된 인증 정보 등의 경우에 발생된다.
 *
 * 조건이 맞지 않을 때 exception을 발생시켜야 할 경우, throw new KaleidoRuntimeException()을 호출하면 된다.
 * </pre>
 */
public final class KaleidoRuntimeException extends RuntimeException {
  public KaleidoRuntimeException() {
    super();
  }

  /**
   * This exception is unchecked, so a wrapped checked exception propagates without a throws
   * clause. The cause remains available through getCause().
   */
  public KaleidoRuntimeException(Exception e) {
    super(e);
  }

  public KaleidoRuntimeException(String msg) {
    super(msg);
  }
}
