/*
 * Static helpers for the chat screens: they read and format message time stamps, tint the status
 * bar, turn a picked Uri into a file path, shrink images before sending, and make jids safe as
 * file names. GetTime writes the first read format, so its text always parses back in
 * createTimeString. getPath and compressImage fall back instead of throwing, returning the best
 * path they have or null.
 */
package com.eldezo.android.Chats;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.eldezo.android.Constants;
import com.eldezo.android.Pictures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Tools {
    // Message time stamps, as stored in the provider's "stamp" column.
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Tried in order and the first that parses wins. The seconds format comes first, so a full
     * stamp is not cut to minutes by a shorter pattern that accepts its prefix.
     */
    private static final String[] READ_FORMATS = {TIME_FORMAT, "yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"};

    public static String GetTime() {
        // Locale.US keeps ASCII digits, so the stored stamp parses back whatever the device
        // locale.
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    // "HH:mm" for today, "dd/MM HH:mm" this year, "dd/MM/yyyy" before; unknown text is kept.
    public static String createTimeString(String date) {
        if (date == null) return "";
        Date d = null;
        for (String f : READ_FORMATS) {
            try {
                d = new SimpleDateFormat(f, Locale.US).parse(date);
                break;
            } catch (ParseException ignored) {
            }
        }
        // Text matching none of the formats is returned unchanged rather than dropped.
        if (d == null) return date;
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        String pattern = "dd/MM/yyyy";
        if (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
            // Day of year is compared only inside the same year, so the same day in another year
            // still gets the full date.
            pattern = now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "dd/MM HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    // Colours the status bar with the user's toolbar shade (pref "tollb_timexd").
    public static void systemBarLolipop(Activity activity) {
        // setStatusBarColor exists only from Lollipop, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        // Falls back to the built-in teal when the user never picked a colour.
        int color = PreferenceManager.getDefaultSharedPreferences(activity).getInt("tollb_timexd", 0xFF00695C);
        // Without this flag the window does not draw the status bar background, and the colour has
        // no effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }

    // A readable file path for a picked Uri; content without a file path is copied to the cache.
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // A file Uri already carries its path, so no query is needed.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String path = null;
        Cursor c = null;
        try {
            // Providers may lack the DATA column or throw. Any such RuntimeException is ignored,
            // and the copy below is used instead.
            c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null && c.moveToFirst()) path = c.getString(0);
        } catch (RuntimeException ignored) {
        } finally {
            if (c != null) c.close();
        }
        // A path is used only if it exists and can be read; otherwise the content stream is
        // copied.
        if (path != null && new File(path).canRead()) return path;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            // A millisecond name gives each pick its own file in the app cache.
            File out = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis());
            // copy closes both streams when the data is written.
            copy(in, new FileOutputStream(out));
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    // Scales an image down to at most 1280px and saves it as JPEG in Constants.Imager.
    public static String compressImage(String path, Context context) {
        if (path == null) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // A non-positive width means the file could not be read as an image, so the original path
        // goes back untouched.
        if (o.outWidth <= 0) return path;
        // Bounds were decoded first so the sample size can be chosen before the full decode
        // allocates memory.
        o.inSampleSize = Pictures.calculateInSampleSize(o, 1280, 1280);
        o.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(path, o);
        // Every failure from here returns the original path, so callers still get a usable file.
        if (b == null) return path;
        try {
            File dir = new File(Constants.Imager);
            dir.mkdirs();
            File out = new File(dir, System.currentTimeMillis() + ".jpg");
            OutputStream os = new FileOutputStream(out);
            b.compress(Bitmap.CompressFormat.JPEG, 80, os);
            os.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return path;
        } finally {
            // Recycled on both the success and failure paths, after compress has finished with it.
            b.recycle();
        }
    }

    // File-name-safe form of a jid: ASCII letters, digits, '.', '-' and '@' stay, others become _hex_.
    public static String convertUnicode(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '@') {
                b.append(c);
            } else {
                // Each other char becomes its hex code between underscores, e.g. '/' becomes
                // "_2f_" and '_' becomes "_5f_", so the result reads back unambiguously.
                b.append('_').append(Integer.toHexString(c)).append('_');
            }
        }
        return b.toString();
    }

    /**
     * Reads 8 KB at a time until read reports end of stream, then closes both the input and the
     * output.
     */
    static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        out.close();
    }
}
