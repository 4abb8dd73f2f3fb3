package eu.pelnemex.conversations.model.own;

/**
 * The "result" of /contact/add (Gson key createTime, Unix seconds).
 */
public class TimeInfo {
    private long createTime;

    public long getCreateTime() {
        return createTime;
    }
}
