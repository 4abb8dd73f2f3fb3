package eu.pelnemex.conversations;

import java.io.File;
import java.lang.reflect.Field;

import com.umeng.message.PushAgent;

import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.persistance.DatabaseBackend;

/**
 * The host's part that Android gives every app and Robolectric leaves out: a native library folder
 * (Fresco's SoLoader reads it). Robolectric instantiates this instead of the manifest's application
 * (robolectric.properties), for the tests and for the start alike.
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
    }
}
