/*
 * Draws a drawable or a laid-out view into new ARGB_8888 bitmaps. Also hands out file URIs in the
 * external upload folder for the camera to write into.
 */
package com.evdevel.hifi.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;

import com.evdevel.hifi.model.Constants;
import com.evdevel.hifi.model.CreateMessage;

import java.io.File;

public class ImageHelper {

    /**
     * Draws the drawable resource into a bitmap of width x height.
     */
    public static Bitmap compressFromResource(Resources resources, int resId, int width, int height) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, resId, null);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds stretch the drawable over the whole bitmap, whatever its own size; asking for
        // 48x48 gives a 48x48 bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Puts the bitmap into the image view of the inflated marker layout and draws the whole
     * layout, at its own measured size, into a new bitmap.
     */
    public static Bitmap getMarkerBitmapFromView(ImageView imageView, View markerView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // UNSPECIFIED lets the layout take its natural size. Measure and layout must both run
        // before draw; otherwise the measured size is zero and createBitmap throws.
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        Bitmap marker = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        markerView.draw(new Canvas(marker));
        return marker;
    }

    /**
     * Where the camera writes a message photo; CreatePageOne reads it back from the same path.
     */
    public static Uri getTakePhotoUri(Context context) {
        return uploadFileUri(Constants.getFilename(CreateMessage.MESSAGE_ID));
    }

    /**
     * Where the camera writes a new avatar; SettingsActivity reads it back from the same path.
     */
    public static Uri getTakeAvatarPhotoUri(Context context) {
        // The file name is fixed, so each new avatar shot replaces the previous file.
        return uploadFileUri(Constants.STORAGEAVATARNAME);
    }

    private static Uri uploadFileUri(String fileName) {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + Constants.STORAGEUPLOAD);
        folder.mkdirs();
        return Uri.fromFile(new File(folder, fileName));
    }
}
