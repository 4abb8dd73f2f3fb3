/*
 * Returns a fixed string literal from its one method.
 */
package eu.pelnemex.conversations.ui;

public class HelloHack {

    public String showHello() {
        return "补丁version3";
    }
}
