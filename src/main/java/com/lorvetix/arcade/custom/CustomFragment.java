/*
 * Drives two outputs, buzz and twirl, from two vertical sliders and on/off buttons by sending
 * packets through MainActivity.writeBytes. A slider move or a call to setBuzzLevel or
 * setTwirlLevel stores a level in a static field and posts a message 200 ms later. buzzHandler and
 * twirlHandler then build a 17-byte packet from the current level, or send an off packet when the
 * level reaches its floor or its middle. The static sending flags are shared with
 * BluetoothController, which clears them when an off packet goes out, and with EventBus events
 * that set them. While an output is on, logHandler samples its level every 200 ms into buzzLog or
 * twirlPoints.
 */
package com.lorvetix.arcade.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvetix.arcade.R;
import com.lorvetix.arcade.activity.MainActivity;
import com.lorvetix.arcade.activity.ScanBluetoothActivity;
import com.lorvetix.arcade.d.ToggleFlag;
import com.lorvetix.arcade.d.ToggleValue;
import com.lorvetix.arcade.e.ProtocolUtil;
import com.lorvetix.arcade.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomFragment extends Fragment implements View.OnClickListener {

    /**
     * The slider listener and setBuzzLevel raise values of 3 or less to 3; onClick copies the bar
     * value without that floor.
     */
    private static int buzzLevel ;
    /**
     * Ranges 0 to 510. The distance from 255 is the speed, and the side of 255 sets the direction.
     */
    private static int twirlLevel ;
    private static int twirlSpeed ;
    private static String twirlDirection ;
    /**
     * Parsed in base 2 from the padded direction string and sampled with twirlSpeed into
     * twirlPoints.
     */
    private static int twirlMode ;
    /**
     * Public and static because BluetoothController.sendPacket clears these flags when the
     * matching off packet is written.
     */
    public static boolean twirlSending;
    public static boolean buzzSending ;
    private boolean twirlEnabled;
    private boolean buzzEnabled;
    /**
     * BluetoothController.sendPacket compares packets with these byte for byte, so a change here
     * must be made there too.
     */
    public static byte[] buzzOffPacket = new byte[]{(byte) 240, 0, 0, 0, 0, (byte) 236};
    public static byte[] twirlOffPacket = new byte[]{(byte) 160, 0, 0, 0, 0, (byte) 236};
    public static byte[] stopAllPacket = new byte[]{31, 0, 0, (byte) 236};

    private MainActivity mainActivity ;
    private VerticalSeekBar buzzBar;
    private VerticalSeekBar twirlBar;
    private Button twirlButton;
    private Button buzzButton;
    private Button recordButton;

    /**
     * Buzz cap on a scale of 11; below 11, setBuzzLevel scales levels down.
     */
    private int maxPower = 11;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    /**
     * Only sampling stops when the fragment is hidden; queued buzz and twirl messages stay in
     * their queues, and no off packet is sent.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden){
            buzzEnabled = false;
            twirlEnabled = false;
            logHandler.removeMessages(3131);
            logHandler.removeMessages(212);
        }
    }

    /**
     * The Handler for write log.
     */
    public  Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 212:
                    if (buzzLog.size()  <= 300) {
                        buzzLog.add(buzzLevel + "");
                    }
                    logHandler.sendEmptyMessageDelayed(212, 200L);
                    break;
                case 3131:
                    if (twirlPoints.size() <= 300) {
                        // x holds the mode and y the speed.
                        twirlPoints.add(new Point(twirlMode,twirlSpeed));
                    }
                    logHandler.sendEmptyMessageDelayed(3131, 200L);
                    break;

            }

        }
    };

    /**
     * Every message checks the floor first: a level of 3 or less turns buzz off and sends
     * buzzOffPacket, whatever the message code. Otherwise, message 999 builds a packet from
     * buzzLevel as it is when the message runs, so a burst of slider moves sends the latest value
     * several times.
     */
    public  Handler buzzHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(buzzLevel <=3){
                buzzLevel =3;
                buzzSending = false;
                buzzEnabled = false;
                buzzButton.setBackgroundResource(R.drawable.off_button);
                MainActivity.writeBytes(buzzOffPacket);
                logHandler.removeMessages(212);
                return;
            }
            //如果是正确的值则发送
            if(msg.what == 999){
                Log.e("devtrace","buzz 值:"+ buzzLevel);
                //拼接数据等待发送
                byte a1 = (byte)buzzLevel;
                byte a2 = (byte)20;
                byte a3 = (byte)buzzLevel;
                byte a4 = (byte)20;
                byte a5 = (byte)buzzLevel;
                byte a6 = (byte)20;
                byte a7 = (byte)buzzLevel;
                byte a8 = (byte)20;
                byte a9 = (byte)buzzLevel;
                byte a10 = (byte)20;
                byte a11 = (byte)buzzLevel;
                byte a12 = (byte)20;
                byte a13 = (byte)buzzLevel;
                byte a14 = (byte)20;
                // (level + 20) * 7 mod 256 is computed in int before the cast; for level 100, 120
                // * 7 = 840 and 840 - 3 * 256 = 72.
                byte a15 = (byte)((buzzLevel+20)*7%256);

                // The fixed first byte, then the level and 20 in turn seven times, then the
                // computed byte, and 0xEC last.
                byte[] pbuzzBytes = new byte[] {((byte) 0xFF),a1,a2,a3,a4,a5,a6,a7,a8,a9,a10,a11,a12,a13,a14,a15,((byte) 0xEC)};
                buzzSending = true;
                MainActivity.writeBytes(pbuzzBytes);
            }
        }
    };

    /**
     * The speed is the distance of twirlLevel from 255; below 255 the direction is "10" and above
     * it is "01". At exactly 255, the first branch turns twirl off when twirlSending is false, and
     * otherwise the check below does the same, so 255 always ends with twirlOffPacket and no loop.
     */
    public  Handler twirlHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1001) {


                if (255 - twirlLevel >0){
                    twirlDirection = "10";
                }else if(255 - twirlLevel <0){
                    twirlDirection = "01";
                } else{
                    twirlDirection = "00";
                    if (twirlSending == false){
                        twirlButton.setBackgroundResource(R.drawable.off_button);
                        twirlHandler.removeMessages(1001);
                        twirlSending = false;
                        twirlEnabled = false;
                        MainActivity.writeBytes(twirlOffPacket);
                        logHandler.removeMessages(3131);
                        return;
                    }
                }


                if(twirlLevel == 255 ){
                    twirlButton.setBackgroundResource(R.drawable.off_button);
                    twirlHandler.removeMessages(1001);
                    twirlSending = false;
                    twirlEnabled = false;
                    MainActivity.writeBytes(twirlOffPacket);
                    logHandler.removeMessages(3131);
                    return;
                }


                twirlSending = true;
                // Example: progress 400 gives speed 145 with direction "01", and progress 100
                // gives 155 with "10".
                twirlSpeed = Math.abs(255-twirlLevel);
                Log.e("devtrace", "twirl 值:"+ twirlSpeed);
                twirlMode = Integer.parseInt(ProtocolUtil.padBinary(10, twirlDirection), 2);
                //拼接数据等待发送
                byte a1 = (byte)twirlMode;
                byte a2 = (byte)twirlSpeed;
                byte a3 = (byte)twirlMode;
                byte a4 = (byte)twirlSpeed;
                byte a5 = (byte)twirlMode;
                byte a6 = (byte)twirlSpeed;
                byte a7 = (byte)twirlMode;
                byte a8 = (byte)twirlSpeed;
                byte a9 = (byte)twirlMode;
                byte a10 = (byte)twirlSpeed;
                byte a11 = (byte)twirlMode;
                byte a12 = (byte)twirlSpeed;
                byte a13 = (byte)twirlMode;
                byte a14 = (byte)twirlSpeed;
                byte a15 = (byte)((twirlMode+twirlSpeed)*7%256);
                byte[] ptwirlBytes = new byte[] {((byte) 0xAF),a1,a2,a3,a4,a5,a6,a7,a8,a9,a10,a11,a12,a13,a14,a15,((byte) 0xEC)};
                MainActivity.writeBytes(ptwirlBytes);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The EventBus registration here is paired with the unregister in onDestroy.
        View view = inflater.inflate(R.layout.custom_fragment,null);
        //拿到控件
        buzzBar = view.findViewById(R.id.buzz_bar);
        twirlBar = view.findViewById(R.id.twirl_bar);
        buzzButton = view.findViewById(R.id.iv_custom_buzz);
        twirlButton = view.findViewById(R.id.iv_custom_twirl);
        recordButton = view.findViewById(R.id.record_page);

        EventBus.getDefault().register(this);
        //初始化控件
        initSeekBars();
        //设置监听器
        setupListeners();

        TextView TwirlText = view.findViewById(R.id.Twirl);
        if (TwirlText != null){
            // Reads a static flag from the scan screen once, when the view is built.
            if (ScanBluetoothActivity.mbLink201 == true){
                TwirlText.setText("Buck");
            }else{
                TwirlText.setText("Twirl");
            }
        }

        return view;
    }

    /**
     * Initialize the seekBar
     */
    private void initSeekBars() {
        // Twirl starts at 255, its stop point, so the bar begins centred with speed 0.
        buzzBar.setMax(255);
        twirlBar.setMax(510);
        twirlBar.setProgress(255);
        try {
            // Reads max_power with a default of 11; any exception, such as a null activity, leaves
            // maxPower at 11.
            SharedPreferences sp = getActivity().getSharedPreferences("mblink",
                    Context.MODE_PRIVATE);
            this.setMaxPower(sp.getInt("max_power", 11));
        } catch (Exception e) {
        }
    }

    /**
     * Set the listener for the bar
     */
    private void setupListeners() {
        buzzBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //获得当前值
                buzzLevel = progress<=3?3:progress;
                //发送handler，延时200毫秒给队列发送data
                buzzHandler.sendEmptyMessageDelayed(999,200L);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Touching the bar starts sampling; the enabled flag keeps a second touch from starting
        // another loop.
        buzzBar.setOnListener(new VerticalSeekBar.OnSeekListener() {
            @Override
            public void onSeekStart() {
                if(!buzzEnabled){
                    logHandler.sendEmptyMessage(212);
                    buzzEnabled = true;
                    MainActivity.defaultLevel = 2;
                }
            }

            @Override
            public void onSeekMove() {
            }
        });
        twirlBar.setOnListener(new VerticalSeekBar.OnSeekListener() {
            @Override
            public void onSeekStart() {
                if(!twirlEnabled){
                    logHandler.sendEmptyMessage(3131);
                    twirlEnabled = true;
                    MainActivity.defaultLevel = 2;
                }
            }

            @Override
            public void onSeekMove() {
            }
        });
        twirlBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // No floor is applied here; twirlHandler treats 255 as stop.
                twirlLevel = progress;
                //发送handler，延时200毫秒给队列发送data
                twirlHandler.sendEmptyMessageDelayed(1001,200L);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        buzzButton.setOnClickListener(this);
        twirlButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
    }

    /**
     * A true value means buzz and false means twirl; the button, flags and sampling are reset, but
     * no packet is sent and queued messages stay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ReceiverClose(ToggleFlag event){
        if (event.getValue()==true){
            buzzButton.setBackgroundResource(R.drawable.off_button);
            buzzSending = false;
            buzzEnabled=false;
            logHandler.removeMessages(212);
        }else{
            twirlButton.setBackgroundResource(R.drawable.off_button);
            twirlSending = false;
            twirlEnabled=false;
            logHandler.removeMessages(3131);
        }
    }
    /**
     * Marks the output as sending without starting sampling or queueing a packet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ReceiverOpen(ToggleValue event){
        if (event.getValue()==true){
            buzzButton.setBackgroundResource(R.drawable.open_button);
            buzzSending = true;
        }else{
            twirlButton.setBackgroundResource(R.drawable.open_button);
            twirlSending = true;
        }
    }

    /**
     * The floor of 3 is applied before scaling, so the result can fall to 3 or less, which
     * buzzHandler treats as off. Example: with maxPower 5, level 100 gives 100 * 5 / 11 = 45 and
     * level 5 gives 25 / 11 = 2, which turns buzz off.
     */
    public void setBuzzLevel(int level) {
        if(level <=3){
            level =3;
        }

        buzzLevel = level;
        // The level set is limited by maxPower like every other buzz.
        if (maxPower < 11) {
            buzzLevel = buzzLevel * maxPower / 11;
        }
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // When the value changes, setProgress also calls onProgressChanged, which
                    // posts one more 999 message.
                    buzzBar.setProgress(buzzLevel);
                }
            };
            // getActivity is null once the fragment is detached; the exception is swallowed, so
            // only the bar update is lost and the message below is still posted.
            this.getActivity().runOnUiThread(runnable);
        } catch (Exception e) {
        }
        //发送处理器
        buzzHandler.sendEmptyMessageDelayed(999,200L);
    }

    public void setMaxPower(int max) {
        this.maxPower = max;
    }

    /**
     * The level is used as given; maxPower applies only to buzz.
     */
    public void setTwirlLevel(int level) {
        twirlLevel = level;
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    twirlBar.setProgress(twirlLevel);
                }
            };
            this.getActivity().runOnUiThread(runnable);
        } catch (Exception e) {
        }
        //发送处理器
        twirlHandler.sendEmptyMessageDelayed(1001,200L);
    }

    /**
     * Each button toggles on its sending flag. Turning an output on copies the bar value, posts a
     * packet message and restarts sampling. Turning it off removes queued messages, clears the
     * flags and sends the off packet.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_custom_twirl: //旋转按钮
                //判断发送状态
                if(twirlSending == false){
                    twirlButton.setBackgroundResource(R.drawable.open_button);
                    twirlLevel = twirlBar.getProgress();
                    twirlHandler.sendEmptyMessageDelayed(1001,200L);
                    // A touch on the slider may have started the sampling loop already.
                    logHandler.removeMessages(3131);
                    logHandler.sendEmptyMessage(3131);
                    twirlEnabled = true;
                    MainActivity.defaultLevel = 2;


                }else {
                    //关闭旋转
                    twirlButton.setBackgroundResource(R.drawable.off_button);
                    //删除消息队列
                    twirlHandler.removeMessages(1001);
                    twirlSending = false;
                    twirlEnabled = false;
                    //发送特定的
                    MainActivity.writeBytes(twirlOffPacket);
                    //关闭搜集消息队列
                    logHandler.removeMessages(3131);


                }
                break;
            case R.id.iv_custom_buzz: //震动按钮
                //判断是否处理开启状态
                if(buzzSending == false){
                    //开启状态
                    buzzButton.setBackgroundResource(R.drawable.open_button);
                    //获得当前进度条的现在值进入消息队列
                    buzzLevel = buzzBar.getProgress();
                    //发送处理符
                    buzzHandler.sendEmptyMessageDelayed(999,200L);
                    //发送收集log消息
                    logHandler.removeMessages(212);
                    logHandler.sendEmptyMessage(212);

                    buzzEnabled = true;
                    MainActivity.defaultLevel = 2;

                }else{
                    //关闭震动
                    buzzHandler.removeMessages(999);
                    buzzSending = false;
                    buzzEnabled = false;
                    buzzButton.setBackgroundResource(R.drawable.off_button);
                    MainActivity.writeBytes(buzzOffPacket);
                    logHandler.removeMessages(212);

                }
                break;
            case R.id.record_page://录制按钮
                //去录制界面
                mainActivity.showFragment(11);
                break;
            default:
                break;
        }
    }

    /**
     * Queued buzz and twirl messages are not removed, and the static lists keep their samples.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        logHandler.removeMessages(212);
        logHandler.removeMessages(3131);
        super.onDestroy();
    }

    /**
     * Static, so samples outlive this fragment and are shared by every instance; only logHandler
     * adds to it, and nothing here clears it.
     */
    public static   List<Point> twirlPoints = new ArrayList();
    public static List<String> buzzLog = new ArrayList<>();
}
