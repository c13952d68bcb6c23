/*
 * Stand-in for com.photoselector.ui.PhotoSelectorActivity (a photo picker library that no registry
 * serves): lists the device's pictures from MediaStore, newest first, each with a check box. OK
 * returns the checked ones as an ArrayList<PhotoModel> under the extra "photos"; back cancels.
 */
package com.photoselector.ui;

import android.app.Activity;
import android.database.Cursor;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.photoselector.model.PhotoModel;

import java.util.ArrayList;

/**
 * Paths load once in onCreate, before the list is built. On OK, the checked positions index into
 * that same paths list, so each checked row becomes a PhotoModel of its path. When nothing is
 * checked, an empty list still comes back with RESULT_OK.
 */
public class PhotoSelectorActivity extends Activity implements View.OnClickListener {

    public static final String KEY_PHOTOS = "photos";

    private final ArrayList<String> paths = new ArrayList<String>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPaths();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this);
        layout.addView(okButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private void loadPaths() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    paths.add(path);
                }
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onClick(View v) {
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked != null && checked.get(i)) {
                photos.add(new PhotoModel(paths.get(i)));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_PHOTOS, photos);
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
