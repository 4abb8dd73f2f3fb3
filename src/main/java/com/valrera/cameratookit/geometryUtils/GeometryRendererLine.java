package com.valrera.cameratookit.geometryUtils;

/**
 * 线体数据的渲染器
 */
public class GeometryRendererLine extends GeometryRenderer {

}
