/*
 * Holds an editable two-colour gradient in four fields (type, start and end colour, orientation,
 * radius) and keeps them across recreation. newInstance normalises the seed into the arguments,
 * onCreate reads either the saved state or those arguments, and onSaveInstanceState writes the
 * same four keys back. onCreateView wires the swatches, type radios, direction spinner and radius
 * bar so that each change updates a field and calls updatePreview, which redraws the preview
 * through buildGradient. Apply passes the current fields to the hosting activity when it
 * implements BackgroundSelectListener; otherwise the tap does nothing.
 */
package adapter;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ZenneZo.thumbnailmaker.R;

import helpers.BackgroundSelectListener;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Gradient editor: start and end colours, linear (with a direction) or radial (with a radius in
 * percent of the shorter side), a live preview, and Apply which hands the gradient to the host.
 */
public class GradientPageFragment extends Fragment {

    /**
     * Stored as the type value and compared with equals; buildGradient and updatePreview treat any
     * other string as linear.
     */
    static final String LINEAR = "LINEAR";
    static final String RADIAL = "RADIAL";
    private static final String KEY_TYPE = "type";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_RADIUS = "radius";
    /**
     * Used when fewer than two colours are handed in; newInstance stores a clone, so the bundle
     * never holds this array itself.
     */
    private static final int[] DEFAULT_COLORS = {0xFF4149B6, 0xFFE91E63};

    private String type;
    private int startColor, endColor;
    private GradientDrawable.Orientation orientation;
    /**
     * Percent of the shorter side of the drawn area, used only when the type is RADIAL.
     */
    private int radius;

    /**
     * These references exist only between onCreateView and onDestroyView; updatePreview checks
     * preview for null so that it does no work outside that window.
     */
    private View preview, startSwatch, endSwatch, directionRow, radiusRow;
    private TextView radiusLabel;

    /** Seeds the page; empty or null values fall back to LINEAR, TOP_BOTTOM, two colours, 50%. */
    public static GradientPageFragment newInstance(String gradientType, int[] colors,
                                                   GradientDrawable.Orientation orientation, int radius) {
        // A null or empty type marks an unseeded call, so the radius argument is ignored and 50 is
        // used instead.
        boolean seeded = gradientType != null && !gradientType.isEmpty();
        Bundle args = new Bundle();
        // Anything other than exactly RADIAL, including null, is stored as LINEAR.
        args.putString(KEY_TYPE, RADIAL.equals(gradientType) ? RADIAL : LINEAR);
        // Only the first and last colours are kept, so {A, B, C} becomes {A, C}; a null array or
        // one with fewer than two colours falls back to the defaults.
        args.putIntArray(KEY_COLORS, colors != null && colors.length >= 2
                ? new int[]{colors[0], colors[colors.length - 1]} : DEFAULT_COLORS.clone());
        // Stored by enum name because onCreate rebuilds it with valueOf.
        args.putString(KEY_ORIENTATION, (orientation != null ? orientation
                : GradientDrawable.Orientation.TOP_BOTTOM).name());
        // A seeded radius is clamped to 0..100, so 140 becomes 100 and -5 becomes 0.
        args.putInt(KEY_RADIUS, seeded ? Math.max(0, Math.min(100, radius)) : 50);
        GradientPageFragment fragment = new GradientPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so edits made before a recreation survive
        // instead of reverting to the seed.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        type = state.getString(KEY_TYPE, LINEAR);
        int[] colors = state.getIntArray(KEY_COLORS);
        startColor = colors[0];
        endColor = colors[1];
        // valueOf needs the exact enum name that newInstance or onSaveInstanceState wrote.
        orientation = GradientDrawable.Orientation.valueOf(state.getString(KEY_ORIENTATION));
        radius = state.getInt(KEY_RADIUS);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TYPE, type);
        // Uses the same key and layout as the arguments, so onCreate reads both sources the same
        // way.
        outState.putIntArray(KEY_COLORS, new int[]{startColor, endColor});
        outState.putString(KEY_ORIENTATION, orientation.name());
        outState.putInt(KEY_RADIUS, radius);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_gradient, container, false);
        preview = root.findViewById(R.id.grad_preview);
        startSwatch = root.findViewById(R.id.grad_start_color);
        endSwatch = root.findViewById(R.id.grad_end_color);
        directionRow = root.findViewById(R.id.grad_direction_row);
        radiusRow = root.findViewById(R.id.grad_radius_row);
        radiusLabel = root.findViewById(R.id.grad_radius_value);

        startSwatch.setOnClickListener(v -> pickColor(true));
        endSwatch.setOnClickListener(v -> pickColor(false));

        RadioGroup typeGroup = root.findViewById(R.id.grad_type);
        // The checked button is set before the listener is attached, so restoring it does not
        // trigger the listener.
        typeGroup.check(RADIAL.equals(type) ? R.id.grad_radial : R.id.grad_linear);
        typeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            type = checkedId == R.id.grad_radial ? RADIAL : LINEAR;
            updatePreview();
        });

        Spinner direction = root.findViewById(R.id.grad_direction);
        ArrayAdapter<CharSequence> directions = ArrayAdapter.createFromResource(requireContext(),
                R.array.gradient_directions, android.R.layout.simple_spinner_item);
        directions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        direction.setAdapter(directions);
        // Spinner positions are used as Orientation ordinals, so gradient_directions must list the
        // directions in the enum's declaration order.
        direction.setSelection(orientation.ordinal());
        direction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes values() directly; this holds only while the array and the
                // enum have the same order and count.
                orientation = GradientDrawable.Orientation.values()[position];
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SeekBar radiusBar = root.findViewById(R.id.grad_radius);
        // The progress is set before the listener is attached, so the initial value is not
        // reported back as a change.
        radiusBar.setProgress(radius);
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, whether from the user or from code, updates the radius
                // and redraws the preview.
                radius = progress;
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        root.findViewById(R.id.grad_apply).setOnClickListener(v -> apply());
        // The radial radius depends on the preview's size, known only after layout.
        preview.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Redraws only when the size actually changed, and posts the redraw so that it runs
            // after the layout pass; the first layout from 0x0 counts as a change.
            if (r - l != or - ol || b - t != ob - ot) v.post(this::updatePreview);
        });
        // Before the first layout the preview is 0x0, so a radial gradient gets the 1-pixel floor
        // until the layout listener redraws it.
        updatePreview();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes updatePreview return early on late callbacks, such as a colour
        // dialog whose OK arrives after the view is gone.
        preview = startSwatch = endSwatch = directionRow = radiusRow = null;
        radiusLabel = null;
    }

    private void pickColor(final boolean start) {
        // The flag chooses which colour seeds the dialog and which field OK overwrites; Cancel
        // leaves both unchanged.
        new AmbilWarnaDialog(requireContext(), start ? startColor : endColor,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        if (start) startColor = color;
                        else endColor = color;
                        updatePreview();
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                }).show();
    }

    /** The gradient as the select screens build it: radius is a percentage of the shorter side. */
    GradientDrawable buildGradient(int width, int height) {
        GradientDrawable gd = new GradientDrawable(orientation, new int[]{startColor, endColor});
        if (RADIAL.equals(type)) {
            gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            // The radius is an integer percent of the shorter side with a floor of 1. For example,
            // a 300x200 preview at 50 gives 200*50/100 = 100 pixels, while a radius of 0 or a 0x0
            // view gives 1.
            gd.setGradientRadius(Math.max(1, Math.min(width, height) * radius / 100));
        } else {
            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        }
        return gd;
    }

    private void updatePreview() {
        // Null between onDestroyView and the next onCreateView, while listeners and the colour
        // dialog can still call in.
        if (preview == null) return;
        startSwatch.setBackgroundColor(startColor);
        endSwatch.setBackgroundColor(endColor);
        boolean radial = RADIAL.equals(type);
        // Only the row that matters for the current type is shown.
        directionRow.setVisibility(radial ? View.GONE : View.VISIBLE);
        radiusRow.setVisibility(radial ? View.VISIBLE : View.GONE);
        radiusLabel.setText(getString(R.string.pager_radius_value, radius));
        // A new drawable is built on every change instead of changing the old one.
        preview.setBackground(buildGradient(preview.getWidth(), preview.getHeight()));
    }

    private void apply() {
        // The first argument is the texture-name slot that TexturePageFragment fills, left empty
        // here. The radius is sent as a percent, not in pixels, and the colours go in a new
        // two-element array.
        if (getActivity() instanceof BackgroundSelectListener) {
            ((BackgroundSelectListener) getActivity()).onBackgroundSelected("", "Gradient", "", true,
                    orientation, new int[]{startColor, endColor}, type, radius);
        }
    }
}
