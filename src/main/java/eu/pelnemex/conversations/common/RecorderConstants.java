package eu.pelnemex.conversations.common;

import android.util.Pair;

import java.util.Arrays;
import java.util.List;

public class RecorderConstants {
    /**
     * Live camera filters in swipe order: the config handed to CameraGLTextureView.setFilterWithConfig
     * and the name shown on screen. Index 0 is applied when the camera opens.
     */
    public static final List<Pair<String, String>> effectConfigsPair = Arrays.asList(
            new Pair<>("", "Original"),
            new Pair<>("@adjust saturation 0", "Mono"),
            new Pair<>("@adjust saturation 1.5", "Vivid"),
            new Pair<>("@adjust whitebalance 0.3 1", "Warm"),
            new Pair<>("@adjust whitebalance -0.3 1", "Cool"));
}
