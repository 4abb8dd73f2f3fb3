/*
 * Title-bar widget with a logo and a state label. The label shows the disconnected text when
 * either the caller reports DISCONNECT or the device has no network connection, and is hidden for
 * the other two states.
 */
package eu.pelnemex.conversations.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.NetStateUtils;

public class MainTitleCenterView extends RelativeLayout {
    public static final int ONLINE = 1;
    public static final int CONNECTING = 0;
    public static final int DISCONNECT = -1;
    private int connectState;
    private ImageView logo;
    private TextView stateView;
    protected Context context;

    public MainTitleCenterView(Context context) {
        super(context);
        initView(context);
    }

    public MainTitleCenterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MainTitleCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        LayoutInflater.from(getContext()).inflate(R.layout.main_title_center_view, this);

        logo = (ImageView) findViewById(R.id.main_title_logo);
        stateView = (TextView) findViewById(R.id.title_account_state);
    }

    public void setConnectState(int connectState) {
        // The field keeps the caller's value; the override below only reassigns the parameter, and
        // the parameter is what drives the display.
        this.connectState = connectState;
        NetStateUtils.NetState netWorkConnectionType = NetStateUtils.getNetWorkConnectionType(context);

        // A NONE network result wins over any passed state, so ONLINE with no network still shows
        // the disconnected text.
        if (netWorkConnectionType == NetStateUtils.NetState.NONE){
            connectState = DISCONNECT;
        }

        // CONNECTING and ONLINE look the same: logo only. Values other than the three constants
        // match no case and leave both views as they were.
        switch (connectState) {
            case DISCONNECT:
                logo.setVisibility(VISIBLE);
                stateView.setVisibility(VISIBLE);
                stateView.setText(context.getString(R.string.disconnect));
                break;
            case CONNECTING:
                logo.setVisibility(VISIBLE);
                stateView.setVisibility(GONE);
                break;
            case ONLINE:
                logo.setVisibility(VISIBLE);
                stateView.setVisibility(GONE);
                break;
        }
    }
}
