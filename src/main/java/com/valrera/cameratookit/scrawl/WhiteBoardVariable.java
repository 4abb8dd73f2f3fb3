package com.valrera.cameratookit.scrawl;

public class WhiteBoardVariable {
    /**
     * Pen colours, the same as the colour buttons (color1btn_* .. color3btn_*).
     */
    public static class Color {
        public static final int SCRAWLCOLOR1 = 0xFFF44336;
        public static final int SCRAWLCOLOR2 = 0xFFFFEB3B;
        public static final int SCRAWLCOLOR3 = 0xFF2196F3;
    }
}
