/*
 * Runs the main control screen: one control fragment in the content frame, tab highlighting, and a
 * music-volume popup tied to the audio stream. Static helpers turn a strength value into a packet
 * whose format depends on the connected device's name. writeBytes sends every packet it gets
 * through BluetoothController and posts EventBus toggle events for certain fixed packet shapes.
 * volumeHandler reschedules itself every 350 ms and sends a level taken from the music volume or,
 * while recording is set, from microphone amplitude. onCreate registers with EventBus; onDestroy
 * unregisters, cancels pending messages and closes the GATT connection after a short delay.
 */
package com.lorvetix.arcade.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.lorvetix.arcade.MyApplication;
import com.lorvetix.arcade.R;
import com.lorvetix.arcade.bluetooth.BluetoothController;
import com.lorvetix.arcade.custom.CustomFragment;
import com.lorvetix.arcade.d.Activatable;
import com.lorvetix.arcade.d.ToggleFlag;
import com.lorvetix.arcade.d.ToggleState;
import com.lorvetix.arcade.d.ToggleValue;
import com.lorvetix.arcade.e.Logger;
import com.lorvetix.arcade.e.Observer;
import com.lorvetix.arcade.e.ProtocolUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, Observer {
    /**
     * Static and read by volumeHandler on every tick: false takes the level from the music volume,
     * true switches to the microphone path.
     */
    public static boolean recording = false;
    /**
     * Scales the microphone level by micSensitivity / 7, so 7 keeps the full 0 to 7 range, while 3
     * turns level 7 into 7 * 3 / 7.0 = 3.
     */
    public static int micSensitivity = 7;
    /**
     * Height of the content frame, written by the runnable posted in initViews after the first
     * layout pass; it stays 0 until then.
     */
    public static int contentHeight;
    public static int defaultLevel = 1;
    /**
     * Application context stored in onCreate so static code can reach a context without an
     * activity reference.
     */
    public static Context appContext;
    /**
     * Loaded from the "max_power" preference at the app's start (Settings) and in onCreate, and set
     * by Settings.setMaxPower; sendBuzz scales values down only when this is below 11.
     */
    public static int maxPower = 11;
    private TextView customLabel;
    private TextView slideLabel;
    private TextView modesLabel;
    private TextView musicLabel;
    private View customIndicator;
    private View slideIndicator;
    private View modesIndicator;
    private View musicIndicator;
    private CustomFragment controlFragment;
    public FrameLayout contentFrame;
    public PopupWindow volumePopup;
    private int currentVolume;
    private int maxVolume;
    private AudioManager audioManager;
    private MediaRecorder mediaRecorder;
    public WindowManager windowManager;
    private SeekBar volumeSeekBar;
    private ImageView playButton;
    private FragmentTransaction fragmentTransaction;
    /**
     * Input to levelForValue on the music-volume path, doubled there when the volume is 1 to 3.
     */
    private int fragmentMode = 0;
    /**
     * Message code that volumeHandler acts on: each handled message with this code sends one
     * packet and posts the next one 350 ms later, so a single message starts a loop that runs
     * until removeMessages cancels it.
     */
    public int volumeMessageWhat = 555;
    /**
     * Bound to the looper of the constructing thread, which is the main thread for an activity.
     * Any exception, such as a microphone that fails to start, is swallowed before the next tick
     * is posted, so the loop then stops.
     */
    public Handler volumeHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                int level = 0;
                // The volume is read again on every tick, so changes made with the seek bar or the
                // hardware keys reach the next packet.
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (!recording) {
                    // Volume 0 always sends level 0; volumes 1 to 3 double the levelForValue
                    // input, and higher volumes use it unchanged.
                    if (currentVolume == 0) {
                        level = 0;
                    } else if (currentVolume <= 3) {
                        level = levelForValue(fragmentMode * 2);
                    } else {
                        level = levelForValue(fragmentMode);
                    }
                } else {
                    // The microphone is opened on the first recording tick and released at destroy.
                    if (mediaRecorder == null) {
                        // The output goes to /dev/null because only getMaxAmplitude is read and no
                        // audio is kept; prepare or start may throw, which ends the loop through
                        // the catch.
                        MediaRecorder recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        recorder.setOutputFile("/dev/null");
                        recorder.prepare();
                        recorder.start();
                        mediaRecorder = recorder;
                    }
                    // map the recorded amplitude in dB to a level from 0 to 7
                    double ratio = mediaRecorder.getMaxAmplitude() / 100.0d;
                    int db = 0;
                    if (ratio > 1.0d) {
                        db = (int) (Math.log10(ratio) * 20.0d);
                    }
                    Log.e("tlw", "当前录制的音量是 ：" + db);
                    int recordedLevel = 0;
                    if (db < 6) {
                        recordedLevel = 0;
                    } else if (db < 5) {
                        recordedLevel = 1;
                    } else if (db < 10) {
                        recordedLevel = 2;
                    } else if (db < 18) {
                        recordedLevel = 3;
                    } else if (db < 25) {
                        recordedLevel = 4;
                    } else if (db < 32) {
                        recordedLevel = 5;
                    } else if (db < 46) {
                        recordedLevel = 6;
                    } else if (db >= 46) {
                        recordedLevel = 7;
                    }
                    // The cast truncates: with micSensitivity 5, level 4 gives 4 * 0.714 = 2.86,
                    // so 2 is sent.
                    level = (int) (recordedLevel * (micSensitivity / 7.0d));
                }
                Log.e("tlw", "当前录制的sss音量是 ：" + level);
                // Only the volume code sends and reschedules; a message with any other code does
                // nothing.
                if (volumeMessageWhat == msg.what) {
                    // The level goes into bytes 1 and 2. When it is 0, the packet matches the
                    // four-byte shape in writeBytes, which then posts ToggleFlag false and then
                    // true.
                    byte[] data = {31, 0, 0, -20};
                    data[1] = (byte) level;
                    data[2] = (byte) level;
                    MainActivity.writeBytes(data);
                    volumeHandler.sendEmptyMessageDelayed(volumeMessageWhat, 350);
                }
            } catch (Exception e) {
            }
        }
    };
    private Handler connectionHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Cleared in onCreate, by the disconnected click and on back; while it is set, onResume shows
     * the disconnected view and ll_online clicks return at once.
     */
    private boolean connectedTour = false;

    private void checkStoragePermissions() {
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Asks for both storage permissions under request code 15, which onRequestPermissionsResult
     * checks, as soon as either one is not granted.
     */
    private void requestStoragePermissions() {
        // Non-short-circuit OR evaluates both checks.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) | (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 15);
        }
    }

    /**
     * Picks a stop packet from the connected device's name, using the same name tests as sendBuzz
     * branch for branch, so each device family gets a stop in its own format. A null name throws
     * inside the try, and then nothing is sent.
     */
    public static void stopBuzz(Context context) {
        try {
            String deviceName = BluetoothController.getInstance(context).deviceName;
            byte[] data = {1, 0};
            // the stop packet depends on the connected device
            if (deviceName.contains("Lush12")) {
                // Text-command devices get the command string with value 0, encoded as UTF-8; the
                // fallback uses the platform charset.
                String val = String.format("Vibrate:%d;", 0);
                try {
                    data = val.getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    data = val.getBytes();
                }
            } else if (deviceName.equalsIgnoreCase("Sync") || deviceName.equalsIgnoreCase("chorus") || deviceName.toLowerCase().contains("chorus")) {
                // The eighth byte is left at 0 by the array's default value.
                data = new byte[8];
                data[0] = 15;
                data[1] = 0;
                data[2] = 0;
                data[3] = 0;
                data[4] = 0;
                data[5] = 0;
                data[6] = 0;
            } else if (deviceName.contains("OhMiBod") || deviceName.contains("DfuTarg")) {
                data = new byte[2];
                data[0] = 1;
                data[1] = 0;
            } else {
                // Any other name falls back to the shared stop packet from CustomFragment.
                data = CustomFragment.stopAllPacket;
            }
            writeBytes(data);
        } catch (Exception e) {
        }
    }

    /**
     * Only queues a hide on the given transaction, and only while the fragment is visible; nothing
     * changes until that transaction commits.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (this.controlFragment != null && this.controlFragment.isVisible()) {
            transaction.hide(this.controlFragment);
        }
    }

    /**
     * Caches the tab labels and indicator views that resetTabColors and showFragment recolor, plus
     * the content frame.
     */
    private void initViews() {
        RelativeLayout customLayout = findViewById(R.id.ll_custom);
        RelativeLayout modesLayout = findViewById(R.id.ll_modes);
        RelativeLayout slideLayout = findViewById(R.id.ll_slide);
        RelativeLayout musicLayout = findViewById(R.id.ll_music);
        this.customLabel = findViewById(R.id.tv_custom);
        this.modesLabel = findViewById(R.id.tv_modes);
        this.musicLabel = findViewById(R.id.tv_music);
        this.slideLabel = findViewById(R.id.tv_slide);
        this.customIndicator = findViewById(R.id.custom_slip);
        this.slideIndicator = findViewById(R.id.slide_slip);
        this.modesIndicator = findViewById(R.id.modes_slip);
        this.musicIndicator = findViewById(R.id.music_slip);
        this.contentFrame = findViewById(R.id.fl_content);
        LinearLayout bottomInteractionLayout = findViewById(R.id.bottom_ll);
        // Posted so the height is read after layout; read directly in onCreate it would still be
        // 0.
        this.contentFrame.post(new Runnable() {
            public void run() {
                MainActivity.contentHeight = MainActivity.this.contentFrame.getHeight();
            }
        });
    }

    /**
     * Builds the popup for the music stream: full display width, a third of its height, white
     * background. It reads audioManager and maxVolume, so onCreate must set both before calling
     * it.
     */
    private void initVolumePopup() {
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        View view = getLayoutInflater().inflate(R.layout.popupwindow_activity, null);
        TextView nameView = view.findViewById(R.id.tv_title);
        TextView durationView = view.findViewById(R.id.tv_time);
        ProgressBar progressBar = view.findViewById(R.id.progress);
        TextView artistView = view.findViewById(R.id.tv_art);
        TextView songView = view.findViewById(R.id.tv_song);
        this.playButton = view.findViewById(R.id.iv_play);
        ImageView prevButton = view.findViewById(R.id.iv_prev);
        ImageView nextButton = view.findViewById(R.id.iv_next);
        this.volumeSeekBar = view.findViewById(R.id.seekbar_volume);
        this.volumeSeekBar.setMax(this.maxVolume);
        this.currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.volumeSeekBar.setProgress(this.currentVolume);
        this.playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        setVolumeSeekListener();
        this.volumePopup = new PopupWindow(view, this.windowManager.getDefaultDisplay().getWidth(), this.windowManager.getDefaultDisplay().getHeight() / 3);
        this.volumePopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        this.volumePopup.setAnimationStyle(R.style.popup_window_anim);
        // Not focusable, so key and back presses keep going to the activity while the popup shows.
        this.volumePopup.setFocusable(false);
        this.volumePopup.update();
    }

    private void setVolumeSeekListener() {
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Every change, from touch or from setProgress, sets the music volume without showing
            // system UI. The bar then snaps to the volume the system actually applied; setProgress
            // with an unchanged value does not call this listener again.
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                MainActivity.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                MainActivity.this.currentVolume = MainActivity.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                MainActivity.this.volumeSeekBar.setProgress(MainActivity.this.currentVolume);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Paints every tab black with a white indicator; click calls it first, and showFragment then
     * highlights the custom tab again.
     */
    private void resetTabColors() {
        this.customLabel.setTextColor(getResources().getColor(R.color.black));
        this.customIndicator.setBackgroundColor(getResources().getColor(R.color.white));
        this.slideLabel.setTextColor(getResources().getColor(R.color.black));
        this.slideIndicator.setBackgroundColor(getResources().getColor(R.color.white));
        this.modesLabel.setTextColor(getResources().getColor(R.color.black));
        this.modesIndicator.setBackgroundColor(getResources().getColor(R.color.white));
        this.musicLabel.setTextColor(getResources().getColor(R.color.black));
        this.musicIndicator.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Clamps the value to at least 3, then scales it by maxPower / 11 when maxPower is below 11,
     * so the result can drop under 3 again: with maxPower 5, 100 becomes 500 / 11 = 45 and 3
     * becomes 1. A null device name or any send failure is swallowed.
     */
    public static void sendBuzz(Context context, int buzzValue) {
        try {
            int buzzvalue = buzzValue;
            if (buzzvalue < 3) {
                buzzvalue = 3;
            }
            if (maxPower < 11) {
                buzzvalue = (maxPower * buzzvalue) / 11;
            }
            Log.w("Buzz", "buzzvalue calculated =" + buzzvalue);
            BluetoothController bluetoothController = BluetoothController.getInstance(context);
            byte[] data = new byte[17];
            // the packet format depends on the connected device
            if (bluetoothController.deviceName.contains("Lush12")) {
                // The value is divided by 23.8 and then doubled, so 119 gives 5.0 and the command
                // value 10.
                double b = buzzvalue / 23.8d;
                String val = String.format("Vibrate:%d;", (int) (2.0d * b));
                try {
                    data = val.getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    data = val.getBytes();
                }
            } else if (bluetoothController.deviceName.equalsIgnoreCase("sync") || bluetoothController.deviceName.equalsIgnoreCase("chorus") || bluetoothController.deviceName.toLowerCase().contains("chorus")) {
                Log.e("Buzz", "buzz =" + buzzvalue);
                // Rescaled like the branches beside it, e.g. 119 gives 5, then the same 4-bit
                // value is repeated in both nibbles: 0x55.
                int level = (int) (buzzvalue / 23.8d);
                byte buzz = (byte) ((level << 4) | level);
                Log.e("Buzz", "buzz =" + buzz);
                data = new byte[8];
                data[0] = 15;
                data[1] = 3;
                data[2] = 0;
                data[3] = buzz;
                data[4] = 0;
                data[5] = 3;
                data[6] = 0;
                data[7] = 0;
            } else if (bluetoothController.deviceName.contains("OhMiBod") || bluetoothController.deviceName.contains("DfuTarg")) {
                // Two-byte packet carrying 9 * (value / 23.8) in its second byte; 119 gives 45.
                data = new byte[]{1, (byte) (9.0d * (buzzvalue / 23.8d))};
            } else {
                // The strength is cast to a signed byte, so values above 127 wrap to negative
                // numbers: 200 becomes -56.
                byte buzz = (byte) buzzvalue;
                // A 17-byte packet that starts with -1 makes writeBytes post ToggleValue(true).
                data[0] = -1;
                data[1] = buzz;
                data[2] = 20;
                data[3] = buzz;
                data[4] = 20;
                data[5] = buzz;
                data[6] = 20;
                data[7] = buzz;
                data[8] = 20;
                data[9] = buzz;
                data[10] = 20;
                data[11] = buzz;
                data[12] = 20;
                data[13] = buzz;
                data[14] = 20;
                // Byte 15 is derived from the value: 100 gives (120 * 7) % 256 = 72.
                data[15] = (byte) (((buzzvalue + 20) * 7) % 256);
                data[16] = -20;
            }
            writeBytes(data);
        } catch (Exception e2) {
        }
    }

    /**
     * Sends the packet first and then posts events by shape. Six-byte packets with 0 at index 1
     * and -20 at index 5 post ToggleFlag true when they start with -16 and false when they start
     * with -96. 17-byte packets post ToggleValue for a leading -1 or -81. The four-byte level-0
     * packet posts ToggleFlag false and then true.
     */
    public static void writeBytes(byte[] data) {
        Log.w("Buzz", "writebuzz =" + data);
        BluetoothController.sendPacket(data);
        if (data[0] == -16 && data[1] == 0 && data[5] == -20 && data.length == 6) {
            EventBus.getDefault().post(new ToggleFlag(true));
        }
        if (data[0] == -96 && data[1] == 0 && data[5] == -20 && data.length == 6) {
            EventBus.getDefault().post(new ToggleFlag(false));
        }
        if (data[0] == -1 && data.length == 17) {
            EventBus.getDefault().post(new ToggleValue(true));
        }
        if (data[0] == -81 && data.length == 17) {
            EventBus.getDefault().post(new ToggleValue(false));
        }
        if (data[0] == 31 && data[1] == 0 && data[2] == 0 && data[3] == -20 && data.length == 4) {
            EventBus.getDefault().post(new ToggleFlag(false));
            EventBus.getDefault().post(new ToggleFlag(true));
        }
    }

    /**
     * The mode is ignored: the single CustomFragment is created and added to fl_content on the
     * first call and only shown afterwards, and the custom tab is always highlighted.
     */
    public void showFragment(int mode) {
        this.fragmentTransaction = getSupportFragmentManager().beginTransaction();
        hideFragment(this.fragmentTransaction);
        if (this.controlFragment == null) {
            this.controlFragment = new CustomFragment();
            this.fragmentTransaction.add(R.id.fl_content, this.controlFragment);
        } else {
            this.fragmentTransaction.show(this.controlFragment);
        }
        this.customLabel.setTextColor(getResources().getColor(R.color.text));
        this.customIndicator.setBackgroundColor(getResources().getColor(R.color.text));
        // Commits the transaction.
        this.fragmentTransaction.commit();
    }

    /**
     * Runtime permission requests exist only from API 23; on older versions nothing is asked.
     */
    public void requestPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermissions();
        }
    }

    /**
     * Callable from any thread. On the main thread the runnable runs at once; from any other
     * thread it is posted there, because showFragment touches views and fragment transactions.
     */
    public void showModeOnUi(final int level) {
        Runnable runnable = new Runnable() {
            public void run() {
                MainActivity.this.showFragment(1);
                if (MainActivity.this.controlFragment != null) {
                    MainActivity.this.controlFragment.setBuzzLevel(level);
                }
            }
        };
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            runOnUiThread(runnable);
        }
    }

    /**
     * Resets every tab color, then acts on the id of the clicked view.
     */
    public void click(View view) {
        resetTabColors();
        switch (view.getId()) {
            // Stops the device with the shared stop packet, shows the control screen with buzz 3
            // and twirl 255, and hides the disconnected view.
            case R.id.disconnected:
                this.connectedTour = false;
                writeBytes(CustomFragment.stopAllPacket);
                showModeOnUi(3);
                showSpeedOnUi(255);
                findViewById(R.id.disconnected).setVisibility(View.INVISIBLE);
                return;
            case R.id.end_tour:
                // Disconnects, opens the scan screen and closes this activity.
                BluetoothController.disconnectGatt();
                MyApplication.setDebugMode(true);
                startActivity(new Intent(this, ScanBluetoothActivity.class));
                onBackPressed();
                finish();
                return;
            case R.id.img_back:
                startActivity(new Intent(this, SettingActivity.class));
                return;
            case R.id.ll_custom:
                showFragment(1);
                return;
            case R.id.ll_modes:
                showFragment(3);
                return;
            case R.id.ll_music:
                showFragment(4);
                return;
            case R.id.ll_online:
                // Ignored while connectedTour is set; otherwise it does the same stop and reset as
                // the disconnected view but leaves that view as it is.
                if (this.connectedTour) {
                    return;
                }
                writeBytes(CustomFragment.stopAllPacket);
                showModeOnUi(3);
                showSpeedOnUi(255);
                return;
            case R.id.ll_slide:
                showFragment(2);
                return;
            default:
                return;
        }
    }

    /**
     * Uses the same thread handling as showModeOnUi but sets the twirl level instead.
     */
    public void showSpeedOnUi(final int level) {
        Runnable runnable = new Runnable() {
            public void run() {
                MainActivity.this.showFragment(1);
                if (MainActivity.this.controlFragment != null) {
                    MainActivity.this.controlFragment.setTwirlLevel(level);
                }
            }
        };
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            runOnUiThread(runnable);
        }
    }

    /**
     * Clears connectedTour and hides the disconnected view before the default back handling.
     */
    public void onBackPressed() {
        if (this.connectedTour) {
            this.connectedTour = false;
            findViewById(R.id.disconnected).setVisibility(View.INVISIBLE);
        }
        super.onBackPressed();
    }

    /**
     * The order matters here. setContentView must come before initViews and showFragment, which
     * look up views. audioManager and maxVolume must be set before initVolumePopup reads them. The
     * EventBus registration is matched by the unregister in onDestroy.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        getSharedPreferences("mblink", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_main);
        ProtocolUtil.prepare(this);
        EventBus.getDefault().register(this);
        // Reloads the cap that sendBuzz scales by; 11, meaning no scaling, when nothing is stored.
        maxPower = getSharedPreferences("mblink", Context.MODE_PRIVATE).getInt("max_power", 11);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStoragePermissions();
        }
        initViews();
        showFragment(1);
        this.customLabel.setTextColor(getResources().getColor(R.color.text));
        this.customIndicator.setBackgroundColor(getResources().getColor(R.color.text));
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        requestPermissionsIfNeeded();
        initVolumePopup();
        MyApplication.getServices().addObserver(this);
        this.connectedTour = false;
        findViewById(R.id.disconnected).setVisibility(View.INVISIBLE);
    }

    protected void onDestroy() {
        if (this.controlFragment != null) {
            // The last transaction is already committed, so the removal takes a new one.
            getSupportFragmentManager().beginTransaction().remove(this.controlFragment).commitAllowingStateLoss();
            // Drops the fragment's pending buzz and twirl messages so its handlers stop with the
            // activity.
            this.controlFragment.buzzHandler.removeMessages(999);
            this.controlFragment.twirlHandler.removeMessages(1001);
        }
        if (this.mediaRecorder != null) {
            // Stops the tick loop before the recorder is released, so no later tick reads
            // amplitude from a released recorder.
            this.volumeHandler.removeMessages(this.volumeMessageWhat);
            this.mediaRecorder.release();
        }
        // The delay runs on a background thread, so onDestroy does not block the main thread for
        // 200 ms before the GATT connection closes.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // wait needs the monitor of this, here the runnable itself; since nothing else
                    // can notify it, the call acts as a 200 ms sleep.
                    synchronized (this) {
                        wait(200);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BluetoothController.closeGatt();
            }
        }).start();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 15 matches the one used in requestStoragePermissions.
        if (requestCode == 15 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int secondResult = grantResults[1];
        }
    }

    protected void onResume() {
        super.onResume();
        // Re-read on every resume: end_tour is shown only while no Bluetooth connection is up.
        if (BluetoothController.connected) {
            findViewById(R.id.end_tour).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.end_tour).setVisibility(View.VISIBLE);
        }
        if (this.connectedTour) {
            try {
                findViewById(R.id.disconnected).setVisibility(View.VISIBLE);
                showFragment(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Delivered on the main thread. A false state while the app is marked running sends the user
     * back to the scan screen and closes this activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveEvent(ToggleState control) {
        Logger.logWarning("MainActivity: " + control.getValue());
        if (!control.getValue() && MyApplication.getRunning()) {
            startActivity(new Intent(this, ScanBluetoothActivity.class));
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveEvent(Activatable control) {
        Logger.logWarning("MainActivity: " + control.isActive());
        // The event already arrives on the main thread, so runOnUiThread runs the block at once.
        // It stops the device, clears the running flag, disconnects and resets the shown levels.
        runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.writeBytes(CustomFragment.stopAllPacket);
                MyApplication.setRunning(false);
                MyApplication.setDebugMode(true);
                BluetoothController.disconnectGatt();
                MainActivity.this.showModeOnUi(3);
                MainActivity.this.showSpeedOnUi(255);
            }
        });
    }

    /**
     * Maps a value to a level in bands of 20: 0 to 19 gives 1, 20 to 39 gives 2, and so on up to
     * 100 to 119, which gives 6. Values of 120 and above give 7, and so do negative values, which
     * miss every band. For example, 45 gives 3.
     */
    private int levelForValue(int value) {
        if (value >= 0 && value < 20) {
            return 1;
        }
        if (value < 20 || value >= 40) {
            return (value < 40 || value >= 60) ? (value < 60 || value >= 80) ? (value < 80 || value >= 100) ? (value < 100 || value >= 120) ? 7 : 6 : 5 : 4 : 3;
        }
        return 2;
    }

    public void onClick(View v) {
    }
}
