/*
 * Settings screen with four NumberPickers, each loaded from the "mblink" preferences and written
 * back with commit on every change. The max-power value is also handed to MyApplication's services
 * at once; the others take effect only where they are read later. click opens the Bluetooth scan
 * screen or the game, and the header shows the connected device's name when BluetoothController
 * reports a connection.
 */
package com.lorvetix.arcade.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvetix.arcade.MyApplication;
import com.lorvetix.arcade.R;
import com.lorvetix.arcade.bluetooth.BluetoothController;

public class SettingActivity extends AppCompatActivity {

    NumberPicker powerFailPicker;
    NumberPicker powerMaxPicker;

    NumberPicker soundEffectPicker;
    NumberPicker gameMusicPicker;


    /**
     * Dispatches on view id; any other id does nothing.
     */
    public void click(View v) {


        switch (v.getId()) {
            // Whether the label reads DISCONNECT or END TOUR, this branch only opens the scan
            // screen and finishes settings; it makes no Bluetooth call itself.
            case R.id.end_tour:
                startActivity(new Intent(this, ScanBluetoothActivity.class));
                this.finish();
                break;

            case R.id.playgame:
                startActivity(new Intent(this, GameActivity.class));
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        powerMaxPicker = findViewById(R.id.power_max);
        // The range is 1 to 11, and the default of 11 is the top of the range.
        powerMaxPicker.setMaxValue(11);
        powerMaxPicker.setMinValue(1);
        powerMaxPicker.setValue(this.getSharedPreferences("mblink", Context.MODE_PRIVATE).getInt("max_power", 11));
        powerMaxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Unlike the other pickers, this value reaches the running services right away,
                // not only the preferences.
                MyApplication.getServices().setMaxPower(newVal);
                SettingActivity.this.getSharedPreferences("mblink", Context.MODE_PRIVATE).edit().putInt("max_power", newVal).commit();

            }
        });

        powerFailPicker = findViewById(R.id.power_fail);
        powerFailPicker.setMaxValue(11);
        powerFailPicker.setMinValue(1);

        // Stored as "fail_power"; GameView reads this key in initialize() and passes it to the
        // bird's fail level.
        powerFailPicker.setValue(this.getSharedPreferences("mblink", Context.MODE_PRIVATE).getInt("fail_power", 11));
        powerFailPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The change reaches play only when a GameView next runs initialize.
                SettingActivity.this.getSharedPreferences("mblink", Context.MODE_PRIVATE).edit().putInt("fail_power", newVal).commit();

            }
        });

        gameMusicPicker = findViewById(R.id.game_music);
        gameMusicPicker.setMaxValue(4);
        gameMusicPicker.setMinValue(1);
        // Displayed strings are indexed from minValue, so value 1 shows the empty entry, 2
        // "Chase", 3 "Latin" and 4 "Off".
        gameMusicPicker.setDisplayedValues(new String[]{"", "Chase", "Latin", "Off"});

        // A fresh install shows value 1, GameActivity's default. (A default of 0 would wrap to 4,
        // "Off", while the game plays music.)
        gameMusicPicker.setValue(this.getSharedPreferences("mblink", Context.MODE_PRIVATE).getInt("game_music", 1));
        gameMusicPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                SettingActivity.this.getSharedPreferences("mblink", Context.MODE_PRIVATE).edit().putInt("game_music", newVal).commit();

            }
        });

        soundEffectPicker = findViewById(R.id.sound_effect);
        // 0 is shown as "On" and 1 as "Off"; GameView enables sound only for 0.
        soundEffectPicker.setMaxValue(1);
        soundEffectPicker.setMinValue(0);
        soundEffectPicker.setDisplayedValues(new String[]{"On", "Off"});

        soundEffectPicker.setValue(this.getSharedPreferences("mblink", Context.MODE_PRIVATE).getInt("sound_effect", 0));
        soundEffectPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                SettingActivity.this.getSharedPreferences("mblink", Context.MODE_PRIVATE).edit().putInt("sound_effect", newVal).commit();

            }
        });


        Button endTourButton = findViewById(R.id.end_tour);
        TextView deviceNameText = findViewById(R.id.device_name);
        // The connection state is read once in onCreate; onResume does not refresh the label.
        if (BluetoothController.connected) {
            endTourButton.setText("DISCONNECT");
            deviceNameText.setText(BluetoothController.getInstance(this).deviceName);
        } else {
            endTourButton.setText("END TOUR");
            deviceNameText.setText("");
        }

    }

    @Override
    public void onResume() {
        super.onResume();


    }


}
