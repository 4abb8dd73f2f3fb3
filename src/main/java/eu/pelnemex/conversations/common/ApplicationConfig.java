/*
 * Holds only a public, mutable list of TokenInfo entries, which other code sets and reads
 * directly.
 */
package eu.pelnemex.conversations.common;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.model.own.TokenInfo;

import java.util.List;

public class ApplicationConfig {
    public ApplicationConfig() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }
    public List<TokenInfo> tokenInfoList;
}
