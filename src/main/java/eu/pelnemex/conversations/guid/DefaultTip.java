/*
 * Builds tooltips for the tour guide whose visible content is an inflated custom layout on a
 * transparent, shadowless background. The library's own description text is left empty. Factory
 * methods choose between an arrow tip placed above the target, using a centre or left arrow image,
 * and a filter tip placed below the target with fixed text and an inner gravity. Each constructor
 * attaches a zero-length translate animation, so the tip appears at once in place.
 */
package eu.pelnemex.conversations.guid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

import tourguide.tourguide.ToolTip;

public class DefaultTip extends ToolTip {

	public static final int STYLE_ARROW_CENTER = 0;
	public static final int STYLE_ARROW_LEFT = 1;
	public static DefaultTip createCenterArrowTip(Context context, String title, String sub) {
		return new DefaultTip(context, title, sub, STYLE_ARROW_CENTER);
	}
	public static DefaultTip createLeftArrowTip(Context context, String title, String sub) {
		return new DefaultTip(context, title, sub, STYLE_ARROW_LEFT);
	}
	public static DefaultTip createFilterTip(Context context) {
		String description = context.getString(R.string.guide_filter);
		// FILL_VERTICAL | RIGHT becomes the gravity inside the tip, while the tip itself is placed
		// below the target.
		return new DefaultTip(context, description, Gravity.FILL_VERTICAL | Gravity.RIGHT);
	}

	private DefaultTip(Context context, String title, String sub, int style) {
		// A translate from 0 to 0 over 0 ms moves nothing, and setFillAfter just holds the tip
		// where it was laid out, so the bounce interpolator has no visible effect.
		Animation mEnterAnimation = new TranslateAnimation(0, 0,
				0, 0);
		mEnterAnimation.setDuration(0);
		mEnterAnimation.setFillAfter(true);
		mEnterAnimation.setInterpolator(new BounceInterpolator());
		// The two branches differ only in the background image, and any style value other than
		// STYLE_ARROW_CENTER takes the left-arrow image.
		if (style == STYLE_ARROW_CENTER) {
			TipCustomViewArrow customView = new TipCustomViewArrow(context);
			customView.init(title, sub, R.drawable.image_guide_tip);
			setCustomView(customView)
					.setBackgroundColor(context.getResources().getColor(R.color.transparent))
					.setShadow(false)
					.setEnterAnimation(mEnterAnimation)
					.setGravity(Gravity.TOP)
					.setDescription("");
		} else {
			TipCustomViewArrow customView = new TipCustomViewArrow(context);
			customView.init(title, sub, R.drawable.image_guide_left_arrow);
			setCustomView(customView)
					.setBackgroundColor(context.getResources().getColor(R.color.transparent))
					.setShadow(false)
					.setEnterAnimation(mEnterAnimation)
					.setGravity(Gravity.TOP)
					.setDescription("");
		}
	}

	/**
	 * Only createFilterTip calls this, passing the localized filter text as the title.
	 */
	private DefaultTip(Context context, String title, int gravityInside) {
		Animation mEnterAnimation = new TranslateAnimation(0, 0,
				0, 0);
		mEnterAnimation.setDuration(0);
		mEnterAnimation.setFillAfter(true);
		mEnterAnimation.setInterpolator(new BounceInterpolator());
		TipCustomViewFilter customView = new TipCustomViewFilter(context);
		customView.init(title);
		setCustomView(customView)
				.setBackgroundColor(context.getResources().getColor(R.color.transparent))
				.setShadow(false)
				.setEnterAnimation(mEnterAnimation)
				.setGravity(Gravity.BOTTOM)
				.setGravityInside(gravityInside)
				.setDescription("");
	}

	/**
	 * Because this is an inner class, each instance needs an enclosing DefaultTip, which the
	 * constructors supply.
	 */
	public class TipCustomViewArrow extends RelativeLayout {

		private TextView titleView;
		private TextView subView;
		private ImageView backGroundView;

		public TipCustomViewArrow(Context context) {
			super(context);
		}

		public TipCustomViewArrow(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TipCustomViewArrow(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		/**
		 * Call this once after construction, because each call inflates another copy of the layout
		 * into this view. In the one-line case subView stays null.
		 */
		public void init(String title, String sub, int backgroundImageId) {
			// Without a subtitle the single-line layout is used
			if (sub == null || sub.isEmpty()) {
				LayoutInflater.from(getContext()).inflate(R.layout.default_custom_tip_view_arrow1, this);
				titleView = (TextView) findViewById(R.id.tip_title);
				backGroundView = (ImageView) findViewById(R.id.tip_background);
				titleView.setText(title);
				backGroundView.setBackgroundResource(backgroundImageId);
			} else {
				LayoutInflater.from(getContext()).inflate(R.layout.default_custom_tip_view_arrow2, this);
				titleView = (TextView) findViewById(R.id.tip_title);
				subView = (TextView) findViewById(R.id.tip_sub);
				backGroundView = (ImageView) findViewById(R.id.tip_background);
				titleView.setText(title);
				subView.setText(sub);
				backGroundView.setBackgroundResource(backgroundImageId);
			}
		}
	}

	public class TipCustomViewFilter extends RelativeLayout {

		private TextView titleView;

		public TipCustomViewFilter(Context context) {
			super(context);
		}

		public TipCustomViewFilter(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TipCustomViewFilter(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		/**
		 * Like the arrow view's init, each call inflates the layout again, so it should be called
		 * once.
		 */
		public void init(String title) {
			LayoutInflater.from(getContext()).inflate(R.layout.default_custom_tip_view_filter, this);
			titleView = (TextView) findViewById(R.id.tip_title);
			titleView.setText(title);
		}
	}
}
