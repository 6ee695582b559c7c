package com.norvavik.in_shapes;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the picture that ActivityEdit saved, says in which folder, and shares it. The Intent's
 * data is the picture's file Uri, or null when it could not be written.
 */
public class ActivitySave extends AppCompatActivity implements OnClickListener {

    /**
     * Kept for onClick, which can only run when this is non-null because the share button is
     * hidden otherwise.
     */
    private Uri pictureUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        pictureUri = getIntent().getData();
        ImageView picture = (ImageView) findViewById(R.id.saved_image);
        TextView message = (TextView) findViewById(R.id.saved_text);
        Button share = (Button) findViewById(R.id.share_btn);

        // Hiding the share button here means onClick never sends a null stream.
        if (pictureUri == null) {
            message.setText(R.string.not_saved);
            picture.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            return;
        }
        // The picture is square, as wide as the screen was.
        int picresolution = getIntent().getIntExtra("picresolution", 0);
        // A missing "picresolution" extra reads as 0 and would collapse the picture to 0 by 0.
        ViewGroup.LayoutParams params = picture.getLayoutParams();
        params.width = picresolution;
        params.height = picresolution;
        picture.setLayoutParams(params);
        // Decodes straight from the path, so this relies on the Uri being a file Uri.
        picture.setImageBitmap(BitmapFactory.decodeFile(pictureUri.getPath()));
        message.setText(getString(R.string.saved_in,
                getIntent().getStringExtra("foldername")));
        share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/jpeg");
        // Shares the same Uri this screen was opened with.
        send.putExtra(Intent.EXTRA_STREAM, pictureUri);
        // The chooser lets the user pick the receiving app every time.
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }
}
