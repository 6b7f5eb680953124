/*
 * Full-screen image viewer. It builds a list of files from the launching intent, then shows them
 * in a ViewPager whose pages are ImageViews loaded by Picasso; tapping any page closes the
 * activity. When "jidrr" is present, its text is laid over the top as a translucent title bar.
 */
package com.eldezo.imageslider;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldezo.android.Constants;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Full screen image viewer. "image" (a path) shows that one picture, titled with "jidrr"; otherwise it
 * slides through the chat images in Constants.Imager, starting at the file named by "position".
 */
public class FullScreenViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar; together with FEATURE_NO_TITLE above, this must happen before
        // setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final List<File> files = new ArrayList<>();
        String image = getIntent().getStringExtra("image");
        String position = getIntent().getStringExtra("position");
        int start = 0;
        if (image != null) {
            files.add(new File(image));
        } else {
            // listFiles returns null when the directory is missing or cannot be read, which leaves
            // the list empty.
            File[] all = new File(Constants.Imager).listFiles();
            if (all != null) {
                // Sorts oldest first by modification time, so swiping moves forward in time.
                Arrays.sort(all, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return a.lastModified() < b.lastModified() ? -1 : (a.lastModified() == b.lastModified() ? 0 : 1);
                    }
                });
                for (File f : all) {
                    // Directories are skipped; only plain files become pages.
                    if (f.isFile()) {
                        files.add(f);
                    }
                }
            }
            start = -1;
            // The loop scans every file and keeps the last index whose name equals position; start
            // stays -1 when nothing matches, including when position is null.
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getName().equals(position)) {
                    start = i;
                }
            }
            if (start < 0) {
                files.clear();
                // With no match, the viewer falls back to a single page for the named file.
                // String.valueOf turns a null position into the name "null".
                files.add(new File(Constants.Imager, String.valueOf(position)));
                start = 0;
            }
        }

        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int pos) {
                ImageView iv = new ImageView(FullScreenViewActivity.this);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on an image closes the viewer.
                        finish();
                    }
                });
                container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // fit() makes Picasso wait until the view has a size, then scale the image down
                // into it; centerInside does this without cropping.
                Picasso.with(FullScreenViewActivity.this).load(files.get(pos)).fit().centerInside().into(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int pos, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter, so the index refers to existing pages.
        pager.setCurrentItem(start);

        FrameLayout root = new FrameLayout(this);
        root.addView(pager);
        String jid = getIntent().getStringExtra("jidrr");
        if (jid != null) {
            TextView title = new TextView(this);
            // Any "%" in the title is shown as "/".
            title.setText(jid.replace("%", "/"));
            title.setTextColor(Color.WHITE);
            // Half-transparent black (alpha 0x80), so the image stays visible under the title.
            title.setBackgroundColor(0x80000000);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            title.setPadding(pad, pad, pad, pad);
            // Added after the pager, so the FrameLayout draws the title on top of the images.
            root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        setContentView(root);
    }
}
