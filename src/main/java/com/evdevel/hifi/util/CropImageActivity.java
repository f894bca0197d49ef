/*
 * Loads the picked or captured photo, downsampled to about the screen's longer side, turns it
 * upright and shows it. Once layout gives the view a size, a square overlay is placed on the
 * picture. Touch drags the overlay within the shown picture. On done, the overlay is mapped back
 * from view pixels to bitmap pixels to cut and save the square. onTouch and crop both depend on
 * the geometry that placeFrame stores, so placeFrame has to run first.
 */
package com.evdevel.hifi.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.util.Utils;
import com.evdevel.hifi.R;
import com.evdevel.hifi.model.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Crops a photo for a message or an avatar. "IMAGEURI" is a content URI for "TYPE"
 * REQUEST_PICK_IMAGE and a file path for REQUEST_CAMERA. The user moves a square frame over the
 * picture; done writes the part under it as a JPEG in Constants.HYDEFOLDER and returns its file://
 * URI as the String extra "URI". Cancel and back return no Intent, so the callers do nothing.
 */
public class CropImageActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    private ImageView mImgCrop;
    private View mCropFrame;
    private Bitmap mBitmap;
    /** Where the picture is shown inside mImgCrop: its left, top, width and height in view pixels. */
    private float mImageLeft, mImageTop, mImageWidth, mImageHeight;
    /**
     * The gap between the frame's corner and the finger at ACTION_DOWN, so the frame moves with
     * the finger instead of snapping its corner under it.
     */
    private float mTouchOffsetX, mTouchOffsetY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.util_crop_image_activity);
        GoogleAnalyticsHelper.googleAnalyticsHelper(this, Constants.ANALYTICS_CROPACTIVITY);

        mImgCrop = (ImageView) findViewById(R.id.img_crop);
        mCropFrame = findViewById(R.id.view_crop_frame);
        findViewById(R.id.txt_cancel).setOnClickListener(this);
        findViewById(R.id.txt_done).setOnClickListener(this);
        mCropFrame.setOnTouchListener(this);

        String imageUri = getIntent().getStringExtra("IMAGEURI");
        // Camera shots arrive as plain paths and need a file URI; gallery picks are already URIs.
        Uri uri = "REQUEST_CAMERA".equals(getIntent().getStringExtra("TYPE")) ? Uri.fromFile(new File(imageUri)) : Uri.parse(imageUri);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The size requested is the screen's longer side, capped by Utils.getMaxSize(); a
        // 1080x1920 screen asks for 1920 unless the cap is lower.
        Bitmap bitmap = Utils.decodeSampledBitmapFromUri(this, uri, Math.min(Math.max(metrics.widthPixels, metrics.heightPixels), Utils.getMaxSize()));
        // A failed decode ends the activity without a result, the same as cancel.
        if (bitmap == null) {
            ToastHelper.show(this, getResources().getString(R.string.txt_error));
            finish();
            return;
        }
        // Turned upright here, so the JPEG written on done needs no EXIF orientation.
        mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                Utils.getMatrixFromExifOrientation(Utils.getExifOrientation(this, uri)), true);
        mImgCrop.setImageBitmap(mBitmap);
        // Runs after the first layout, when the view's size is known.
        mImgCrop.post(new Runnable() {
            @Override
            public void run() {
                placeFrame(mImgCrop.getWidth(), mImgCrop.getHeight());
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fits the picture into the view as fitCenter does and centres a square frame on it, three
     * quarters of the picture's shorter side.
     */
    private void placeFrame(int viewWidth, int viewHeight) {
        // For example, a 2000x1000 bitmap in a 1000x1000 view gives scale 0.5 and a 1000x500
        // picture at left 0, top 250. The frame is then 375 pixels square at (312.5, 312.5).
        float scale = Math.min((float) viewWidth / mBitmap.getWidth(), (float) viewHeight / mBitmap.getHeight());
        mImageWidth = mBitmap.getWidth() * scale;
        mImageHeight = mBitmap.getHeight() * scale;
        mImageLeft = (viewWidth - mImageWidth) / 2;
        mImageTop = (viewHeight - mImageHeight) / 2;
        int side = (int) (Math.min(mImageWidth, mImageHeight) * 3 / 4);
        // These params set only the frame's size; its position comes from setX and setY, which are
        // relative to the parent.
        mCropFrame.setLayoutParams(new FrameLayout.LayoutParams(side, side));
        mCropFrame.setX(mImageLeft + (mImageWidth - side) / 2);
        mCropFrame.setY(mImageTop + (mImageHeight - side) / 2);
    }

    /** Drags the frame, kept inside the picture. */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchOffsetX = view.getX() - event.getRawX();
            mTouchOffsetY = view.getY() - event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The clamps keep the frame's left edge between the picture's left and its right minus
            // the frame width, and likewise vertically. Raw coordinates are screen-based, but the
            // offset taken at ACTION_DOWN cancels the difference.
            view.setX(Math.max(mImageLeft, Math.min(event.getRawX() + mTouchOffsetX, mImageLeft + mImageWidth - view.getWidth())));
            view.setY(Math.max(mImageTop, Math.min(event.getRawY() + mTouchOffsetY, mImageTop + mImageHeight - view.getHeight())));
        }
        // Returning true keeps this view receiving the MOVE events of the gesture.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.txt_done:
                crop();
                break;
        }
    }

    private void crop() {
        // scale turns view pixels back into bitmap pixels. In the example above it is 2, so a
        // frame at (312.5, 312.5) with side 375 cuts from (625, 125) with side 750.
        float scale = mBitmap.getWidth() / mImageWidth;
        int left = Math.round((mCropFrame.getX() - mImageLeft) * scale);
        int top = Math.round((mCropFrame.getY() - mImageTop) * scale);
        // Rounding can push the square one pixel past the bitmap's edge, so the side is also
        // limited by the room left to the right and below.
        int side = Math.min(Math.round(mCropFrame.getWidth() * scale), Math.min(mBitmap.getWidth() - left, mBitmap.getHeight() - top));
        Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, side, side);

        File folder = new File(Environment.getExternalStorageDirectory() + Constants.HYDEFOLDER);
        // mkdirs also returns false when the folder already exists; the write below reports a real
        // failure.
        folder.mkdirs();
        // The time stamp gives each crop a file of its own.
        File file = new File(folder, "crop" + System.currentTimeMillis() + ".jpg");
        // try-with-resources closes the stream even when compress or the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // After a failed write the activity stays open, so the user can press done again or
            // cancel.
            ToastHelper.show(this, getResources().getString(R.string.txt_error));
            return;
        }
        // The URI is sent as a String, so it has to be read with getStringExtra and parsed again.
        setResult(RESULT_OK, new Intent().putExtra("URI", Uri.fromFile(file).toString()));
        finish();
    }
}
