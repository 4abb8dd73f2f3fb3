/*
 * Checked exception with no message or cause; the Boolean.FALSE branch never runs and only
 * references Hack.
 */
package eu.pelnemex.conversations.common.exception;

import com.dodola.rocoo.Hack;

public class NotInitialException extends Exception {
    public NotInitialException() {
        super();
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }
}
