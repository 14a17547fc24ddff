package com.ZenneZo.thumbnailmaker.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ZenneZo.thumbnailmaker.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Templates kept in the template database, shown by their thumbnails. A tap loads the template's
 * background and opens the poster screen on it.
 */
public class TemplatesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.templates);
        findViewById(R.id.btn_bck).setOnClickListener(v -> finish());

        // The file is checked first, so that browsing never creates an empty database.
        MigrationDatabase database = MigrationDatabase.getInstance(this);
        final ArrayList<String[]> templates = new File(database.getDatabaseName()).exists()
                ? database.getTemplates() : new ArrayList<>();
        ArrayList<String> thumbnails = new ArrayList<>();
        for (String[] template : templates) {
            thumbnails.add(template[0]);
        }
        TextView emptyText = findViewById(R.id.txt_empty);
        emptyText.setText(R.string.no_templates);
        emptyText.setVisibility(templates.isEmpty() ? View.VISIBLE : View.GONE);

        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(new FileGridAdapter(this, thumbnails));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            String background = templates.get(position)[1];
            // The file is checked first: not every decoder reports a missing file as null.
            Bitmap bitmap = background == null || !new File(background).isFile()
                    ? null : BitmapFactory.decodeFile(background);
            if (bitmap == null) {
                Toast.makeText(this, getString(R.string.template_missing), Toast.LENGTH_SHORT).show();
                return;
            }
            CropActivity.currentBitmap = bitmap;
            Intent intent = new Intent(this, PosterActivity.class);
            intent.putExtra("profile", "Temp_Path");
            intent.putExtra("loadUserFrame", true);
            startActivity(intent);
        });
    }
}
