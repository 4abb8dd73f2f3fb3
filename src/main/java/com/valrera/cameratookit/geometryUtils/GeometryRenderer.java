package com.valrera.cameratookit.geometryUtils;

/**
 * Base of the geometry renderers; no member of it is used.
 */
public class GeometryRenderer {
}
