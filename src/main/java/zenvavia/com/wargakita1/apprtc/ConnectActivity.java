/*
 * Runs one voice or video call in a room, either ringing for an incoming call or dialing right
 * away for an outgoing one. RoomClient reports the connection through onConnected and
 * onDisconnected; the buttons, the back key, a ring timeout and a missed-call broadcast all end
 * the call through EndCall. EndCall runs its work once, guarded by ended: it stops ringing,
 * disconnects, sets the result, tells NetService the call ended and finishes. The receiver is
 * registered in onCreate and unregistered in onDestroy, which also calls EndCall so that the
 * service hears about a call that closes any other way.
 */
package zenvavia.com.wargakita1.apprtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.log4j.Logger;

import rtc.RoomClient;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.utils.ALogger;

/**
 * The call screen. Outgoing calls (from the chat, for result AFR_DIALRTC/AFR_VIDEORTC) join the
 * room at once and wait for the other party; incoming calls (started by NetService) ring until
 * answered. RESULT_OK means the call was connected, which the chat reports as a call that went
 * through; otherwise it sends the failure line that the other side shows as a missed call.
 */
public class ConnectActivity extends AppCompatActivity implements RoomClient.Listener {
    /**
     * Base path that the caller's photo name is appended to.
     */
    private static String imgwebaddr = "https://files.example/nwargakita/warga_photo/";
    // The other side treats a call request older than 20 s as stale (FcmMsgService), so an
    // unanswered call stops ringing after 30 s.
    private static final int RING_TIMEOUT = 30000;

    private Logger logger = null;
    private MyServiceBroadcastReceiver MySvcReceiver;
    private RoomClient client = null;
    private Ringtone ringtone = null;
    private Handler handler = new Handler();
    private TextView tvStatus;
    private Button butAnswer;
    /**
     * Filled once from the launching intent's extras.
     */
    String room, direction, mode, party, photo;
    /**
     * connected turns true at onConnected and decides the result; ended makes EndCall, and
     * therefore the broadcast and finish, happen once.
     */
    boolean connected = false;
    boolean ended = false;

    /**
     * Fires only if StopRinging has not run before it; both onConnected and Answer remove it, so
     * an answered incoming call has no timeout while it connects.
     */
    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if ("INCOMING".equals(direction))
                Toast.makeText(ConnectActivity.this, getString(R.string.rtc_missed, party), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(ConnectActivity.this, getString(R.string.rtc_noanswer), Toast.LENGTH_LONG).show();
            EndCall(Constant.REASON_CALL_ENDED_NORMAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        if (logger == null)
            logger = ALogger.getLogger(ConnectActivity.class);

        // The activity must be started with extras; every call field comes from them.
        Bundle extras = getIntent().getExtras();
        room = extras.getString("ROOM");
        direction = extras.getString("DIRECTION");
        mode = extras.getString("MODE");
        party = extras.getString("PARTY");
        photo = extras.getString("PHOTO");
        logger.info("Call " + direction + " " + mode + " room=" + room);

        ((TextView) findViewById(R.id.tvCallParty)).setText(party);
        tvStatus = findViewById(R.id.tvCallStatus);
        ImageView img = findViewById(R.id.imgCallParty);
        // The photo is loaded only when its name is longer than 7 characters; otherwise the
        // layout's own image stays.
        if (photo != null && photo.length() > 7)
            ImageLoader.getInstance().displayImage(imgwebaddr + photo, img);

        butAnswer = findViewById(R.id.butCallAnswer);
        butAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answer();
            }
        });
        findViewById(R.id.butCallHangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HangUp();
            }
        });

        MySvcReceiver = new MyServiceBroadcastReceiver();
        IntentFilter svcfilter = new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
        // Registered for the whole call, not only while in front: a ringing screen may be covered.
        registerReceiver(MySvcReceiver, svcfilter);

        // Here mode only changes the status text; anything but "VIDEO" is shown as a voice call.
        boolean video = "VIDEO".equals(mode);
        if ("INCOMING".equals(direction)) {
            tvStatus.setText(getString(video ? R.string.rtc_incomingvideo : R.string.rtc_incomingvoice));
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null)
                ringtone.play();
        } else {
            butAnswer.setVisibility(View.GONE);
            tvStatus.setText(getString(video ? R.string.rtc_callingvideo : R.string.rtc_callingvoice));
            // An outgoing call joins the room at once, and onConnected fires when the other side
            // answers.
            client = new RoomClient(this);
            client.connect(room);
        }
        // Started for both directions: an incoming call stops ringing and an outgoing one stops
        // waiting after RING_TIMEOUT.
        handler.postDelayed(timeout, RING_TIMEOUT);
    }

    private void Answer() {
        StopRinging();
        butAnswer.setVisibility(View.GONE);
        tvStatus.setText(getString(R.string.rtc_connecting));
        // The incoming side joins the room only when the user answers.
        client = new RoomClient(this);
        client.connect(room);
    }

    private void HangUp() {
        // An incoming call hung up before it connected is a rejected call.
        if ("INCOMING".equals(direction) && !connected)
            EndCall(Constant.REASON_CALL_ENDED_REJECTED);
        else
            EndCall(Constant.REASON_CALL_ENDED_NORMAL);
    }

    @Override
    public void onConnected() {
        // A connect that arrives after the call ended is ignored, so it cannot turn the result
        // into RESULT_OK.
        if (ended)
            return;
        connected = true;
        StopRinging();
        tvStatus.setText(getString(R.string.rtc_connected));
    }

    @Override
    public void onDisconnected() {
        if (!ended)
            EndCall(Constant.REASON_CALL_ENDED_NORMAL);
    }

    private void StopRinging() {
        handler.removeCallbacks(timeout);
        if (ringtone != null)
            ringtone.stop();
    }

    private void EndCall(String reason) {
        if (ended)
            return;
        // Set before anything else, so a callback set off by client.disconnect, such as
        // onDisconnected, returns at once.
        ended = true;
        logger.info("Call ended: " + reason + ", connected=" + connected);
        StopRinging();
        if (client != null)
            client.disconnect();
        // The result is set before finish so that the chat receives it.
        setResult(connected ? RESULT_OK : RESULT_CANCELED);

        // NetService refuses new incoming calls until it hears that this one ended.
        BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
        ReqResp rr = new ReqResp();
        rr.ReqCode = Constant.EVENT_CALL_ENDED;
        rr.Data1 = reason;
        bd.SetRR(rr);
        Intent i = new Intent();
        i.setAction(Constant.BCASTACTION_WARGAKITA);
        i.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
        sendBroadcast(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key hangs up instead of just closing, so the end of the call is still reported.
        HangUp();
    }

    @Override
    protected void onDestroy() {
        // A no-op after a normal end; otherwise the call is ended and reported here before the
        // receiver goes away.
        EndCall(Constant.REASON_CALL_ENDED_NORMAL);
        unregisterReceiver(MySvcReceiver);
        super.onDestroy();
    }

    public class MyServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null)
                return;
            BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
            // Only broadcasts addressed to this screen are handled.
            if (bd == null || bd.rr == null || !bd.to.equals(Constant.RECEIVER_ACTIVITYID_CONNECT))
                return;

            // The caller gave up: its failure line reached FcmMsgService, which reports it here.
            if (bd.rr.ReqCode.equals(Constant.EVENT_INCOMING_VOICE_CALL_MISSED) ||
                    bd.rr.ReqCode.equals(Constant.EVENT_INCOMING_VIDEO_CALL_MISSED)) {
                if ("INCOMING".equals(direction) && !connected &&
                        (bd.friend == null || party == null || party.equals(bd.friend.Name))) {
                    Toast.makeText(ConnectActivity.this, getString(R.string.rtc_missed, party), Toast.LENGTH_LONG).show();
                    EndCall(Constant.REASON_CALL_ENDED_NORMAL);
                }
            }
        }
    }
}
