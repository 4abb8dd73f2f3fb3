package com.valrera.cameratookit.scrawl;

/**
 * Element of WhiteBoardPoints; no member of it is used.
 */
public class WhiteBoardPoint {
}
