/*
 * Builds a one-line text summary of the app's running tasks from the ActivityManager, keeping a
 * task only when both its base and top activity class names contain "eu". toString does all the
 * work on each call, using the Context given to the constructor.
 */
package eu.pelnemex.conversations.common;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.dodola.rocoo.Hack;

import java.util.List;

/**
 * Activity栈部分打印
 * <p>
 * 返回Activity的栈顺序由高到低，只包含栈底和栈顶Activity类名都含有"eu"的任务 <br>
 * 示例：
 * <blockquote>
 * 
 * <pre>
 * id: 56 , numRunning: 1 , numActivities: 4 , topActivity: .ui.MainActivity , baseActivity: .ui.StartActivity
 * </pre>
 * 
 * </blockquote>
 * 
 */
public class ActivityTaskUtils {
    
    private final Context mContext;
    
    public ActivityTaskUtils(Context context) {
        mContext = context;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }
    
    @Override
    public String toString() {
        // A null Context, a missing ActivityManager or an empty package name yields null rather
        // than an empty string.
        if (mContext == null) {
            return null;
        }
        
        ActivityManager manager = (ActivityManager) mContext
            .getSystemService(Context.ACTIVITY_SERVICE);
        String mPkName = mContext.getPackageName();
        if (manager == null || TextUtils.isEmpty(mPkName)) {
            return null;
        }
        
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(100);
        
        StringBuffer sb = new StringBuffer();
        for (ActivityManager.RunningTaskInfo info : list) {
            // A plain substring test, so any class name with "eu" anywhere passes. Matching tasks
            // are appended back to back with no separator, and with no match the result is an
            // empty string.
            if (info.baseActivity.getClassName().contains("eu") && info.topActivity.getClassName().contains("eu")){
                sb
                    .append("id: " + info.id)
                    .append(" , numRunning: " + info.numRunning)
                    .append(" , numActivities: " + info.numActivities)
                    .append(" , topActivity: " + info.topActivity.getShortClassName())
                    .append(" , baseActivity: " + info.baseActivity.getShortClassName());
            }
        }
        
        return sb.toString();
    }
}
