/*
 * Loads a smiley pack and turns matching text codes into inline images. The constructor picks the
 * pack directory if either definition file exists there, otherwise the assets, then tries
 * icondef.xml and table.xml in turn, keeping the first one that parses, and maps each code to its
 * image file. It compiles a single alternation pattern of all codes, longest first. parseSmiles
 * scans a SpannableStringBuilder from a start offset and attaches ImageSpans sized to the
 * TextView's text, decoding each bitmap once through the bitmaps cache.
 */
package com.eldezo.android.smiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Xml;
import android.widget.TextView;

import com.eldezo.android.Constants;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Smiley pack in JISP form (icondef.xml, or table.xml in the same form): each icon element holds its
 * text codes and the image file (object). Read from the copy MainActivity makes in
 * Constants.PATH_SMILES/default, else from the "emotion" assets.
 */
public class Smiles {
    private final Context context;
    private final File dir;
    /**
     * Maps each text code to its image file name, resolved through open against the same source as
     * the definition.
     */
    private final Map<String, String> files = new HashMap<>();
    /**
     * Decoded images by file name; null results are cached too, so a bad file is read only once.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    private Pattern pattern;

    public Smiles(Context context) {
        this.context = context.getApplicationContext();
        File pack = new File(Constants.PATH_SMILES + "/default");
        // dir is null when neither definition file exists, and open then reads from the assets;
        // the choice is made once for definitions and images alike.
        dir = new File(pack, "icondef.xml").exists() || new File(pack, "table.xml").exists() ? pack : null;
        for (String def : new String[]{"icondef.xml", "table.xml"}) {
            try {
                InputStream in = open(def);
                try {
                    parse(in);
                } finally {
                    in.close();
                }
                // Stops after the first definition file that parses without throwing.
                break;
            } catch (Exception e) {
                // A failed parse may have stored some entries already; clearing keeps a partial
                // table from mixing with the next file.
                files.clear();
            }
        }
        if (!files.isEmpty()) {
            List<String> codes = new ArrayList<>(files.keySet());
            Collections.sort(codes, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // Longest codes first, so the alternation prefers them: with :) and :)) both
                    // defined, the text :)) matches as one code rather than :) followed by ).
                    return b.length() - a.length();
                }
            });
            StringBuilder sb = new StringBuilder();
            for (String code : codes) {
                // Pattern.quote makes regex characters in codes such as parentheses match
                // literally.
                sb.append(sb.length() > 0 ? "|" : "").append(Pattern.quote(code));
            }
            pattern = Pattern.compile(sb.toString());
        }
    }

    private InputStream open(String name) throws IOException {
        return dir != null ? new FileInputStream(new File(dir, name)) : context.getAssets().open("emotion/" + name);
    }

    private void parse(InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        List<String> texts = new ArrayList<>();
        String file = null;
        int group = -1;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG && ("text".equals(p.getName()) || "object".equals(p.getName()))) {
                // Records the depth of the enclosing icon element, so that its end tag flushes the
                // collected codes and file.
                group = p.getDepth() - 1;
                boolean text = "text".equals(p.getName());
                // nextText leaves the parser on this element's end tag, which the loop's next()
                // then steps past, so only the parent's end tag can match group.
                String value = p.nextText().trim();
                if (text) {
                    texts.add(value);
                } else {
                    file = value;
                }
            } else if (ev == XmlPullParser.END_TAG && p.getDepth() == group) {
                // An icon without an object, or with empty codes, adds nothing; a code repeated in
                // a later icon overwrites the earlier file.
                for (String t : texts) {
                    if (file != null && t.length() > 0) {
                        files.put(t, file);
                    }
                }
                texts.clear();
                file = null;
                group = -1;
            }
        }
    }

    private Bitmap bitmap(String file) {
        if (!bitmaps.containsKey(file)) {
            Bitmap b = null;
            try {
                InputStream in = open(file);
                try {
                    b = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
            }
            // Null is stored for files that cannot be read or decoded, so they are not retried and
            // never get a span.
            bitmaps.put(file, b);
        }
        return bitmaps.get(file);
    }

    public SpannableStringBuilder parseSmiles(TextView tv, SpannableStringBuilder ssb, int start, String account, String jid) {
        if (pattern == null) {
            return ssb;
        }
        // Images are drawn 1.3 times the text size high, for example 26 px for 20 px text.
        int size = (int) (tv.getTextSize() * 1.3f);
        Matcher m = pattern.matcher(ssb);
        // Text before start is left untouched by the scan.
        m.region(start, ssb.length());
        while (m.find()) {
            Bitmap b = bitmap(files.get(m.group()));
            // The height check keeps the width calculation below from dividing by zero.
            if (b != null && b.getHeight() > 0) {
                BitmapDrawable d = new BitmapDrawable(context.getResources(), b);
                // The width keeps the aspect ratio: a 40 by 20 bitmap at size 26 is drawn 52 wide
                // and 26 high.
                d.setBounds(0, 0, size * b.getWidth() / b.getHeight(), size);
                ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ssb;
    }
}
