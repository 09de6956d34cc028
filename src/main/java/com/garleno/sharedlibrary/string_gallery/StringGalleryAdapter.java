package com.garleno.sharedlibrary.string_gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityPagerAdapter;

import java.util.ArrayList;

/**
 * Creates one text page per string and caches each inflated page by position, so each one is
 * inflated only once.
 */
class StringGalleryAdapter extends BackwardsCompatibilityPagerAdapter {
    private ArrayList<String> data;
    private Activity activity;
    ArrayList<ViewGroup> views;
    private ArrayList<TextView> textViews;
    int selectedPosition = 0;
    StringGallerySelectionCallback callback = null;

    public StringGalleryAdapter(Activity activity, ArrayList<String> data) {
        this.activity = activity;
        this.data = data;
        final int numItems = data.size();
        // Filled with nulls so that set(position) works for any position in any order.
        this.views = new ArrayList<ViewGroup>(numItems);
        this.textViews = new ArrayList<TextView>(numItems);
        for (int i = 0; i < numItems; ++i) {
            views.add(null);
            textViews.add(null);
        }
    }

    @Override public int getCount() { return data.size(); }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A cached page is reused. destroyItem only detaches it, so it must be off its parent
        // before addView here, or Android throws.
        ViewGroup root = views.get(position);
        if (root == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            root = (ViewGroup) inflater.inflate(R.layout.string_gallery_item, container, false);
            TextView textView = (TextView) root.findViewById(R.id.string_gallery_item_text);
            textView.setText(data.get(position));
            views.set(position, root);
            textViews.set(position, textView);
        }
        container.addView(root);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own view.
        return object == view;
    }

    @Override
    public float getPageWidth(int position) {
        return 1.0f;
    }

    /**
     * Called to inform the adapter of which item is currently considered to be the "primary",
     * that is the one show to the user as the current page.
     *
     * @param container The containing View.
     * @param position  The zero-based position of the primary page.
     * @param object    The same object that was returned by instantiateItem().
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager can call this repeatedly for the same position, so onSelection must tolerate
        // repeats. StringGallery reads selectedPosition back after a resize.
        selectedPosition = position;
        if (callback != null) {
            callback.onSelection(position);
        }
    }
}
