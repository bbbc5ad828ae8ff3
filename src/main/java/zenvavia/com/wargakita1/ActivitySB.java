/*
 * Runs the phone as an unattended motion detector, or calibrates one of its two detectors.
 * onCreate reads the mode, group, owner and both stored sensitivities, then picks which detectors
 * run. onResume binds NetService, registers the accelerometer and opens the camera; onPause undoes
 * all of it. Each accelerometer reading and camera preview frame is compared with the one before
 * it, and the difference goes to Motion together with a limit derived from the sensitivity. Motion
 * shows that level and, in RUN mode with a group and a bound service, sends at most one alarm of
 * each kind per interval.
 */
package zenvavia.com.wargakita1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.log4j.Logger;

import java.io.IOException;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

/**
 * The sensor device (WSD) screen. MODE "RUN" watches the accelerometer and the camera and raises
 * the group's motion alarms; "DEV_CALIBRATE" and "CAM_CALIBRATE" show one detector's motion level
 * against a sensitivity that the user sets and stores (PageProfileFragment shows it).
 */
public class ActivitySB extends AppCompatActivity implements SensorEventListener,
        Camera.PreviewCallback, SurfaceHolder.Callback {
    // One alarm of each kind per minute at most, however long the motion lasts.
    private static final long ALARM_INTERVAL = 60000;

    private Logger logger = null;
    String mode = "RUN";
    TGroup group;
    Warga owner;
    /**
     * Which detectors are active; both are set once in onCreate from the mode.
     */
    boolean useDev, useCam;
    /**
     * Sensitivities as percentages; while calibrating, the one in use follows the seek bar before
     * it is saved.
     */
    int devSensi, camSensi;
    SensorManager sensorManager;
    Sensor accel;
    Camera camera = null;
    SurfaceHolder holder = null;
    /**
     * True only between surfaceCreated and surfaceDestroyed. The camera may open before the
     * surface exists, so the preview starts from whichever of OpenCamera and surfaceCreated runs
     * second.
     */
    boolean surfaceReady = false;
    /**
     * Previous reading and previous frame. When one is null, the next reading or frame only
     * becomes the new reference and no level is computed.
     */
    float[] lastAcc = null;
    byte[] lastFrame = null;
    /**
     * Times of the last alarm of each kind; starting at 0 lets the first alarm of each kind
     * through at once.
     */
    long lastDevAlarm = 0, lastCamAlarm = 0;
    TextView tvStatus, tvLevel, tvSensi;
    SeekBar sbSensi;

    public NetService MyService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            MyService = ((NetService.MyBinder) binder).getService();
            if (MyService != null) {
                // Starting the service as well as binding it keeps it running after onPause
                // unbinds.
                Intent svcIntent = new Intent(ActivitySB.this, NetService.class);
                svcIntent.putExtra("STARTROUTINE", false);
                svcIntent.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_SB);
                startService(svcIntent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            MyService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sb);
        if (logger == null)
            logger = ALogger.getLogger(ActivitySB.class);
        // The device runs unattended; the screen stays on so that the camera keeps running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // TGROUP is null when no group is joined; WARGA (the owner) only when the owner is known.
        group = getIntent().getParcelableExtra("TGROUP");
        owner = getIntent().getParcelableExtra("WARGA");
        // Without a MODE extra the screen stays in RUN.
        if (getIntent().getStringExtra("MODE") != null)
            mode = getIntent().getStringExtra("MODE");
        // RUN turns on both detectors, while each calibrate mode turns off the other one, so
        // exactly one detector is on while calibrating.
        useDev = !mode.equals("CAM_CALIBRATE");
        useCam = !mode.equals("DEV_CALIBRATE");

        // Final because the Save listener below uses it.
        final ConfigStorage cfg = new ConfigStorage(this);
        devSensi = cfg.GetDevSensiValue();
        camSensi = cfg.GetCamSensiValue();

        TextView tvTitle = findViewById(R.id.tvSBTitle);
        tvStatus = findViewById(R.id.tvSBStatus);
        tvLevel = findViewById(R.id.tvSBLevel);
        tvSensi = findViewById(R.id.tvSBSensi);
        sbSensi = findViewById(R.id.sbSBSensi);

        if (mode.equals("RUN")) {
            tvTitle.setText(getString(R.string.asb_run));
            findViewById(R.id.llSBCalibrate).setVisibility(View.GONE);
            if (group == null)
                tvStatus.setText(getString(R.string.asb_nogroup));
            else
                tvStatus.setText(getString(R.string.asb_alarmto, group.GroupName,
                        owner != null ? owner.Name : "-"));
        } else {
            tvTitle.setText(getString(useDev ? R.string.asb_devcali : R.string.asb_camcali));
            // The bar starts at the stored value of the detector being calibrated.
            sbSensi.setProgress(useDev ? devSensi : camSensi);
            tvSensi.setText(getString(R.string.asb_sensi, sbSensi.getProgress()));
            sbSensi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Changing the field at once makes Motion use the new limit on the next
                    // reading, so the user sees the effect before saving; leaving without Save
                    // keeps the stored value.
                    if (useDev)
                        devSensi = progress;
                    else
                        camSensi = progress;
                    tvSensi.setText(getString(R.string.asb_sensi, progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            findViewById(R.id.butSBSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (useDev)
                        cfg.SetDevSensiValue(sbSensi.getProgress());
                    else
                        cfg.SetCamSensiValue(sbSensi.getProgress());
                    Toast.makeText(ActivitySB.this, getString(R.string.asb_saved), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }

        SurfaceView sv = findViewById(R.id.svSBCamera);
        if (useCam) {
            holder = sv.getHolder();
            holder.addCallback(this);
        } else
            sv.setVisibility(View.GONE);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // This may be null on a device without an accelerometer; onResume then shows a message
        // instead of registering.
        accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * A higher sensitivity gives a lower limit. Device: summed change of the three acceleration
     * axes between readings, in m/s² (0.1 at 100%, 3.4 at the default 67%). Camera: mean change
     * of the sampled luminance between frames, on 0-255 (0.5 at 100%, 17 at 67%).
     */
    private void Motion(boolean dev, float level, float limit) {
        tvLevel.setText(getString(R.string.asb_level, level, limit));
        if (!mode.equals("RUN")) {
            tvStatus.setText(level > limit ? getString(R.string.asb_detected) : "");
            return;
        }
        // In RUN, nothing is sent when the level is at or below the limit, when no group is
        // joined, or before the service is bound; the level is still shown above.
        if (level <= limit || group == null || MyService == null)
            return;
        long now = System.currentTimeMillis();
        if (dev) {
            // Example: a device alarm at 0 s blocks further device alarms for 60 s. Motion at 30 s
            // is ignored and motion at 61 s alarms again. The camera keeps its own timer, so one
            // alarm of each kind can go out together.
            if (now - lastDevAlarm < ALARM_INTERVAL)
                return;
            lastDevAlarm = now;
            MyService.SvcAlarmDevMotionToGroup(Constant.RECEIVER_ACTIVITYID_SB, group);
        } else {
            if (now - lastCamAlarm < ALARM_INTERVAL)
                return;
            lastCamAlarm = now;
            MyService.SvcAlarmCamMotionToGroup(Constant.RECEIVER_ACTIVITYID_SB, group);
        }
        logger.info("Alarm raised, device=" + dev + ", level=" + level);
        tvStatus.setText(getString(dev ? R.string.asb_alarmdev : R.string.asb_alarmcam));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The clone keeps lastAcc as this reading even if the event's array is reused for later
        // readings.
        float[] v = event.values.clone();
        if (lastAcc != null)
            Motion(true, Math.abs(v[0] - lastAcc[0]) + Math.abs(v[1] - lastAcc[1]) + Math.abs(v[2] - lastAcc[2]),
                    (101 - devSensi) * 0.1f);
        lastAcc = v;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Preview frames are NV21: the first two thirds of the buffer are the luminance plane, of
     * which every 16th byte is compared with the previous frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // When the frame size changes, no comparison is made and the new frame simply becomes the
        // reference.
        if (lastFrame != null && lastFrame.length == data.length) {
            long sum = 0;
            int count = 0;
            // Example: a 640×480 frame is 460800 bytes; the loop covers the first 307200 in steps
            // of 16, which is 19200 samples.
            for (int i = 0; i < data.length * 2 / 3; i += 16) {
                sum += Math.abs((data[i] & 0xff) - (lastFrame[i] & 0xff));
                count++;
            }
            // A zero count gives level 0, so an empty frame never exceeds the limit.
            Motion(false, count > 0 ? (float) sum / count : 0f, (101 - camSensi) * 0.5f);
        }
        lastFrame = data;
    }

    private void OpenCamera() {
        // With no camera, camera stays null, so StartPreview does nothing afterwards.
        if (Camera.getNumberOfCameras() == 0) {
            tvLevel.setText(getString(R.string.asb_nocamera));
            return;
        }
        try {
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            logger.info("Camera.open failed: " + e.toString());
            camera = null;
            tvLevel.setText(getString(R.string.asb_nocamera));
            return;
        }
        // If the surface is already there, for instance on a resume that kept it, surfaceCreated
        // will not come again, so the preview starts here.
        if (surfaceReady)
            StartPreview();
    }

    private void StartPreview() {
        // surfaceCreated can arrive before OpenCamera or after it failed; either way there is
        // nothing to start yet.
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            logger.info("Camera preview failed: " + e.toString());
        }
    }

    private void CloseCamera() {
        if (camera != null) {
            // The callback is removed before stopping so that onPreviewFrame is not called while
            // the camera is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // A frame from before the pause must not be compared with the first frame after the
        // resume.
        lastFrame = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        surfaceReady = true;
        StartPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // Only the flag is cleared; the camera itself is released in onPause.
        surfaceReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound on every resume, matching the unbind in onPause.
        bindService(new Intent(this, NetService.class), mConnection, Context.BIND_AUTO_CREATE);
        if (useDev) {
            if (accel != null)
                sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);
            else
                tvLevel.setText(getString(R.string.asb_nosensor));
        }
        if (useCam)
            OpenCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
        sensorManager.unregisterListener(this);
        // Cleared for the same reason as lastFrame, so the first reading after a resume raises no
        // false alarm.
        lastAcc = null;
        CloseCamera();
    }
}
