// Small replacement of FolderPicker: lists the folders of external storage, lets the user go into one and returns the chosen path in the extra "data".
package lib.folderpicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderPicker extends Activity {

    private File mFolder;
    private final List<String> mNames = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the "landscape" extra is read, so the picker always starts at the external storage
        // root and lists folders only; the library also takes a start location and can pick files.
        if (getIntent().getBooleanExtra("landscape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPath = new TextView(this);
        Button choose = new Button(this);
        choose.setText(android.R.string.ok);
        choose.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("data", mFolder.getAbsolutePath()));
            finish();
        });
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mNames);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(position == 0
                ? mFolder.getParentFile() : new File(mFolder, mNames.get(position))));
        layout.addView(mPath);
        layout.addView(choose);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        open(Environment.getExternalStorageDirectory());
    }

    /**
     * Shows the folder's subfolders by name, after ".." for its parent.
     */
    private void open(File folder) {
        if (folder == null) return;
        mFolder = folder;
        mPath.setText(folder.getAbsolutePath());
        mNames.clear();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) mNames.add(file.getName());
            }
        }
        Collections.sort(mNames);
        mNames.add(0, "..");
        mAdapter.notifyDataSetChanged();
    }
}
