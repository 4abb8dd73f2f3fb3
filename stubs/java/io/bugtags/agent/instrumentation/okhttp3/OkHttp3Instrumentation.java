// Stand-in for the Bugtags agent's io.bugtags.agent.instrumentation.okhttp3.OkHttp3Instrumentation
// (not served by any registry here): no network monitoring, it just builds the plain request.
package io.bugtags.agent.instrumentation.okhttp3;

import okhttp3.Request;

public class OkHttp3Instrumentation {

    public static Request build(Request.Builder builder) {
        return builder.build();
    }
}
