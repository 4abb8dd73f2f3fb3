/*
 * A compound badge that inflates the badge_view layout and shows a count over a background image.
 * All three constructors go through init, which keeps the context so setCount can look up
 * dimension resources. setCount picks one of three background drawables and widths by digit count,
 * caps the text at "99+", and hides the whole view for zero.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

public class BadgeView extends RelativeLayout {
    private TextView badgeCount;
    private ImageView badgeImage;
    private Context context;

    public BadgeView(Context context) {
        super(context);
        init(context);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates with this view as the root, so the badge image and count TextView become its
        // children and can be found by id.
        inflater.inflate(R.layout.badge_view, this);
        badgeImage = (ImageView) findViewById(R.id.badge_image);
        badgeCount = (TextView) findViewById(R.id.badge_count);
    }

    /**
     * Worked cases: 0 hides the view and leaves the old text; 7 uses badge_1; 42 uses badge_2; 150
     * uses badge_3 with "99+". A negative count falls into the first visible branch, so -3 shows
     * badge_1 with the text "-3".
     */
    public void setCount(int count) {
        // The cast needs badge_image to sit directly in a RelativeLayout, otherwise it throws a
        // ClassCastException.
        LayoutParams layoutParams = (LayoutParams) badgeImage.getLayoutParams();
        String countText;
        if (count <= 99) {
            countText = count + "";
        } else {
            countText = "99+";
        }
        if (count == 0) {
            // GONE removes the badge from layout. Each later non-zero call sets it VISIBLE again.
            setVisibility(View.GONE);
        } else if (count <= 9) {
            setVisibility(View.VISIBLE);
            badgeImage.setImageResource(R.drawable.badge_1);
            // The image width is set from a resource for each digit tier, so wider text gets a
            // wider background.
            layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.badge_1_width);
            badgeImage.setLayoutParams(layoutParams);
            badgeCount.setText(countText);
        } else if (count <= 99) {
            setVisibility(View.VISIBLE);
            badgeImage.setImageResource(R.drawable.badge_2);
            layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.badge_2_width);
            badgeImage.setLayoutParams(layoutParams);
            badgeCount.setText(countText);
        } else {
            setVisibility(View.VISIBLE);
            badgeImage.setImageResource(R.drawable.badge_3);
            layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.badge_3_width);
            badgeImage.setLayoutParams(layoutParams);
            badgeCount.setText(countText);
        }
    }
}
