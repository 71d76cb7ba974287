/*
 * Unchecked exception that the token code throws for a missing secret, bad length fields, a failed
 * digest or an unknown property name, so callers need not declare it.
 */
package com.duowan.yy.sysop.yctoken.exception;

/**
 * YCTokenException
 */
public class YCTokenException  extends RuntimeException{

    private static final long serialVersionUID = 427689987731226066L;

    public YCTokenException() {
    }

    public YCTokenException(String message) {
        super(message);
    }

    public YCTokenException(String message, Throwable cause) {
        super(message, cause);
    }

    public YCTokenException(Throwable cause) {
        super(cause);
    }
}
