/*
 * Subtype of RecorderException that only passes its message upward, so callers can catch it on its
 * own.
 */
package com.valrera.cameratookit.common.exception;

public class MicUnaccessibleException extends RecorderException {

    public MicUnaccessibleException(String massage){
        super(massage);
    }
}
