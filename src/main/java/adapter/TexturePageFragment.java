/*
 * Shows one slice of the texture tiles as a grid. newInstance stores the file names in the
 * arguments, and onCreateView hands them to TileAdapter, which decodes each tile from assets when
 * its cell is drawn. A tap reports the tapped name to the hosting activity when that activity
 * implements BackgroundSelectListener.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ZenneZo.thumbnailmaker.R;

import java.io.IOException;
import java.io.InputStream;

import helpers.BackgroundSelectListener;

/** A grid of texture tiles from assets/textures; a tap selects that texture as the background. */
public class TexturePageFragment extends Fragment {

    private static final String ARG_NAMES = "textureNames";

    public static TexturePageFragment newInstance(String[] names) {
        TexturePageFragment fragment = new TexturePageFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_NAMES, names);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_textures, container, false);
        // Missing arguments or a missing array both give an empty grid instead of a crash.
        String[] names = getArguments() != null ? getArguments().getStringArray(ARG_NAMES) : null;
        // The adapter and the click listener share this one array, so a tapped position indexes
        // the same name that the cell shows.
        final String[] textures = names != null ? names : new String[0];
        GridView grid = root.findViewById(R.id.texture_grid);
        grid.setAdapter(new TileAdapter(textures));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped name goes in the texture-name slot with the profile Texture; the gradient
            // slots get null, null, an empty type and 0.
            if (getActivity() instanceof BackgroundSelectListener) {
                ((BackgroundSelectListener) getActivity()).onBackgroundSelected(textures[position],
                        "Texture", "", true, null, null, "", 0);
            }
        });
        return root;
    }

    /**
     * Returns null when the asset cannot be opened or read, which leaves that tile blank.
     */
    private static Bitmap loadTile(Context ctx, String name) {
        // Names are relative to the same folder that ImagePagerAdapter lists.
        try (InputStream in = ctx.getAssets().open(ImagePagerAdapter.TEXTURE_DIR + "/" + name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static class TileAdapter extends BaseAdapter {
        private final String[] names;

        TileAdapter(String[] names) {
            this.names = names;
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is and only a new one is inflated, so the root of
            // item_texture must be an ImageView for the cast.
            ImageView tile = (ImageView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_texture, parent, false));
            // Every bind decodes the full tile again from assets, at its stored size.
            tile.setImageBitmap(loadTile(parent.getContext(), names[position]));
            tile.setContentDescription(names[position]);
            return tile;
        }
    }
}
