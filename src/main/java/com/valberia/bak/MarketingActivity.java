/*
 * Shows a promoted app from a semicolon-separated record in Settings: its title, description and
 * image fill the views, and the install button opens that app's store page and closes this screen.
 */
package com.valberia.bak;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberia.bak.image.ImageLoader;
import com.valberia.bak.util.Settings;

public class MarketingActivity extends Activity implements View.OnClickListener {

    private String[] info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketing);
        bindViews();
    }

    private void bindViews() {
        findViewById(R.id.btnInstall).setOnClickListener(this);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        ImageLoader imageLoader = new ImageLoader(this, -1);

        // Fields are used by position: 1 is the store package id, 2 the title, 3 the description
        // and 4 the image URL. A record with fewer than five fields throws
        // ArrayIndexOutOfBoundsException.
        info = Settings.getMarketingInfo(this).split(";");

        tvTitle.setText(info[2]);

        tvDescription.setMovementMethod(new ScrollingMovementMethod());
        tvDescription.setText(info[3]);

        imageLoader.displayImage(info[4], imageView, false);
    }

    @Override
    public void onClick(View v) {
        // btnInstall is the only view using this listener.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + info[1])));
        finish();
    }

}
