package eu.pelnemex.conversations;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's part of FileObserver as a device's inotify gives it, which Robolectric's own shadow
 * lacks: CREATE when a file appears in the folder and CLOSE_WRITE once no descriptor of this
 * process (/proc/self/fd) holds it any more. Files there before startWatching are left out.
 * Events that happened before stopWatching are still delivered, as the kernel has queued them.
 */
@Implements(FileObserver.class)
public class DeviceFileObserver {
    @RealObject
    private FileObserver real;
    private File dir;
    private int mask;
    private final Set<String> known = new HashSet<>();
    private final Set<String> open = new HashSet<>();
    private volatile Thread thread;

    @Implementation
    protected void __constructor__(String path, int mask) {
        this.dir = new File(path);
        this.mask = mask;
    }

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        __constructor__(files.get(0).getPath(), mask);
    }

    @Implementation
    protected synchronized void startWatching() {
        if (thread != null) {
            return;
        }
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            known.add(names[i]);
        }
        thread = new Thread(() -> {
            while (thread == Thread.currentThread()) {
                poll();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "FileObserver");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void stopWatching() {
        poll();
        thread = null;
    }

    private synchronized void poll() {
        Set<String> held = new HashSet<>();
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; fds != null && i < fds.length; i++) {
            try {
                Path target = Files.readSymbolicLink(fds[i].toPath());
                if (dir.getCanonicalPath().equals(String.valueOf(target.getParent()))) {
                    held.add(target.getFileName().toString());
                }
            } catch (Exception e) {
                // closed meanwhile
            }
        }
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (known.add(names[i])) {
                open.add(names[i]);
                fire(FileObserver.CREATE, names[i]);
            }
        }
        for (String name : new HashSet<>(open)) {
            if (!held.contains(name)) {
                open.remove(name);
                fire(FileObserver.CLOSE_WRITE, name);
            }
        }
    }

    private void fire(int event, String name) {
        if ((mask & event) != 0) {
            real.onEvent(event, name);
        }
    }
}
