/*
 * Shows the song name passed in the "songName" extra. When the search button is tapped, it hands a
 * web search for that name plus " lyrics" to whatever app handles web searches, and tells the user
 * when no app does.
 */
package com.valberia.bak;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lyrics screen of the embedded player: shows the song it was opened for and searches the web
 * for that song's lyrics.
 */
public class LyricsActivity extends Activity implements View.OnClickListener {

    private String songName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lyrics);

        songName = getIntent().getStringExtra("songName");

        ((TextView) findViewById(R.id.tvSongName)).setText(songName);

        findViewById(R.id.btnSearchLyrics).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, songName + " lyrics");
        // A device may have no activity that handles ACTION_WEB_SEARCH, so that failure becomes a
        // short toast instead of a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No web search on this device", Toast.LENGTH_SHORT).show();
        }
    }
}
