package com.norvavik.in_shapes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's start: asks the system for a photo, copies it into the cache folder and opens
 * ActivityEdit on that copy's path.
 */
public class ActivityMain extends AppCompatActivity implements OnClickListener {

    /**
     * Request code for the photo pick; onActivityResult ignores results carrying any other code.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.pick_photo_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing Intent or an Intent without a Uri all return without
        // starting the editor.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        // ActivityEdit reads EXIF from a path and decodes it twice, so it gets a file of its own.
        File photo = new File(getCacheDir(), "picked.jpg");
        // The name is fixed, so each pick overwrites the previous copy.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(photo)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A Uri that cannot be opened or read, such as a missing file, leaves the editor
            // unstarted.
            e.printStackTrace();
            return;
        }
        // Reached only after both streams are closed, so the copy is complete when the editor
        // reads it.
        Intent edit = new Intent(this, ActivityEdit.class);
        edit.putExtra("imagePath", photo.getPath());
        startActivity(edit);
    }
}
