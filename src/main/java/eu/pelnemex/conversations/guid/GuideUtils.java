/*
 * Decides whether a named guide should still be shown, using a flag stored through PreferenceUtils
 * for every guide except MOBILE_NET_PLAY.
 */
package eu.pelnemex.conversations.guid;

import android.content.Context;

import eu.pelnemex.conversations.ui.friends.setting.PreferenceUtils;

public class GuideUtils {
	private static Boolean needGuideMobileNetPlay = Boolean.TRUE;

	public static boolean needGuide(Context context, String guide) {
		// The mobile network playback guide is shown once per process, not persisted
		if (guide.equals(Guide.MOBILE_NET_PLAY.name())) {
			synchronized (needGuideMobileNetPlay) {
				if (needGuideMobileNetPlay) {
					// The flag is cleared on the first call, so later calls in the same process
					// return false.
					needGuideMobileNetPlay = Boolean.FALSE;
					return true;
				} else {
					return false;
				}
			}
		} else {
			return PreferenceUtils.getNeedGuide(context, guide);
		}
	}

	/**
	 * Writes only the stored flag and does not reset the in-memory MOBILE_NET_PLAY flag.
	 */
	public static void setNeedGuide(Context context, String guide, boolean need) {
		PreferenceUtils.setNeedGuid(context, guide, need);
	}

	public enum Guide{
		SEND_VIDEO,
		UN_CONFIRM_VIDEO,
		FILTER,
		PAINT,
		TEXT,
		MOBILE_NET_PLAY,
	}
}
