/*
 * Overlay for voice recording, inflated from a layout with a progress spinner, a cancel icon and a
 * text line. recording and cancelRecord each set every child and make the whole view visible, so
 * they can be called in any order to switch between states. Nothing in this class hides the view
 * again.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.pelnemex.conversations.R;

public class RecordTipView extends RelativeLayout {
    private TextView recordTextView ;
    private ImageView cancelView;
    private ProgressBar recordingView;

    public RecordTipView(Context context) {
        super(context);
        initView();
    }

    public RecordTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();

    }

    public RecordTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.activity_conversation_record_tip, this);
        recordTextView = (TextView)findViewById(R.id.record_tip_text);
        cancelView = (ImageView)findViewById(R.id.record_cancel_tip);
        recordingView = (ProgressBar)findViewById(R.id.recoding_tip);
    }

    public void recording(){
        recordingView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the cancel icon's space in the layout while the spinner shows.
        cancelView.setVisibility(View.INVISIBLE);
        recordTextView.setText(R.string.recording_text);
        recordTextView.setTextColor(getResources().getColor(R.color.white));
        setVisibility(View.VISIBLE);
    }

    public void cancelRecord(){
        recordingView.setVisibility(View.INVISIBLE);
        cancelView.setVisibility(View.VISIBLE);
        recordTextView.setText(R.string.record_cancel_text);
        // The red text and cancel icon mark the cancel state, where recording uses white text with
        // the spinner.
        recordTextView.setTextColor(getResources().getColor(R.color.record_text_color_red));
        setVisibility(View.VISIBLE);
    }

}
