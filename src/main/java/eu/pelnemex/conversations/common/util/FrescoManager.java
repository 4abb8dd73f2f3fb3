/*
 * Initializes Fresco at most once until onCreate clears the flag, pointing its main disk cache at
 * the directory from PathUtil.getConversationsCacheImageDirectory().
 */
package eu.pelnemex.conversations.common.util;

import android.app.Application;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;

public class FrescoManager {

    private static boolean isFrescoInitialize = false;

    public static void onCreate() {
        // Clearing the flag lets the next initializeFresco call run the initialization again.
        isFrescoInitialize = false;
    }

    public static void initializeFresco(Application application) {
        // The check and the flag update run under the class lock, so concurrent callers start only
        // one initialization.
        synchronized (FrescoManager.class) {
            if (!isFrescoInitialize) {
                DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(application)
                        .setBaseDirectoryPath(new File(PathUtil.getConversationsCacheImageDirectory()))
                        .build();

                Fresco.initialize(application,
                        ImagePipelineConfig.newBuilder(application)
                                .setMainDiskCacheConfig(diskCacheConfig)
                                .build());
                isFrescoInitialize = true;
            }
        }
    }
}
