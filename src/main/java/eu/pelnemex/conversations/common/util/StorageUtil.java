/*
 * Keeps locally stored message files within limits. It reports free external storage and sums the
 * storage size of every message the database returns. A background task clears the files of any
 * message holding a file older than the expiry age. If the total is still at or over the cap, it
 * then clears messages oldest first until the total drops below. The single enum instance
 * remembers when cleanup last started, so checkAndClearStorage launches a task at most once per
 * interval.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.persistance.DatabaseBackend;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public enum StorageUtil {
    INSTANCE;
    private static final String TAG = "StorageUtil";
    /**
     * 50 MiB; isStorageEnough needs strictly more free bytes than this.
     */
    private static final long minAvailableSize = 50 * 1024 * 1024;// 最小存储空间 50M
    /**
     * 1 GiB cap on the summed message storage size; 1024*1024*1024 = 1073741824 still fits in an
     * int before it is widened to long.
     */
    private static final long maxVideoSize = 1024 * 1024 * 1024;// 最大存储空间 1G
    /**
     * Expiry age in milliseconds. 1000*60*60*24*3 = 259200000 is computed in int arithmetic and
     * fits, but the same expression for 25 days or more would overflow before widening.
     */
    private static final long localVideoExpiredSize = 1000 * 60 * 60 * 24 * 3;// 文件过期时间 默认为3天
    /**
     * The 12L forces long arithmetic, giving 43200000 ms.
     */
    private static final long clearSeparationTime = 12L * 60 * 60 * 1000;// 清理时间间隔 12小时
    /**
     * Start time of the last cleanup in epoch milliseconds; it begins at 0, so the first check
     * after start always passes.
     */
    private long clearTime;

    /**
     * Holds the most recently started cleanup task until its doInBackground ends.
     */
    private AsyncTask clearTask;

    StorageUtil() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    //获取可用存储空间
    public long readAvailableSize() {
        long blockSize, totalBlocks, availableBlocks;

        // Without mounted external storage the method returns 0, which makes isStorageEnough
        // false.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // The long getters exist from API 18 on; below that, the int results are stored in
            // long variables, so the multiplications below are still done in long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                availableBlocks = stat.getAvailableBlocks();

            }
            Log.e(TAG, "block大小:" + blockSize + ",block数目:" + totalBlocks + ",总大小:" + totalBlocks * blockSize / 1024 + "KB");
            Log.e(TAG, "可用的block数目：:" + availableBlocks + ",剩余空间:" + availableBlocks * blockSize / 1024 + "KB");
            // Example: 100000 available blocks of 4096 bytes give 409600000 bytes.
            return availableBlocks * blockSize;
        }
        return 0;
    }

    public boolean isStorageEnough() {

        return readAvailableSize()>minAvailableSize;
    }

    public long getPrivateVideoSize(Context context){
        // Returns the sum of getStorageSize over every message; a null or empty list gives 0.
        List<Message> messages = DatabaseBackend.getInstance(context).getAllMessages();
        long size = 0;
        if (messages != null) {
            for (Message message : messages) {
                size+=message.getStorageSize();
            }
            Log.e(TAG, "视频总大小:" + size + "B");
            return size;
        }

        return 0;
    }
    public void checkAndClearStorage(final Context context) {
        // The window is measured from the last start, not the last finish, and the timestamp is
        // set before the task is built, so even a failed run waits out the full 12 hours.
        if (System.currentTimeMillis() - clearTime > clearSeparationTime) {
            Log.e(TAG, "checkAndClearStorage");
            clearTime = System.currentTimeMillis();
            clearTask = new AsyncTask() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        // A message is cleared as soon as any one of its files is older than the
                        // expiry age, and break skips its remaining files. Example: a file
                        // modified 4 days ago exceeds 3 days.
                        List<Message> messages = DatabaseBackend.getInstance(context).getAllMessages();
                        for (Message message : messages) {
                            for (File file : message.getFiles()) {
                                if (System.currentTimeMillis() - file.lastModified() > localVideoExpiredSize) {
                                    message.clearFile();
                                    break;
                                }
                            }
                        }
                        // getPrivateVideoSize queries the database again instead of summing the
                        // list held here.
                        if (getPrivateVideoSize(context)>=maxVideoSize){
                            for (Message message : messages) {
                                for (File file : message.getFiles()) {
                                    if (System.currentTimeMillis() - file.lastModified() > localVideoExpiredSize) {
                                        message.clearFile();
                                        break;
                                    }
                                }
                            }
                            // Sorts by getTimeSent ascending, so the loop below starts with the
                            // oldest message.
                            Collections.sort(messages, new Comparator<Message>() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Hack.class);
                                    }
                                }

                                @Override
                                public int compare(Message o1, Message o2) {

                                    // Compares explicitly instead of subtracting, so large long
                                    // differences cannot overflow an int result.
                                    return (o1.getTimeSent()>o2.getTimeSent())?1:(o1.getTimeSent()==o2.getTimeSent()?0:-1);
                                }
                            });

                            // oldest first, until the stored size is back under the limit
                            Iterator<Message> iterator = messages.iterator();
                            // Each pass clears one message and then re-queries the total; if the
                            // total never falls below the cap, every message gets cleared.
                            while (iterator.hasNext()) {
                                iterator.next().clearFile();
                                if (getPrivateVideoSize(context)<maxVideoSize){
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends the cleanup early and is only logged; this includes a
                        // null list from getAllMessages, which fails on the first loop.
                        Log.e(TAG, "checkAndClearStorage failed", e);
                    }
                    // Reached both on success and after a logged exception.
                    clearTask = null;
                    return null;
                }
            };
            // AsyncTask.execute must be called on the main thread, so checkAndClearStorage must be
            // too.
            clearTask.execute();

        }
    }
}
