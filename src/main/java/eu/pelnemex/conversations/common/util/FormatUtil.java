package eu.pelnemex.conversations.common.util;

/**
 * 格式化工具类
 *
 */
public class FormatUtil {


}
