package eu.pelnemex.conversations;

import android.app.ActivityManager;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.io.File;
import java.lang.reflect.Field;

import com.umeng.message.PushAgent;

import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.PathUtil;
import eu.pelnemex.conversations.persistance.DatabaseBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android gives every app and Robolectric leaves out: a native library folder
 * (Fresco's SoLoader reads it), and Fresco without its native code. Robolectric instantiates this instead
 * of the manifest's application (robolectric.properties), for the tests and for the start alike.
 */
public class HostApplication extends ConversationApplication {
    @Override
    public void onCreate() {
        File lib = new File(getCacheDir(), "nativelib");
        lib.mkdirs();
        getApplicationInfo().nativeLibraryDir = lib.getPath();
        // Retrofit picks its platform once, from java.vm.name: on Android ("Dalvik") it answers on the main
        // thread, as the app's callbacks expect; elsewhere on OkHttp's threads.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // A new process has its own singletons: drop those an earlier test's app left bound to its context.
        try {
            for (Field single : new Field[]{DatabaseBackend.class.getDeclaredField("instance"),
                    PushAgent.class.getDeclaredField("sInstance")}) {
                single.setAccessible(true);
                single.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        // Fresco as the host can run it, in place of the app's set-up whose native libraries the host can't load:
        // a phone's memory class (its bitmap cache size) and Java-only memory and decoding.
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setMemoryClass(256);
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMainDiskCacheConfig(DiskCacheConfig.newBuilder(this)
                        .setBaseDirectoryPath(new File(PathUtil.getConversationsCacheImageDirectory())).build())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
