package com.valrera.cameratookit.scrawl;

/**
 * Text item of a DrawPoint; the pen view draws no text, so it holds nothing.
 */
public class DrawPenStr {
}
