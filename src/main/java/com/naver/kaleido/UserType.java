/*
 * Lists user kinds, each with a lower-case string code that the of method matches
 * case-insensitively.
 */
package com.naver.kaleido;

public enum UserType {
    ANONYMOUS("anonymous"),
    NORMAL("normal"),
    MASTER("master");

    private String code;

    UserType(String code) {
        this.code = code;
    }

    public String code() { return this.code; }

    /**
     * Throws KaleidoRuntimeException when no code matches, and also when the code is null.
     */
    public static UserType of(String code) {
        for (UserType c : UserType.values()) {
            if (c.code.equalsIgnoreCase(code)) {
                return c;
            }
        }
        throw new KaleidoRuntimeException("No enum constant (code: " + code + ")");
    }
}
