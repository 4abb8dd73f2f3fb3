/*
 * Tests VoiceRecorder and CancelableOpusPlayer against paced, simulated host audio. hostAudio
 * installs a microphone source that fills each read with a 440 Hz sine at 16 kHz and sleeps as
 * long as that audio lasts. It also adds a speaker listener that counts written PCM bytes and
 * sleeps in proportion, so recording and playback take real time. A player state listener logs
 * "path true" and "path false" events. record drives the singleton recorder for a given time and
 * returns the clip path, and release removes the audio hooks after each test.
 */
package eu.pelnemex.conversations.utils;

import android.net.Uri;
import android.os.Environment;

import com.valrera.speechtookit.OpusPlayer;
import com.valrera.speechtookit.OpusTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.common.util.CancelableOpusPlayer;
import eu.pelnemex.conversations.ui.adapter.MessageAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 20: record a voice clip from the host's microphone, play it back through the host's speaker. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Written by the speaker listener and read by the test thread while waiting, hence volatile.
     */
    private volatile long playedBytes;

    /** The host's audio, paced like a device: the microphone gives a 440 Hz sine, the speaker takes PCM in real time. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        playedBytes += data.length;
        // Sleep is bytes divided by bytes per second for 16-bit PCM, e.g. 3,840 bytes of mono 48
        // kHz audio gives 3840*1000/(2*1*48000) = 40 ms.
        sleep(data.length * 1000L / (2L * format.getChannelCount() * format.getSampleRate()));
    };

    @Before
    public void hostAudio() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // duplicate shares the content but has its own byte order and position, so the
                // absolute little-endian puts leave the caller's buffer position alone.
                ByteBuffer pcm = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                // i + 1 < size keeps each 16-bit write inside the request; sample carries over
                // between reads, so the sine continues smoothly, with a period of 16000/440 ≈ 36
                // samples and an amplitude of 8000.
                for (int i = 0; i + 1 < size; i += 2) {
                    pcm.putShort(i, (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000)));
                }
                // Mono 16-bit at 16 kHz is 32,000 bytes per second, so a 640-byte read sleeps 20
                // ms.
                sleep(size * 1000L / (2 * 16000));
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        // The overrides turn state changes into logged strings; onRelease does nothing.
        CancelableOpusPlayer.INSTANCE.setStateChangeListener(new CancelableOpusPlayer.VoicePlayerStateChangeListener(new MessageAdapter.ViewHolder(), null) {
            @Override
            public void onStateChanged(String fileName, boolean play) {
                events.add(fileName + " " + play);
            }

            @Override
            public void onRelease() {
            }
        });
    }

    @After
    public void release() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsTwoSecondsAsOggOpus() throws Exception {
        String path = record(2000);
        // The opusinfo check runs only where that tool is installed; the file must parse as one
        // Opus stream with a length starting 0m:0.
        if (new File("/usr/bin/opusinfo").canExecute()) {
            Process info = new ProcessBuilder("opusinfo", path).redirectErrorStream(true).start();
            String out = new String(info.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(out, 0, info.waitFor());
            assertTrue(out, out.contains("Opus stream 1") && out.contains("Playback length: 0m:0"));
        }
        OpusTool tool = new OpusTool();
        assertEquals(1, tool.isOpusFile(path));
        assertEquals(1, tool.openOpusFile(path));
        // The division by 48000 treats the total as samples at Opus's 48 kHz decode rate: 96,000
        // samples is 2.0 s, and ±0.25 s allows for start and stop latency.
        double seconds = tool.getTotalPcmDuration() / 48000.0;
        tool.closeOpusFile();
        assertEquals(2.0, seconds, 0.25);
    }

    /** Rules: a second record while recording is ignored (one file, the first one); stop while idle gives null. */
    @Test
    public void secondRecordIsIgnoredAndStopWhileIdleGivesNull() throws Exception {
        VoiceRecorder recorder = VoiceRecorder.INSTANCE;
        // The singleton keeps its state across tests, so it is set to IDLE before stopRecord must
        // give null.
        recorder.state = VoiceRecorder.RECORD_STATE.IDLE;
        assertNull(recorder.stopRecord());
        File dir = new File(Environment.getExternalStorageDirectory(), "zjrecorder");
        // The count is 0 if zjrecorder does not exist yet; exactly one more file afterwards shows
        // the second recordVoice opened nothing.
        int files = dir.exists() ? dir.list().length : 0;
        recorder.recordVoice();
        recorder.recordVoice();
        assertEquals(VoiceRecorder.RECORD_STATE.RECORDING, recorder.state);
        Thread.sleep(300);
        Uri uri = recorder.stopRecord();
        assertEquals(files + 1, dir.list().length);
        assertTrue(new File(uri.getPath()).length() > 0);
        assertEquals(VoiceRecorder.RECORD_STATE.SUCCEED, recorder.state);
        // After a stop the state is SUCCEED, and a further stop gives null again.
        assertNull(recorder.stopRecord());
    }

    @Test
    public void playsClipToTheEnd() throws Exception {
        String path = record(1000);
        // One second of 16-bit mono PCM at 48 kHz is 96,000 bytes; 15% accepts 81,600 to 110,400
        // played bytes.
        long clipBytes = 48000L * 2;
        CancelableOpusPlayer.INSTANCE.play(path);
        assertTrue(Host.waitFor(() -> events.contains(path + " false"), 5000));
        // Exactly one start event then one stop event, in that order.
        assertEquals(Arrays.asList(path + " true", path + " false"), events);
        assertEquals(clipBytes, playedBytes, clipBytes * 0.15);
    }

    @Test
    public void playingTheSamePathAgainStops() throws Exception {
        String path = record(1000);
        CancelableOpusPlayer.INSTANCE.play(path);
        assertTrue(Host.waitFor(() -> events.contains(path + " true"), 2000));
        // Playing the same path again stops it before play returns; under half the clip (48,000
        // bytes) may have reached the speaker.
        CancelableOpusPlayer.INSTANCE.play(path);
        assertFalse(OpusPlayer.getInstance().isWorking());
        assertTrue(Host.waitFor(() -> events.contains(path + " false"), 2000));
        assertTrue(playedBytes < 48000L * 2 / 2);
    }

    /**
     * The paced microphone makes the clip about millis long; the SUCCEED check fails here rather
     * than later at a null Uri.
     */
    private static String record(long millis) throws InterruptedException {
        VoiceRecorder.INSTANCE.recordVoice();
        Thread.sleep(millis);
        Uri uri = VoiceRecorder.INSTANCE.stopRecord();
        assertEquals(VoiceRecorder.RECORD_STATE.SUCCEED, VoiceRecorder.INSTANCE.state);
        return uri.getPath();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so code further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
