/*
 * Shows the plain files of PosterActivity's save folder as a grid, most recently modified first,
 * and opens ShareImageActivity on a tapped file. One paths list feeds both the adapter and the
 * click handler, so a grid position indexes it directly.
 */
package com.ZenneZo.thumbnailmaker.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ZenneZo.thumbnailmaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * My photos: the thumbnails saved in Pictures/Thumbnail Maker, newest first. A tap opens the share
 * screen on that file.
 */
public class SavedHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.my_photos);
        findViewById(R.id.btn_bck).setOnClickListener(v -> finish());

        // Subfolders are filtered out; listFiles gives null when the folder is missing or
        // unreadable, which leaves the list empty and shows the empty text.
        File[] files = PosterActivity.getSaveFolder().listFiles(File::isFile);
        final ArrayList<String> paths = new ArrayList<>();
        if (files != null) {
            // Equal modification times fall back to reverse name order, so two files stamped alike
            // come as "b.png" before "a.png".
            Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                    ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        TextView emptyText = findViewById(R.id.txt_empty);
        emptyText.setText(R.string.no_saved_photos);
        emptyText.setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);

        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(new FileGridAdapter(this, paths));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ShareImageActivity.class);
            intent.setData(PosterActivity.getShareUri(this, new File(paths.get(position))));
            intent.putExtra("from", "SavedHistoryActivity");
            // Lets the share screen read the file through the Uri set above.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        });
    }
}
