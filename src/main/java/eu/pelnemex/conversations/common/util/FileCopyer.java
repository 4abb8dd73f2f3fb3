/*
 * Copies a growing temporary file, path plus ".tmp", into a second file, path plus ".load", piece
 * by piece as the caller reports new offsets. onStart must run first: it records the path, creates
 * the .load file, and sets start to show whether that worked. Each copyPart call copies the bytes
 * between the last copied offset and the given one. The streams are opened on the first call and
 * stay open until close drops them and resets the offset.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FileCopyer {

    private final static String TAG = "FileCopyer";

    private long size = 0;

    private File actualFIle;
    private File tempFile;
    private File loadingFile;
    private Context context;

    private String path;

    private long currentPosition = 0;
    private AsyncTask readTask;

    public FileCopyer(Context context) {
        this.context = context;
    }

    /**
     * True once onStart has set up the file names and the .load file; false if that threw.
     */
    public boolean start = false;

    public void onStart(String savePath, long size) {
        try {
            this.path = savePath;
            this.size = size;

            String tempPath = path + ".tmp";
            String loadPath = path + ".load";

            actualFIle = new File(path);
            tempFile = new File(tempPath);
            loadingFile = new File(loadPath);
            if (!loadingFile.exists()) {
                loadingFile.createNewFile();
            }
            start = true;
        } catch (Exception e) {
            start = false;
        }
    }

    /**
     * Offset in the temp file up to which bytes have been copied; shared by copyPart and close.
     */
    int lastPosition = 0;
    FileInputStream fileReader;
    FileOutputStream fileWriter;

    /**
     * current must not be below lastPosition, or the buffer size is negative and creating the
     * array throws. With lastPosition 0 and current 4096, up to 4096 bytes are read and appended.
     */
    public synchronized void copyPart(long current) throws IOException {

        // Streams are opened lazily. Opening the output without append truncates .load, so the
        // first call after close copies again from byte zero.
        if (fileReader == null) {
            fileReader = new FileInputStream(tempFile);
            fileWriter = new FileOutputStream(path + ".load");
        }
        loadingFile = new File(path + ".load");
        Log.e(TAG, "current is " + current);
        Log.e(TAG, "loading file length " + loadingFile.length());
        Log.e(TAG, "lastposition is " + lastPosition);
        byte[] buffer = new byte[(int) (current - lastPosition)];
        Log.e(TAG, "buffer size is " + buffer.length);
        // When current equals lastPosition, nothing is written and lastPosition stays the same.
        // A read may return fewer bytes than asked while the temp file grows: only those are
        // written, and lastPosition moves by them, so the next call asks for the rest.
        if (buffer.length != 0) {
            int read = fileReader.read(buffer, 0, buffer.length);
            if (read > 0) {
                fileWriter.write(buffer, 0, read);
                fileWriter.flush();
                lastPosition += read;
            }
        }

    }

    /**
     * Resets the offset and drops both streams, so the next copyPart reopens them.
     */
    public void close() {
        lastPosition = 0;
        try {
            fileReader.close();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fileWriter = null;
        fileReader = null;
    }


    private void copyTempFile(String path) throws IOException {
        if (path == null || path.endsWith("")) {
            return;
        }
        String tempPath = path + ".tmp";
        String loadPath = path + ".load";

        File tempfile = new File(tempPath);
        File loadfile = new File(loadPath);

        FileInputStream in = new FileInputStream(tempfile);
        BufferedReader reader = new BufferedReader(new FileReader(tempfile));

    }
}
