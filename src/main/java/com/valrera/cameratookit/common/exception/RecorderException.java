/*
 * Checked exception that carries a message and is the base type for recorder errors.
 */
package com.valrera.cameratookit.common.exception;

public class RecorderException extends Exception {

    public RecorderException(String massage){
        super(massage);
    }
}
