/*
 * Reads an HLS-style playlist from disk and builds an ordered list of its segment files, each
 * paired with its duration. The static loader reads every line first. For each line starting with
 * "#EXTINF:", it takes the duration from that line and the segment path from the next line,
 * resolved against the playlist's directory. Loads are serialized on the class lock, and the
 * result is read through index getters or listParts.
 */
package eu.pelnemex.conversations.video;

import android.util.Pair;

import com.dodola.rocoo.Hack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class M3u8 {
    /**
     * m3u8 文件本身
     * */
    private File m3u8File;

    /**
     * ts 切片内容
     * */
    private List<Pair<File, Float>>  tsPartList = new ArrayList<>();

    private M3u8(String m3u8FilePath) {
        m3u8File = new File(m3u8FilePath);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    private void loadTs() {

    }

    /**
     * 加载m3u8文件并且读取每一个ts part的文件
     * */
    public static M3u8 loadM3u8File(String m3u8FilePath) throws FileNotFoundException {
        synchronized (M3u8.class) {
            FileInputStream is = null;
            BufferedReader reader = null;
            M3u8 m3;
            try {
                m3 = new M3u8(m3u8FilePath);
                is = new FileInputStream(m3u8FilePath);
                reader = new BufferedReader(new InputStreamReader(is));
                List<String> m3u8PathList = new ArrayList<>();
                String temp;
                try {
                    // A read error ends this loop after printing its trace, and the lines read
                    // before it are still parsed below.
                    while ((temp = reader.readLine()) != null) {
                        m3u8PathList.add(temp);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < m3u8PathList.size(); i++) {
                    if (m3u8PathList.get(i).startsWith("#EXTINF:")) {
                        // Drops the 8-character tag and the last character, so "#EXTINF:9.5,"
                        // gives 9.5; a title after the comma makes the number parse fail.
                        float eachTsDuration = Float.valueOf(m3u8PathList.get(i).substring(8, m3u8PathList.get(i).length() - 1));
                        // A tag on the final line makes this index run past the list and fail.
                        String eachTsPath = m3u8PathList.get(i + 1);
                        String oneTsPath = new StringBuilder().append(m3.m3u8File.getParent()).append("/").append(eachTsPath).toString();
                        File eachTsFile = new File(oneTsPath);
                        if (!eachTsFile.exists()) {
                            throw new FileNotFoundException("ts part " + oneTsPath + " missed");
                        }
                        m3.tsPartList.add(new Pair<>(eachTsFile, eachTsDuration));
                    }
                }

            } catch (Exception e) {
                // Every failure, including a missing playlist, a bad number or a missing segment,
                // leaves as FileNotFoundException carrying only the original message.
                throw new FileNotFoundException(e.getMessage());
            } finally {
                try {
                    if (null != is) {
                        is.close();
                    }
                    if (null != reader) {
                        reader.close();
                    }
                } catch (Exception e) {

                }
            }
            return m3;
        }
    }

    public File getTsFile(int index) {
        return tsPartList.get(index).first;
    }

    public float getTsDuration(int index) {
        return tsPartList.get(index).second;
    }

    public List<Pair<File, Float>> listParts() {
        // Returns the internal list itself, so changes made by callers alter this playlist.
        return tsPartList;
    }
}
