/*
 * Shows a list of image file paths as square grid tiles, each one third of the screen width wide.
 * Each file is decoded with a power-of-two sample size every time its cell is bound.
 */
package com.ZenneZo.thumbnailmaker.main;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Square tiles of image files for the saved-thumbnails and templates grids, each decoded at a
 * reduced size.
 */
public class FileGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> paths;
    private final int tileSize;

    public FileGridAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
        // Three tiles per screen width: 1080 pixels gives 360-pixel tiles.
        this.tileSize = context.getResources().getDisplayMetrics().widthPixels / 3;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(tileSize, tileSize));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the image size into outWidth and decodes no pixels.
        BitmapFactory.decodeFile(paths.get(position), options);
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving would still be at least one tile wide.
        // For a 4000-wide image and 360-pixel tiles: 4000/2=2000, 4000/4=1000 and 4000/8=500 pass,
        // 4000/16=250 stops, so the image decodes at 1/8, 500 pixels wide.
        while (options.outWidth / (options.inSampleSize * 2) >= tileSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
        return imageView;
    }
}
