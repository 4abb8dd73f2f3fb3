/*
 * Pairs a voice clip's UrlInfo with an integer time span; both fields are public and filled by the
 * constructor.
 */
package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;

public class VoiceInfo {
    public UrlInfo urlInfo;
    public int timeSpan;
    public VoiceInfo(UrlInfo urlInfo,int timeSpan) {
        this.urlInfo = urlInfo;
        this.timeSpan = timeSpan;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }
}
