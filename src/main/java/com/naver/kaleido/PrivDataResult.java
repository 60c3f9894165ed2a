/*
 * Lists the result codes for data operations, each with a message. A number can be mapped back to
 * its enum value, and a positive code means success while zero or below means an error.
 */
package com.naver.kaleido;

/**
 * Result codes for data operations
 */
class PrivDataResult {

	public enum FullDataResult {
		OK(1, "Success"),
		ERR_NOT_EXIST(-1, "No datatype exists"),
		ERR_NOT_ATTACHED(-3, "datatype is not attached"),
		ERR_NOT_ATTACHED_NO_AUTHORTY(-4, "not permitted for the datatype"),
		ERR_CREATE_KEY_USED(-11, "Key is already used"),
		ERR_CREATE_DUPLICATE_DTUID(-12, "KaleidoDataType UID already exists"),
		ERR_ATTACH_WRONG_TYPE(-23, "Wrong datatype information is provided"),
		ERR_NO_AUTHORITY_TO_READ(-31, "No authority to read"),
		ERR_NO_AUTHORITY_TO_WRITE(-32, "No authority to write"),
		ERR_NO_AUTHORITY_TO_CREATE(-33, "No authority to create"),
		ERR_PROTOCOL_VIOLATION(Integer.MIN_VALUE, "Protocol violation")
		;

		int code;
		String message;
		FullDataResult(int code, String message) {
			this.code = code;
			this.message = message;
		}

		/**
		 * Linear search over the values. An unknown number throws instead of returning null; for
		 * example, fromNum(-32) gives ERR_NO_AUTHORITY_TO_WRITE.
		 */
		public static FullDataResult fromNum(int num) {
			for(FullDataResult result : values()) {
				if(num == result.code) return result;
			}
			throw new KaleidoRuntimeException("There is no FullDataResult such that number " + num);
		}

		public String getMessage() {
			return message;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Of the listed results, only OK has a positive code, so only OK passes.
		 * ERR_PROTOCOL_VIOLATION sits at Integer.MIN_VALUE and counts as an error.
		 */
		public boolean isOK() {
			return code > 0;
		}

		public boolean isError() {
			return code <= 0;
		}
	};
}
