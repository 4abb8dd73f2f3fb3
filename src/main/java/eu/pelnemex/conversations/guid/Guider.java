/*
 * Contract for screens that show, clear and track the need for each GuideUtils.Guide.
 */
package eu.pelnemex.conversations.guid;

public interface Guider {
	void clear();
	boolean needGuide(GuideUtils.Guide guide);
	void setNeedGuide(GuideUtils.Guide guide, boolean need);
	void showGuide(GuideUtils.Guide guide);

}
