/*
 * Lets the user place a photo in a square editing area over a shape background, tint that shape
 * and export the composed screen. onCreate reads an image path from the launching intent, and
 * GetImage prepares it in a fixed order: EXIF rotation, then target size from the aspect ratio,
 * then a downsampled, scaled and rotated decode into originalBmp, which a SandboxView displays.
 * Touches on the shape strip and clicks on the colour swatches share aply_dfrntshape_id,
 * iscolorfill and fillcolor, so a new shape keeps the last chosen tint. Done snapshots the
 * shape_screen view, writes it as a JPEG and opens ActivitySave with its Uri.
 */
package com.norvavik.in_shapes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ActivityEdit extends AppCompatActivity implements
        OnClickListener, OnSeekBarChangeListener,
        Animation.AnimationListener {

    private RelativeLayout parent, image_screen;
    private FrameLayout background_shape;
    private LinearLayout shapesSelector, colorsSelector, selected2;
    private ImageView shape_btn, edit_shut, backscreen, color_btn,
            color_shut, color1, color2, color3, color4, color5, color6,
            color7, color8, color9, color10, color11, color12;
    private Button heart_category_btn;
    private Button done_btn;
    private Animation show_anim;
    /**
     * Fill colours for the twelve swatches; onClick maps color1 to color12 onto indexes 0 to 11.
     * Only the red, green and blue bytes matter, because setbackgroundtoshapes passes each value
     * as the add term of a LightingColorFilter, which ignores alpha, so 0xffffffff and 0x00ffffff
     * would tint the same way.
     */
    final int shapes_color_image[] = { 0xffffffff, 0x00c291be, 0x00f19bc0,
            0x0034bc98, 0x0053c5e7, 0x000080ff, 0x00fff69f, 0x00f78b26,
            0x00fe6553, 0x0091d101, 0x0048608e, 0x00000000 };
    /**
     * fillcolor keeps the last swatch colour so a later shape change can re-tint with it;
     * currentApiversion holds SDK_INT, read in onCreate.
     */
    private int heightPixel, widthPixel, fillcolor, currentApiversion;
    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) read from EXIF and applied in
     * getResizedOriginalBitmap.
     */
    private float orientation;
    /**
     * Becomes true on the first swatch click and is not reset anywhere in this class, so from then
     * on every shape change goes through setbackgroundtoshapes instead of the plain drawable.
     */
    private boolean iscolorfill = false;
    String DefaultFolderName = "Shapes In";
    private String tempimagepath = null;
    private String imagePath = null;
    private Bitmap original = null, originalBmp = null;
    private String imgpathForEditor = null;
    View v1 = null;
    /**
     * Snapshot taken from the drawing cache of shape_screen by save() and written out by
     * shareimage_sharekit().
     */
    private Bitmap final_image = null;
    private Bitmap shapebmp1 = null;

    /**
     * Target size of the decoded photo, set by getAspectRatio and read by
     * getResizedOriginalBitmap.
     */
    int imagwidth, imageheight;
    /**
     * Longest side allowed for the decoded photo: the screen width, capped at 550 in onCreate.
     */
    private int MaxResolution;

    /**
     * Drawable resource id of the shape shown behind the photo; onCreate sets it to R.drawable.s1
     * before the strip is built, and the strip compares against it to skip re-applying the current
     * shape.
     */
    private int aply_dfrntshape_id = 0;

    private FrameLayout image_view;
    /**
     * Thumbnails for the shape strip; this array, shapes_nature_press and shapes_image are
     * parallel, so index i in each refers to the same shape, and the other two must be at least as
     * long as this one.
     */
    int[] shapes_btn_id = { R.drawable.edit_shape_1_normal,
            R.drawable.edit_shape_2_normal, R.drawable.edit_shape_3_normal,
            R.drawable.edit_shape_4_normal, R.drawable.edit_shape_5_normal,
            R.drawable.edit_shape_6_normal, R.drawable.edit_shape_7_normal,
            R.drawable.edit_shape_8_normal, R.drawable.edit_shape_9_normal,
            R.drawable.edit_shape_10_normal, R.drawable.edit_shape_11_normal,
            R.drawable.edit_shape_12_normal, R.drawable.edit_shape_13_normal,
            R.drawable.edit_shape_14_normal, R.drawable.edit_shape_15_normal,
            R.drawable.edit_shape_16_normal, R.drawable.edit_shape_17_normal,
            R.drawable.edit_shape_18_normal, R.drawable.edit_shape_19_normal,
            R.drawable.edit_shape_20_normal };

    /**
     * Highlighted thumbnails used for the pressed and focused states of the shape at the same
     * index.
     */
    int[] shapes_nature_press = { R.drawable.button_s1_hightlight,
            R.drawable.button_s2_hightlight, R.drawable.button_s3_hightlight,
            R.drawable.button_s4_hightlight, R.drawable.button_s5_hightligh,
            R.drawable.button_s6_pressed, R.drawable.button_s7_hightlight,
            R.drawable.button_s8_hightlight, R.drawable.button_s9_hightlight,
            R.drawable.button_s10_hightlight, R.drawable.button_s11_hightlight,
            R.drawable.button_s12_hightlight, R.drawable.button_s13_hightlight,
            R.drawable.button_s14_hightlight, R.drawable.button_s15_hightlight,
            R.drawable.button_s16_hightlight, R.drawable.button_s17_hightlight,
            R.drawable.button_s18_hightlight, R.drawable.button_s19_hightlight,
            R.drawable.button_s20_hightlight };

    /**
     * Full-size shape drawables applied to background_shape when the thumbnail at the same index
     * is touched.
     */
    final int[] shapes_image = { R.drawable.s1, R.drawable.s2, R.drawable.s3,
            R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7,
            R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11,
            R.drawable.s12, R.drawable.s13, R.drawable.s14, R.drawable.s15,
            R.drawable.s16, R.drawable.s17, R.drawable.s18, R.drawable.s19,
            R.drawable.s20, };
    /**
     * Loads the bitmap returned by another activity, then removes its source from disk and from
     * the media index. The Uri's path component is used as a file path, so the delete and the
     * scans only reach a real file for a file Uri. Any exception, including a null intent, makes
     * it return null.
     */
    private Bitmap GetImageImageRemaker(Intent imagefileuridata,
                                        int resultcode, int requestcode) {
        Bitmap bmp = null;
        try {

            Uri selectedImage = imagefileuridata.getData();

            bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
            // Deletion comes after the bitmap is fully decoded into memory, so the returned bitmap
            // no longer needs the file.
            File fdelete = new File(selectedImage.getPath());

            if (fdelete.exists()) {

                fdelete.delete();

            }

            // Both API branches scan with isDelete true, so once the scanner reports a Uri for the
            // path its media row is deleted; older versions first send a media-mounted broadcast
            // for external storage.
            if (currentApiversion > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                scanFile(selectedImage.getPath(), true);
            }
            if (currentApiversion <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://"
                                + Environment
                                .getExternalStorageDirectory())));
                scanFile(selectedImage.getPath(), true);
            }

            // A scan-file broadcast for the same path is sent on every version after the
            // version-specific steps.
            Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri
                    .fromFile(new File(selectedImage.getPath()));
            intent.setData(uri);
            sendBroadcast(intent);
        } catch (Exception e) {
            bmp = null;
        }
        return bmp;

    }

    /**
     * Fits the image's stored size inside a MaxResolution square while keeping its ratio, and
     * stores the result in imagwidth and imageheight; only bounds are decoded. Example with
     * MaxResolution 550: 4000x3000 gives ratio 1.333, width 550 and height 412.5, truncated to
     * 412; 3000x4000 gives 412x550; a square takes the else branch and gives 550x550. Sizes are
     * taken as stored, before EXIF rotation.
     */
    private void getAspectRatio(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        float aspectRatio = (float) options.outWidth / (float) options.outHeight;
        float outWidth, outHeight = 0;

        if (aspectRatio > 1) {
            outWidth = MaxResolution;
            outHeight = MaxResolution / aspectRatio;
        } else {
            outHeight = MaxResolution;
            outWidth = MaxResolution * aspectRatio;
        }

        imagwidth = (int) outWidth;
        imageheight = (int) outHeight;

    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Mirrored, transposed, normal or missing
     * tags give 0, and an unreadable file logs the IOException and also gives 0.
     */
    private float getImageOrientation(String filepath) {
        float bitmapOrientation = 0;
        ExifInterface ei;
        try {

            ei = new ExifInterface(filepath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmapOrientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmapOrientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmapOrientation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmapOrientation;

    }

    /**
     * Captures the shape_screen view as a bitmap through its drawing cache. The previous cache is
     * destroyed and the previous snapshot recycled first, so repeated Done clicks read the current
     * screen content rather than the earlier cache.
     */
    private void save() {
        if (v1 != null) {
            v1.destroyDrawingCache();
        }
        if (final_image != null) {
            if (!final_image.isRecycled()) {
                final_image.recycle();
                final_image = null;
                System.gc();
            }
        }
        // shape_screen is looked up under parent, so onCreate must have run before this.
        v1 = parent.findViewById(R.id.shape_screen);
        v1.setDrawingCacheEnabled(true);
        final_image = v1.getDrawingCache();

    }

    /**
     * Decodes imagePath at a reduced size, then scales it to imagwidth by imageheight and rotates
     * it by orientation; getImageOrientation and getAspectRatio must run first. A read failure in
     * the bounds pass returns null, and an IOException in the second pass is logged and also
     * returns null.
     */
    public Bitmap getResizedOriginalBitmap() {
        Bitmap b = null;
        float destHeight, destWidth;
        BitmapFactory.Options opt;
        InputStream input;
        int sampleSize = 1;
        try {
            opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            input = new FileInputStream(imagePath);
            BitmapFactory.decodeStream(input, null, opt);
            input.close();
            int origWidth = opt.outWidth;
            int origHeight = opt.outHeight;
            destWidth = imagwidth;
            destHeight = imageheight;
            // Halves while half the width still exceeds the target width, so the sample size stays
            // a power of two. Example: 4000 wide with target 550 goes to 2000 (sample 2), then
            // 1000 (sample 4), then stops because 500 is not above 550, so the decode is about
            // 1000 wide and the matrix scales by 0.55.
            while (origWidth / 2 > destWidth) {

                origWidth /= 2;
                origHeight /= 2;
                sampleSize *= 2;

            }
            // Ratios are taken against the halved size, the expected size after inSampleSize, so
            // the matrix only covers the remaining scale.
            float ratioWidth = destWidth / origWidth;
            float ratioHeight = destHeight / origHeight;

            opt.inJustDecodeBounds = false;
            opt.inDither = false;
            opt.inSampleSize = sampleSize;
            opt.inScaled = false;
            // ARGB_8888 with no dithering and no density scaling keeps the decode at exactly the
            // sample size chosen above.
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                input = new FileInputStream(imagePath);
                Bitmap sourceBitmap = BitmapFactory.decodeStream(input, null,
                        opt);
                input.close();

                Matrix matrix = new Matrix();
                // Scale is applied before rotation, so for a 90 or 270 degree image the result has
                // width and height swapped relative to imagwidth and imageheight.
                matrix.postScale(ratioWidth, ratioHeight);
                matrix.postRotate(orientation);
                // If the decode returned null, this call throws outside the IOException handlers;
                // GetImage's general catch then leaves originalBmp null.
                b = Bitmap.createBitmap(sourceBitmap, 0, 0,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                        matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            b = null;

        }

        return b;
    }

    /**
     * Writes bmp as tempeditor.png in DefaultFolderName on external storage, replacing any earlier
     * file of that name, requests a media scan, and returns the path, which is also kept in
     * imgpathForEditor. PNG is lossless, so qualty does not change the output. A null bitmap ends
     * in the NullPointerException handler, and the path is still returned.
     */
    private String saveImageForEditor(int qualty, Bitmap bmp) {

        OutputStream fOut = null;
        File sdh = Environment.getExternalStorageDirectory();

        String filepath = sdh.toString() + File.separator
                + DefaultFolderName + File.separator;
        File f = new File(filepath);

        f.mkdirs();

        imgpathForEditor = filepath + "tempeditor" + ".png";
        File file = new File(imgpathForEditor);

        try {
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            } else {
                file.createNewFile();
            }
            fOut = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            bmp.compress(Bitmap.CompressFormat.PNG, qualty, bos);

            bos.flush();
            bos.close();
            String[] paths = new String[] { file.toString() };
            MediaScannerConnection.scanFile(ActivityEdit.this,
                    paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });

        } catch (NullPointerException e) {

        } catch (IOException e) {

            e.printStackTrace();
        }
        return imgpathForEditor;
    }

    /**
     * Same flow as saveImageForEditor but as JPEG at the given quality, with a random UUID name so
     * each export gets a new file under external storage/foldername; the path is stored in
     * tempimagepath and returned even when writing fails.
     */
    private String saveImageFoShare(String foldername, int qualty, Bitmap bmp) {

        OutputStream fOut = null;
        String nme = null;
        File sdh = Environment.getExternalStorageDirectory();

        String filepath = sdh.toString() + File.separator + foldername
                + File.separator;
        File f = new File(filepath);

        f.mkdirs();

        nme = UUID.randomUUID().toString();
        tempimagepath = filepath + nme + ".jpg";

        File file = new File(tempimagepath);
        try {
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            } else {
                file.createNewFile();
            }
            fOut = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            bmp.compress(Bitmap.CompressFormat.JPEG, qualty, bos);

            bos.flush();
            bos.close();
            String[] paths = new String[] { file.toString() };
            MediaScannerConnection.scanFile(ActivityEdit.this,
                    paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });

        } catch (NullPointerException e) {

        } catch (IOException e) {

            e.printStackTrace();
        }

        return tempimagepath;
    }

    /**
     * Asks the media scanner to index path. With isDelete true, the completion callback deletes
     * the media-store entry for the Uri the scanner reports, and a null Uri is skipped. The
     * callback runs when the scan completes, which can be after this method has returned.
     */
    private void scanFile(String path, final boolean isDelete) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[] { path }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String _path, Uri uri) {
                            if (isDelete && uri != null) {
                                getApplicationContext()
                                        .getContentResolver()
                                        .delete(uri, null, null);
                            }
                        }
                    });
        } catch (final Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Rebuilds the shape strip: one inflated gallery_images item per entry of nature, whose
     * ImageView gets an id equal to its index and a state drawable pairing the normal and
     * highlighted thumbnail. Index ids let the touch handler reach every sibling with
     * findViewById(i) and pick new_shape_image[id]. With setfocusonbtn, the first item's inflated
     * view starts pressed.
     */
    private void set_differentshapes_gallery(int[] nature, int[] press_nature,
                                             final int[] new_shape_image, boolean setfocusonbtn) {
        // Clearing first keeps ids 0 to n-1 unique among the strip's children, because the strip
        // is rebuilt on each Shapes click.
        shapesSelector.removeAllViews();
        LayoutInflater layoutInflater;
        final int arlen = nature.length;
        for (int num = 0; num < nature.length; num++) {
            layoutInflater = this.getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.gallery_images, null);
            final ImageView image = (ImageView) view.findViewById(R.id.gallery_img);
            image.setId(num);
            image.setImageResource(nature[num]);
            final MyButton imageiv = new MyButton(this);
            StateListDrawable drawable = imageiv.setbg(nature[num],
                    press_nature[num]);
            // The state drawable replaces the plain resource set two lines above.
            image.setImageDrawable(drawable);
            shapesSelector.addView(view);
            shapesSelector.setVisibility(View.VISIBLE);
            shapesSelector.startAnimation(show_anim);
            if (setfocusonbtn) {
                if (num == 0) {
                    view.setPressed(true);
                }
            }
            image.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On press every thumbnail is unpressed and the touched one pressed, so only
                    // one shows its highlight. The shape is swapped only when it differs from the
                    // current one; if a colour was chosen earlier, the new shape is tinted with
                    // fillcolor, otherwise its plain drawable is used.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        for (int i = 0; i < arlen; i++) {

                            shapesSelector.findViewById(i).setPressed(false);
                        }
                        v.setPressed(true);

                        if (aply_dfrntshape_id != new_shape_image[image
                                .getId()]) {
                            aply_dfrntshape_id = new_shape_image[image.getId()];
                            if (iscolorfill) {
                                setbackgroundtoshapes(fillcolor);
                            } else {
                                background_shape
                                        .setBackgroundResource(aply_dfrntshape_id);
                            }
                            background_shape.invalidate();

                        }
                    }
                    // Release repeats the reset because returning true consumes the event, so the
                    // view's own press handling never runs and the touched thumbnail has to be
                    // kept pressed here.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        for (int i = 0; i < arlen; i++) {
                            shapesSelector.findViewById(i).setPressed(false);

                        }
                        v.setPressed(true);
                    }
                    return true;
                }
            });
        }

    }

    /**
     * Tints the current shape: decodes aply_dfrntshape_id into a mutable ARGB_8888 copy and draws
     * it onto itself through a LightingColorFilter with multiply 0 and add color, so each pixel's
     * RGB becomes that of color while its alpha is kept. Example: 0x00c291be makes opaque pixels
     * c2, 91, be, and the shape's outline stays. A resource that does not decode gives null, and
     * the resulting exception is logged with the background unchanged.
     */
    private void setbackgroundtoshapes(int color) {
        ColorFilter filter = new LightingColorFilter(0x00000000, color);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        try {
            shapebmp1 = BitmapFactory.decodeResource(getResources(),
                    aply_dfrntshape_id).copy(Bitmap.Config.ARGB_8888, true);
            Canvas mc = new Canvas(shapebmp1);
            mc.drawBitmap(shapebmp1, 0, 0, paint);
            // The tinted bitmap is kept in shapebmp1, which onDestroy recycles.
            background_shape.setBackgroundDrawable(new BitmapDrawable(shapebmp1));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Exports final_image as a quality-100 JPEG into DefaultFolderName and opens ActivitySave with
     * the file's Uri, the screen width as picresolution and the folder name. save() must run first
     * so final_image holds the current snapshot; if the file does not exist, the intent's data is
     * null.
     */
    private void shareimage_sharekit() {

        File photo   =   new File(saveImageFoShare(DefaultFolderName, 100, final_image));
        Uri pictureUri = null ;
        if (photo.exists())
        {
            pictureUri   = Uri.fromFile(photo);
        }


        Intent saveIntent = new Intent(ActivityEdit.this,
                ActivitySave.class);

        saveIntent.setData(pictureUri);
        saveIntent.putExtra("picresolution", widthPixel);
        saveIntent.putExtra("foldername", DefaultFolderName);
        startActivity(saveIntent);

        System.gc();

    }

    /**
     * Reads the imagePath extra and prepares originalBmp. The order orientation, size, decode
     * matters because getResizedOriginalBitmap reads orientation, imagwidth and imageheight. A
     * missing extra leaves originalBmp null, which makes onCreate finish.
     */
    public void GetImage() {
        try {
            imagePath = getIntent().getStringExtra("imagePath");
            if (imagePath != null) {
                orientation = getImageOrientation(imagePath);
                getAspectRatio(imagePath);
                originalBmp = getResizedOriginalBitmap();
                if (originalBmp == null) {

                    finish();
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while decoding shows a toast and closes the screen.
            Toast.makeText(getApplicationContext(),
                    "Insufficient memory, please free some memory space",
                    Toast.LENGTH_SHORT).show();
            originalBmp = null;
            finish();
        } catch (Exception e) {
            // Other failures, including a null decode result, only clear originalBmp; onCreate
            // then finishes.
            originalBmp = null;
        }
    }

    /**
     * Request code 5 with result code 9 carries a replacement photo. The old bitmap is recycled
     * before the new one is loaded, and a new SandboxView built from it replaces whatever
     * image_view held.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5 && resultCode == 9) {
            if (originalBmp != null) {
                if (!originalBmp.isRecycled()) {
                    originalBmp.recycle();
                    originalBmp = null;
                    System.gc();
                }
            }

            originalBmp = GetImageImageRemaker(data, resultCode, requestCode);

            SandboxView sandbox = new SandboxView(getApplicationContext(),
                    originalBmp);
            image_view.removeAllViews();
            image_view.addView(sandbox);
        }
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Dispatches by view id. Shapes and Colours swap which selector strip and markers are visible;
     * Done snapshots and then exports; each swatch turns on colour fill, remembers the colour in
     * fillcolor and tints the current shape at once.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.edit_btn_shapes:

                selected2.setVisibility(View.GONE);
                edit_shut.setVisibility(View.VISIBLE);
                color_shut.setVisibility(View.GONE);
                colorsSelector.setVisibility(View.GONE);
                shapesSelector.setVisibility(View.VISIBLE);
                // The strip is rebuilt with no thumbnail preselected, so no item starts pressed.
                set_differentshapes_gallery(shapes_btn_id, shapes_nature_press,
                        shapes_image, false);
                break;
            case R.id.shape_done_btn:
                // save() must come before the export, which reads final_image.
                save();
                shareimage_sharekit();
                break;

            case R.id.edit_btn_colors:
                colorsSelector.setVisibility(View.VISIBLE);
                shapesSelector.setVisibility(View.GONE);
                selected2.setVisibility(View.VISIBLE);
                edit_shut.setVisibility(View.VISIBLE);
                color_shut.setVisibility(View.VISIBLE);
                break;

            // Swatch n uses shapes_color_image[n-1]; fillcolor is stored so a later shape change
            // re-applies the same tint.
            case R.id.color1:
                iscolorfill = true;
                fillcolor = shapes_color_image[0];
                setbackgroundtoshapes(shapes_color_image[0]);
                break;
            case R.id.color2:
                iscolorfill = true;
                fillcolor = shapes_color_image[1];
                setbackgroundtoshapes(shapes_color_image[1]);
                break;
            case R.id.color3:
                iscolorfill = true;
                fillcolor = shapes_color_image[2];
                setbackgroundtoshapes(shapes_color_image[2]);
                break;
            case R.id.color4:
                iscolorfill = true;
                fillcolor = shapes_color_image[3];
                setbackgroundtoshapes(shapes_color_image[3]);
                break;
            case R.id.color5:
                iscolorfill = true;
                fillcolor = shapes_color_image[4];
                setbackgroundtoshapes(shapes_color_image[4]);
                break;
            case R.id.color6:
                iscolorfill = true;
                fillcolor = shapes_color_image[5];
                setbackgroundtoshapes(shapes_color_image[5]);
                break;
            case R.id.color7:
                iscolorfill = true;
                fillcolor = shapes_color_image[6];
                setbackgroundtoshapes(shapes_color_image[6]);
                break;
            case R.id.color8:
                iscolorfill = true;
                fillcolor = shapes_color_image[7];
                setbackgroundtoshapes(shapes_color_image[7]);
                break;
            case R.id.color9:
                iscolorfill = true;
                fillcolor = shapes_color_image[8];
                setbackgroundtoshapes(shapes_color_image[8]);
                break;
            case R.id.color10:
                iscolorfill = true;
                fillcolor = shapes_color_image[9];
                setbackgroundtoshapes(shapes_color_image[9]);
                break;
            case R.id.color11:
                iscolorfill = true;
                fillcolor = shapes_color_image[10];
                setbackgroundtoshapes(shapes_color_image[10]);
                break;
            case R.id.color12:
                iscolorfill = true;
                fillcolor = shapes_color_image[11];
                setbackgroundtoshapes(shapes_color_image[11]);
                break;
            case R.id.imageView_back_edit:

                Intent Save2Main = new Intent(this, ActivityMain.class);
                // finish() only schedules closing, so startActivity still opens the main screen
                // from this activity.
                finish();
                startActivity(Save2Main);

                break;

        }

    }

    /**
     * Sets up the screen in an order that matters: MaxResolution and the default shape are fixed
     * before GetImage decodes the photo, views are bound before the strip is built, and the
     * SandboxView is added only when decoding produced a bitmap, otherwise the activity finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        getSupportActionBar().hide();

        currentApiversion = android.os.Build.VERSION.SDK_INT;

        aply_dfrntshape_id = R.drawable.s1;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        heightPixel = displaymetrics.heightPixels;
        widthPixel = displaymetrics.widthPixels;

        // Example: a 1080 px wide screen gives MaxResolution 550, and a 480 px wide screen gives
        // 480.
        MaxResolution = widthPixel;
        if (MaxResolution > 550) {
            MaxResolution = 550;
        }

        // GetImage handles its own errors; anything that escapes is dropped here, and the null
        // check at the end decides whether the screen stays.
        try {
            GetImage();
        } catch (Exception e) {

        }

        parent = (RelativeLayout) findViewById(R.id.shapeparentLayout);
        background_shape = (FrameLayout) findViewById(R.id.shape_frame_background);
        shapesSelector = (LinearLayout) findViewById(R.id.linearLay_shapes);
        colorsSelector = (LinearLayout) findViewById(R.id.linearLayout_colors);
        selected2 = (LinearLayout) findViewById(R.id.linearLayout_selected2);
        image_screen = (RelativeLayout) findViewById(R.id.shape_screen);
        shape_btn = (ImageView) findViewById(R.id.edit_btn_shapes);
        color_btn = (ImageView) findViewById(R.id.edit_btn_colors);
        edit_shut = (ImageView) findViewById(R.id.imageView_shapes);
        color_shut = (ImageView) findViewById(R.id.imageView_colors);
        done_btn = (Button) findViewById(R.id.shape_done_btn);

        backscreen = (ImageView) findViewById(R.id.imageView_back_edit);
        color1 = (ImageView) findViewById(R.id.color1);
        color2 = (ImageView) findViewById(R.id.color2);
        color3 = (ImageView) findViewById(R.id.color3);
        color4 = (ImageView) findViewById(R.id.color4);
        color5 = (ImageView) findViewById(R.id.color5);
        color6 = (ImageView) findViewById(R.id.color6);
        color7 = (ImageView) findViewById(R.id.color7);
        color8 = (ImageView) findViewById(R.id.color8);
        color9 = (ImageView) findViewById(R.id.color9);
        color10 = (ImageView) findViewById(R.id.color10);
        color11 = (ImageView) findViewById(R.id.color11);
        color12 = (ImageView) findViewById(R.id.color12);

        backscreen.setOnClickListener(this);
        shape_btn.setOnClickListener(this);
        color_btn.setOnClickListener(this);
        done_btn.setOnClickListener(this);
        color1.setOnClickListener(this);
        color2.setOnClickListener(this);
        color3.setOnClickListener(this);
        color4.setOnClickListener(this);
        color5.setOnClickListener(this);
        color6.setOnClickListener(this);
        color7.setOnClickListener(this);
        color8.setOnClickListener(this);
        color9.setOnClickListener(this);
        color10.setOnClickListener(this);
        color11.setOnClickListener(this);
        color12.setOnClickListener(this);

        image_view = (FrameLayout) findViewById(R.id.imageview_frame);

        show_anim = AnimationUtils.loadAnimation(this,
                R.anim.rightleft_gallery_anims);

        // Setting the editing area's height to the screen width makes it square.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image_screen
                .getLayoutParams();
        params.height = widthPixel;
        image_screen.setLayoutParams(params);

        // The opening state matches the Shapes button: shape strip shown, colour strip and its
        // marker hidden, and the first thumbnail, which matches the default s1 shape, starts
        // pressed.
        selected2.setVisibility(View.GONE);
        edit_shut.setVisibility(View.VISIBLE);
        color_shut.setVisibility(View.GONE);
        colorsSelector.setVisibility(View.GONE);
        shapesSelector.setVisibility(View.VISIBLE);
        set_differentshapes_gallery(shapes_btn_id, shapes_nature_press,
                shapes_image, true);

        if (originalBmp != null) {

            SandboxView sandbox = new SandboxView(this, originalBmp);
            image_view.addView(sandbox);

        } else {
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Recycles each bitmap field that is still alive; each one is nulled after recycling, and one
     * already recycled is skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (final_image != null) {
            if (!final_image.isRecycled()) {
                final_image.recycle();
                final_image = null;
                System.gc();
            }
        }
        if (originalBmp != null) {
            if (!originalBmp.isRecycled()) {
                originalBmp.recycle();
                originalBmp = null;
                System.gc();
            }

        }
        if (original != null) {
            if (!original.isRecycled()) {
                original.recycle();
                original = null;
                System.gc();
            }

        }
        if (shapebmp1 != null) {
            if (!shapebmp1.isRecycled()) {
                shapebmp1.recycle();
                shapebmp1 = null;
                System.gc();
            }

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Instances are created only to call setbg and are not added to any layout in this class.
     */
    class MyButton extends View {
        public MyButton(Context context) {
            super(context);
        }

        /**
         * Builds a state drawable from a normal and a highlighted resource. StateListDrawable
         * picks the first entry whose state set matches, so the pressed and focused entries come
         * before ENABLED_STATE_SET and EMPTY_STATE_SET, which match more broadly; the empty set
         * matches any state, so it is the fallback.
         */
        public StateListDrawable setbg(Integer mImageIds, Integer mImagepress) {
            StateListDrawable bg = new StateListDrawable();
            Drawable normal = getResources().getDrawable(mImageIds,
                    getApplicationContext().getTheme());
            Drawable selected = getResources().getDrawable(mImagepress,
                    getApplicationContext().getTheme());
            Drawable pressed = getResources().getDrawable(mImagepress,
                    getApplicationContext().getTheme());
            bg.addState(View.PRESSED_ENABLED_STATE_SET, pressed);
            bg.addState(View.ENABLED_FOCUSED_STATE_SET, selected);
            bg.addState(View.ENABLED_STATE_SET, normal);
            bg.addState(View.FOCUSED_STATE_SET, selected);
            bg.addState(View.PRESSED_STATE_SET, pressed);
            bg.addState(View.EMPTY_STATE_SET, normal);
            return bg;
        }
    }
}
