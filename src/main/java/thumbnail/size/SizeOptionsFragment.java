/*
 * Shows a grid of size buttons and reports the one the user taps to the host screen. onCreateView
 * returns an empty container at once and inflates the real grid off the main thread. When the grid
 * is ready, the callback wires up the buttons, row sizes and images, then swaps the grid into the
 * container. The context saved by onAttach and cleared by onDetach is shared by the callback, the
 * row sizing and releaseMemory, and the callback skips all setup once it is null. setScreenWidth
 * must be called before the posted row-sizing tasks run, because they read columnWidth.
 */
package thumbnail.size;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.fragment.app.Fragment;

import com.ZenneZo.thumbnailmaker.R;
import com.ZenneZo.thumbnailmaker.ThumbnailMakerApplication;
import com.bumptech.glide.Glide;

import fonts.FontLoader;
import styleables.ErrorReporter;
import utils.DeviceInfo;

/**
 * Clicks are routed through onClick. The host activity receives them through SizeSelectListener,
 * so it must implement that interface.
 */
public class SizeOptionsFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned only in the inflate callback, so it is null until the grid has been swapped in.
     */
    RelativeLayout customButton;
    /**
     * Set by either onAttach overload and set back to null in onDetach. The inflate callback
     * treats null as a sign that the fragment is gone.
     */
    private Context context = null;
    /**
     * Stays null when the activity's application is not a ThumbnailMakerApplication.
     */
    private ThumbnailMakerApplication app = null;
    /**
     * The host context, cast when the grid is ready. Clicks can only happen after that point, so
     * onClick never sees it unset.
     */
    SizeSelectListener listener;
    /**
     * The container returned to the framework. It holds the empty layout first and the inflated
     * grid after the callback runs.
     */
    ViewGroup rootView;
    /**
     * Looked up from the inflated grid, and each row is given a height of columnWidth by
     * setRowMargins.
     */
    LinearLayout row1,row2,row3,row4,row5,row6,row7,row8,row9,row10,row11,row12,row13,row14,row15,row16,row17,row18,row19,row20;
    /**
     * One third of the width passed to setScreenWidth, used as the pixel height of every row. It
     * is 0 until setScreenWidth is called.
     */
    float columnWidth;

    /**
     * Hidden uses INVISIBLE, so the button keeps its space in the layout. Hiding also disables it,
     * but showing does not enable it again.
     */
    private void setCustomButtonVisible(boolean visible) {
        if (visible) {
            customButton.setVisibility(View.VISIBLE);
        }
        else {
            customButton.setVisibility(View.INVISIBLE);
            customButton.setEnabled(false);
        }
    }

    /**
     * Sets all 53 image views, limg0 through limg52, to the trans drawable. Each id must exist
     * inside rootView, or findViewById returns null and the call throws.
     */
    private void resetImagePlaceholders(ViewGroup rootView) {
        ImageView imageView;
        imageView = rootView.findViewById(R.id.limg0);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg1);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg2);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg3);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg4);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg5);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg6);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg7);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg8);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg9);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg10);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg11);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg12);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg13);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg14);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg15);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg16);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg17);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg18);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg19);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg20);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg21);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg22);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg23);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg24);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg25);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg26);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg27);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg28);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg29);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg30);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg31);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg32);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg33);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg34);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg35);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg36);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg37);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg38);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg39);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg40);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg41);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg42);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg43);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg44);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg45);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg46);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg47);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg48);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg49);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg50);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg51);
        imageView.setImageResource(R.drawable.trans);
        imageView = rootView.findViewById(R.id.limg52);
        imageView.setImageResource(R.drawable.trans);
    }

    // Clears Glide caches (one on a background thread) and then asks for garbage collection.
    public void releaseMemory() {
        // The worker thread and the call after it run with no ordering between them. Nothing joins
        // the thread, so the sleep only delays its own end. It keeps its own copy of the context,
        // which onDetach may clear before the thread runs.
        final Context context = this.context;
        // This try covers only starting the thread and the memory clear. An exception thrown
        // inside the thread's run is not caught here.
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Glide requires the disk cache to be cleared off the main thread, which
                        // is why this runs on the worker.
                        Glide.get(context).clearDiskCache();
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        new ErrorReporter().report(e, "Exception");
                    }
                }
            }).start();
            // Glide's clearMemory must be called on the main thread, so it stays outside the
            // worker.
            Glide.get(context).clearMemory();
        }
        catch(OutOfMemoryError | Exception e) {
            e.printStackTrace();
            new ErrorReporter().report(e, "Exception");
        }   
        // The finalization and collection requests run whether or not the cache clearing above
        // succeeded.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Replaces the row's layout params: full parent width, a height of columnWidth truncated to
     * int, and a 5dp top margin. For example, a columnWidth of 360.5 gives a height of 360px.
     */
    public void setRowMargins(LinearLayout row) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)columnWidth);
        // Converted through the context field, which is read when the posted task runs rather than
        // when it was posted.
        lp.setMargins(0, DeviceInfo.dpToPx(context, 5.0F), 0, 0);
        row.setLayoutParams(lp);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The params are swapped on a row that is already in the hierarchy, so a new layout pass
        // is requested for the new height to apply.
        row.requestLayout();
        row.postInvalidate();
    }

    /**
     * For example, 1080 gives a columnWidth of 360.0, and every row becomes 360px tall. The rows
     * read this value only when their posted tasks run.
     */
    public void setScreenWidth(float screenWidth) {
        // Logged at error level under the tag "screenWidth".
        Log.e("screenWidth", "" +screenWidth);
        columnWidth = screenWidth / 3;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onClick(View view) {
        // Two groups of ids are checked. Eight custom ids, size_btn01 through size_btn06,
        // size_btn022 and size_btnCustom, go to onCustomSizeSelected. The 53 ids size_btn0 through
        // size_btn52 go to onSizeSelected. Any other id does nothing.
        int id = view.getId();
        if (id == R.id.size_btn01 || id == R.id.size_btn022 || id == R.id.size_btn02 || id == R.id.size_btn03 ||
                id == R.id.size_btn04 || id == R.id.size_btn05 || id == R.id.size_btn06 ||id == R.id.size_btnCustom) {
            // The button's tag is the value passed on, so every listed button needs a non-null tag
            // or toString throws.
            listener.onCustomSizeSelected(view.getTag().toString());
        } else if (
            id == R.id.size_btn0 ||id == R.id.size_btn1 ||id == R.id.size_btn2 ||id == R.id.size_btn3 ||
            id == R.id.size_btn4 ||id == R.id.size_btn5 ||id == R.id.size_btn6 ||id == R.id.size_btn7 ||
            id == R.id.size_btn8 ||id == R.id.size_btn9 ||id == R.id.size_btn10 ||id == R.id.size_btn11 ||
            id == R.id.size_btn12 ||id == R.id.size_btn13 ||id == R.id.size_btn14 ||id == R.id.size_btn15 ||
            id == R.id.size_btn16 ||id == R.id.size_btn17 ||id == R.id.size_btn18 ||id == R.id.size_btn19 ||
            id == R.id.size_btn20 ||id == R.id.size_btn21 ||id == R.id.size_btn22 ||id == R.id.size_btn23 ||
            id == R.id.size_btn24 ||id == R.id.size_btn25 ||id == R.id.size_btn26 ||id == R.id.size_btn27 ||
            id == R.id.size_btn28 ||id == R.id.size_btn29 ||id == R.id.size_btn30 ||id == R.id.size_btn31 ||
            id == R.id.size_btn32 ||id == R.id.size_btn33 ||id == R.id.size_btn34 ||id == R.id.size_btn35 ||
            id == R.id.size_btn36 ||id == R.id.size_btn37 ||id == R.id.size_btn38 ||id == R.id.size_btn39 ||
            id == R.id.size_btn40 ||id == R.id.size_btn41 ||id == R.id.size_btn42 ||id == R.id.size_btn43 ||
            id == R.id.size_btn44 ||id == R.id.size_btn45 ||id == R.id.size_btn46 ||id == R.id.size_btn47 ||
            id == R.id.size_btn48 ||id == R.id.size_btn49 ||id == R.id.size_btn50 ||id == R.id.size_btn51 ||
            id == R.id.size_btn52) {
            listener.onSizeSelected(view.getTag().toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false and returned straight away, so the fragment has a view
        // while the grid is still being inflated.
        rootView = (ViewGroup) inflater.inflate(R.layout.empty_layout, container, false);
        if (getActivity() != null && getActivity().getApplication() instanceof ThumbnailMakerApplication) {
            app = (ThumbnailMakerApplication) getActivity().getApplication();
        }
        // AsyncLayoutInflater delivers this callback on the main thread, so the views can be
        // changed directly inside it.
        AsyncLayoutInflater.OnInflateFinishedListener listener = new AsyncLayoutInflater.OnInflateFinishedListener() {

            @Override
            public void onInflateFinished(View view, int resid, ViewGroup parent) {
                // The screen may have been left before the grid was ready: a detached fragment
                // has no context or resources to set it up with.
                if (context == null) {
                    return;
                }
                // Throws ClassCastException if the host activity does not implement
                // SizeSelectListener.
                SizeOptionsFragment.this.listener = (SizeSelectListener)context;
                // A failure to load the font is reported and skipped, and the rest of the grid
                // setup continues.
                try {
                    TextView itemView = view.findViewById(R.id.txt_premium);
                    itemView.setTypeface(FontLoader.loadFont(context, "UBUNTU_M.ttf"));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    new ErrorReporter().report(e, "Exception");
                }
                // Each label is the shared fc string followed by a qualifier in parentheses, as
                // "fc (fc_smartphone)".
                String fc_smartphone = getResources().getString(R.string.fc) + " (" + getResources().getString(R.string.fc_smartphone) + ")";
                String fc_desktop = getResources().getString(R.string.fc) + " (" + getResources().getString(R.string.fc_desktop) + ")";
                TextView itemView = view.findViewById(R.id.fc_txt_desktop);
                itemView.setText(fc_desktop);
                itemView = view.findViewById(R.id.fc_txt_smartphone);
                itemView.setText(fc_smartphone);
                // Each id registered here must also appear in one of onClick's two lists, or its
                // taps are ignored.
                view.findViewById(R.id.size_btn01).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn022).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn02).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn03).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn04).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn05).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn06).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btnCustom).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn0).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn1).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn2).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn3).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn4).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn5).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn6).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn7).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn8).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn9).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn10).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn11).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn12).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn13).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn14).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn15).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn16).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn17).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn18).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn19).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn20).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn21).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn22).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn23).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn24).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn25).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn26).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn27).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn28).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn29).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn30).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn31).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn32).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn33).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn34).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn35).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn36).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn37).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn38).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn39).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn40).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn41).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn42).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn43).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn44).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn45).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn46).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn47).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn48).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn49).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn50).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn51).setOnClickListener(SizeOptionsFragment.this);
                view.findViewById(R.id.size_btn52).setOnClickListener(SizeOptionsFragment.this);
                // Each row id must exist in size_options_grid, because the post calls below
                // dereference these fields.
                row1 = view.findViewById(R.id.row1);
                row2 = view.findViewById(R.id.row2);
                row3 = view.findViewById(R.id.row3);
                row4 = view.findViewById(R.id.row4);
                row5 = view.findViewById(R.id.row5);
                row6 = view.findViewById(R.id.row6);
                row7 = view.findViewById(R.id.row7);
                row8 = view.findViewById(R.id.row8);
                row9 = view.findViewById(R.id.row9);
                row10 = view.findViewById(R.id.row10);
                row11 = view.findViewById(R.id.row11);
                row12 = view.findViewById(R.id.row12);
                row13 = view.findViewById(R.id.row13);
                row14 = view.findViewById(R.id.row14);
                row15 = view.findViewById(R.id.row15);
                row16 = view.findViewById(R.id.row16);
                row17 = view.findViewById(R.id.row17);
                row18 = view.findViewById(R.id.row18);
                row19 = view.findViewById(R.id.row19);
                row20 = view.findViewById(R.id.row20);
                // Posting defers the sizing to the row's message queue, after the current setup
                // has finished. By then setScreenWidth should have set columnWidth.
                row1.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row1);
                    }
                });
                row2.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row2);
                    }
                });
                row3.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row3);
                    }
                });
                row4.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row4);
                    }
                });
                row5.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row5);
                    }
                });
                row6.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row6);
                    }
                });
                row7.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row7);
                    }
                });
                row8.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row8);
                    }
                });
                row9.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row9);
                    }
                });
                row10.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row10);
                    }
                });
                row11.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row11);
                    }
                });
                row12.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row12);
                    }
                });
                row13.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row13);
                    }
                });
                row14.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row14);
                    }
                });
                row15.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row15);
                    }
                });
                row16.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row16);
                    }
                });
                row17.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row17);
                    }
                });
                row18.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row18);
                    }
                });
                row19.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row19);
                    }
                });
                row20.post(new Runnable() {
                    @Override
                    public void run() {
                        setRowMargins(row20);
                    }
                });
                // From here on setCustomButtonVisible can be used, because customButton is no
                // longer null.
                customButton = view.findViewById(R.id.size_btnCustom);

                resetImagePlaceholders((ViewGroup) view);
                // Requires fragment arguments to be set, because getArguments() is dereferenced
                // directly. For example, a "profile" of "Color" or "Texture" hides and disables
                // the custom button, while any other value or a missing key leaves it as laid out.
                if ("Color".equals(getArguments().getString("profile")) || "Texture".equals(getArguments().getString("profile"))) {
                    setCustomButtonVisible(false);
                }
                // Clears whatever the empty layout held, so the grid ends up as the container's
                // only child.
                rootView.removeAllViews();
                rootView.addView(view); 
            }
        };
        // Uses the context saved in onAttach, which the framework calls before onCreateView.
        AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(context);
        // rootView serves as the parent for layout params only. The inflater does not attach the
        // grid, so the callback adds it itself.
        asyncInflater.inflate(R.layout.size_options_grid, rootView, listener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseMemory also runs from onDestroyView, so a normal teardown clears the caches
        // twice.
        releaseMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseMemory();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, a grid inflation that is still pending returns early in its callback instead
        // of using a detached context.
        context = null;
    }

    /**
     * The older overload, kept for platforms that call onAttach with an Activity. It stores the
     * host just like the Context overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
