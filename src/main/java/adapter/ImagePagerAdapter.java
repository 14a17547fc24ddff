/*
 * Builds the select screens' pager pages from assets. The constructor lists the texture tiles once
 * and splits them into TEXTURE_PAGES slices; getItem turns each slice into a TexturePageFragment
 * and adds one GradientPageFragment, seeded from the constructor's gradient values, as the last
 * page. instantiateItem and destroyItem track which page fragments currently exist, so callers can
 * reach them through getFragment.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ZenneZo.thumbnailmaker.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Background pages of the select screens: the texture pages first (the tiles in
 * assets/textures, split in two halves) and the gradient page last, so the screens' gradient
 * button can jump to it with setCurrentItem(10) (ViewPager clamps to the last page).
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    static final String TEXTURE_DIR = "textures";
    /**
     * Number of texture pages; getCount adds one more for the gradient page.
     */
    private static final int TEXTURE_PAGES = 2;

    private final Context context;
    private final String gradientType;
    private final int[] colors;
    private final GradientDrawable.Orientation orientation;
    private final int radius;
    private final List<String[]> texturePages = new ArrayList<>();
    /**
     * Keyed by pager position, with an entry only while that page is instantiated.
     */
    private final SparseArray<Fragment> liveFragments = new SparseArray<>();

    public ImagePagerAdapter(Context ctx, FragmentManager fm, String gradientType, int[] colors,
                             GradientDrawable.Orientation orientation, int radius) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Only the page titles use this, and string lookups need nothing more than the application
        // context.
        this.context = ctx.getApplicationContext();
        this.gradientType = gradientType;
        this.colors = colors;
        this.orientation = orientation;
        this.radius = radius;
        String[] names = listTextures(ctx);
        // Ceiling division: for example, 7 tiles over 2 pages gives 4 per page, in slices [0,4)
        // and [4,7).
        int perPage = (names.length + TEXTURE_PAGES - 1) / TEXTURE_PAGES;
        for (int p = 0; p < TEXTURE_PAGES; p++) {
            // Both bounds are clamped, so short lists still give exactly TEXTURE_PAGES slices:
            // with 0 tiles both slices are empty, and with 1 tile the second is empty.
            int from = Math.min(p * perPage, names.length);
            int to = Math.min(from + perPage, names.length);
            texturePages.add(Arrays.copyOfRange(names, from, to));
        }
    }

    /** Texture file names in assets/textures, in natural order (texture2 before texture10). */
    static String[] listTextures(Context ctx) {
        List<String> names = new ArrayList<>();
        try {
            // An unreadable folder or an IOException leaves the list empty, so the texture pages
            // show no tiles.
            String[] all = ctx.getAssets().list(TEXTURE_DIR);
            if (all != null) {
                for (String n : all) {
                    // Only names ending in .png or .jpg, in any letter case, count as tiles.
                    if (n.toLowerCase().endsWith(".png") || n.toLowerCase().endsWith(".jpg")) names.add(n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Shorter names sort first, then names of equal length sort alphabetically. This gives
        // natural order only for names that share a prefix and differ in their number, such as
        // texture2 before texture10.
        Collections.sort(names, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        return names.toArray(new String[0]);
    }

    @Override
    public int getCount() {
        return texturePages.size() + 1;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position < texturePages.size()) {
            return TexturePageFragment.newInstance(texturePages.get(position));
        }
        // Each call seeds a new gradient page from the values given to the constructor.
        return GradientPageFragment.newInstance(gradientType, colors, orientation, radius);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The last position is the gradient page; position 0 takes the textures title and any
        // other texture page takes the patterns title.
        if (position == getCount() - 1) return context.getString(R.string.pager_gradient);
        return context.getString(position == 0 ? R.string.pager_textures : R.string.pager_patterns);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // super can return an existing fragment instead of a new one; either way it is recorded
        // for getFragment.
        liveFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removed before the super call, so getFragment never returns a page that is being
        // destroyed.
        liveFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The page fragment currently created at position i, or null when it is not. */
    public Fragment getFragment(int i) {
        return liveFragments.get(i);
    }
}
