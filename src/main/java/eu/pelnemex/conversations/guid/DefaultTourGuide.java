/*
 * Adds a flag that is true from view setup until cleanup, so callers can tell whether a guide is
 * currently on screen.
 */
package eu.pelnemex.conversations.guid;

import android.app.Activity;

import tourguide.tourguide.TourGuide;

public class DefaultTourGuide extends TourGuide {
	private boolean isShowing = false;

	public DefaultTourGuide(Activity activity) {
		super(activity);
	}

	public static DefaultTourGuide init(Activity activity) {
		return (DefaultTourGuide) new DefaultTourGuide(activity).with(Technique.CLICK);
	}

	@Override
	protected void setupView() {
		super.setupView();
		isShowing = true;
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		isShowing = false;
	}

	public boolean isShowing() {
		return isShowing;
	}
}
