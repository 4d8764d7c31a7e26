/*
 * Full-screen activity that hosts a GameView and plays looping background music picked from the
 * "game_music" preference. The music is started in onCreate, paused in onPause, restarted in
 * onResume and released in onDestroy; onPause also stops the device buzz through
 * MainActivity.stopBuzz.
 */
package com.lorvetix.arcade.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvetix.arcade.R;

public class GameActivity  extends AppCompatActivity {
    /**
     * Static, so each new instance's onCreate overwrites the player left by an earlier one.
     */
    private static MediaPlayer music;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        SharedPreferences prefs = getSharedPreferences("mblink", Context.MODE_PRIVATE);
        int song = prefs.getInt("game_music", 1);
        // 0 and 4 mean no music; 2 selects chase; any other value, including the default 1,
        // selects latin.
        if(song!=4 && song!=0) {
            if(song==2)
             music = MediaPlayer.create(this, R.raw.chase);
            else
             music = MediaPlayer.create(this, R.raw.latin);
            music.setLooping(true);
            music.start();
        } else {
            music = null;
        }

        try {
            // getSupportActionBar can return null, and the empty catch lets the activity continue
            // without hiding anything.
            this.getSupportActionBar().hide();

        } catch (NullPointerException e) {

        }

        setContentView(new GameView(this));


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (music != null)
            music.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (music != null)
            music.pause();

        MainActivity.stopBuzz(MainActivity.appContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (music != null)
            music.start();
    }

    public static void onDead() {
    }
    public static void onAlive() {
    }


}
