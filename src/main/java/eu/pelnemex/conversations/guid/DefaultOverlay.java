/*
 * Sets up a tour guide overlay with a fully transparent background, clicks allowed both on it and
 * through its hole, and a rounded hole with no padding. Every click listener it is given is
 * wrapped so that the owning guide is cleaned up first. Because the constructor installs an empty
 * listener, any click on the overlay dismisses the guide.
 */
package eu.pelnemex.conversations.guid;

import android.graphics.Color;
import android.view.View;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.TourGuide;

public class DefaultOverlay extends Overlay {
	private TourGuide mTourGuide;
	private View.OnClickListener mOnClickListener;

	public DefaultOverlay(TourGuide mTourGuide) {
		this.mTourGuide = mTourGuide;
		setBackgroundColor(Color.parseColor("#00000000"))
				.disableClick(false)
				.disableClickThroughHole(false)
				.setStyle(Style.ROUNDED_RECTANGLE)
				.setHolePadding(0)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
	}

	@Override
	public Overlay setOnClickListener(final View.OnClickListener onClickListener) {
		// Every click on the overlay dismisses the tour guide before forwarding
		return super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guide passed to the constructor is stored without a check, so a null guide
				// just skips cleanup.
				if (mTourGuide != null) {
					mTourGuide.cleanUp();
				}
				if (onClickListener != null) {
					onClickListener.onClick(v);
				}
			}
		});
	}
}
