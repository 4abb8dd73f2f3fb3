/*
 * Contains only a constructor whose branch never runs, since Boolean.FALSE unboxes to false.
 */
package eu.pelnemex.conversations.common.util;

import com.dodola.rocoo.Hack;

public class RetrofitCallFactory {

    public RetrofitCallFactory() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

}
