// Stand-in for MultiImageSelector's me.nereo.multi_image_selector.MultiImageSelectorActivity (not
// served by any registry here): lists the paths of the images in the host's MediaStore, newest
// first, in a plain ListView built in code. In single mode a tap returns that path; in multi mode
// taps tick paths and the back key returns the ticked ones. The result is an ArrayList<String>
// under EXTRA_RESULT ("select_result").
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {

    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private final ArrayList<String> mPaths = new ArrayList<>();
    private ListView mListView;
    private int mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null) mPaths.add(path);
                }
            } finally {
                cursor.close();
            }
        }
        mListView = new ListView(this);
        mListView.setChoiceMode(mMode == MODE_SINGLE ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<>(this, mMode == MODE_SINGLE
                ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice, mPaths));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mMode == MODE_SINGLE) {
                    ArrayList<String> result = new ArrayList<>();
                    result.add(mPaths.get(position));
                    finishWith(result);
                }
            }
        });
        setContentView(mListView);
    }

    @Override
    public void onBackPressed() {
        if (mMode == MODE_SINGLE) {
            super.onBackPressed();
            return;
        }
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < mPaths.size(); i++) {
            if (mListView.isItemChecked(i)) result.add(mPaths.get(i));
        }
        if (result.isEmpty()) {
            super.onBackPressed();
        } else {
            finishWith(result);
        }
    }

    private void finishWith(ArrayList<String> result) {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, result);
        setResult(RESULT_OK, data);
        finish();
    }
}
