/*
 * Runs as a long-lived Android service that owns the app's server session thread, push-message
 * manager, text-to-speech engine, GPS tracker and news fetcher. Activities bind through MyBinder
 * and call the Svc methods, most of which build a ReqResp and queue it on the session thread;
 * replies come back to components as broadcasts. Other parts of the app reach the service through
 * broadcasts on one shared action, which MyServiceBroadcastReceiver narrows to those addressed to
 * the service before HandleBroadcast dispatches them. onStartCommand opens the session and shows
 * the foreground notification, and most request methods silently do nothing while no session
 * thread exists.
 */
package zenvavia.com.wargakita1.cloud;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Item;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.apprtc.ConnectActivity;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.DataManager;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.firebaser.FcmInstanceIdService;
import zenvavia.com.wargakita1.model.CPMaster;
import zenvavia.com.wargakita1.model.CPZone;
import zenvavia.com.wargakita1.model.CheckPoint;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.FileUploader;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.IuranSet;
import zenvavia.com.wargakita1.model.IuranStatus;
import zenvavia.com.wargakita1.model.Kas;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.News;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.WSDData;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaInOut;
import zenvavia.com.wargakita1.model.WargaPropGroup;
import zenvavia.com.wargakita1.model.WargaStatus;
import zenvavia.com.wargakita1.model.Wfromto;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.AdminThread;
import zenvavia.com.wargakita1.utils.WebCrawler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.DataFormatException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class NetService extends Service {

    private Logger logger = null;
    private final IBinder mBinder = new MyBinder();
    /**
     * Session thread built by SetupHttpSession. It is null before that and after SESSION_EXIT, and
     * every request method checks it before queueing, so a request made while it is null is lost.
     */
    ThConnection connection;
    /**
     * Created at most once by StartFcmManager and handed to each new session thread; the
     * QueueToFcmManager overloads drop their item while it is null.
     */
    FcmManager FcmMan;
    TextToSpeech textToSpeech;
    /**
     * Tracker worker thread; StartTrackerThread replaces it with a fresh thread once the old one
     * reports it is no longer running.
     */
    TrackerThread Track;
    int crawledUrlCount;
    boolean crawlingRunning;
    private WebCrawler crawler;
    private static final int MSG_STOP_CRAWLING = 111;
    private static final int CRAWLING_RUNNING_TIME = (60 * 1000); //60 second
    /**
     * Fixed id shared by startForeground and cancel, so each PersistNoti call replaces the one
     * ongoing notification instead of adding a new one.
     */
    private static int PERSIST_NOTIFICATION_ID = 303917;
    /**
     * Set when an incoming call screen is launched and cleared only by EVENT_CALL_ENDED; while it
     * is true, further incoming call events are ignored.
     */
    boolean IsInCall = false;
    /**
     * Becomes true only inside the speech engine's asynchronous init callback, so speech requested
     * before init finishes shows a toast instead.
     */
    boolean isTTSOK = false;
    Context ctx;
    /**
     * Created lazily by QueueBriker and set back to null on REQUEST_BRIKER_EXIT, so the next
     * queued item starts a new thread.
     */
    BrikerQueueThread brikerQueueThread;

    private static final int MAX_NEWS = 5;

    public AdminThread ThAdmin;

    //mylocation provider
    LocationManager locationManager;
    Location mLastLocation;
    /**
     * Non-null only while GPS updates are registered. SetLocationInit, the listener itself and
     * TrackerShutdown null it when updates stop, and onStartCommand reads it to decide whether to
     * label the notification as tracking.
     */
    LocationListener mLocListener;
    /**
     * Minimum distance in metres and minimum time in milliseconds between GPS updates, both 1, so
     * nearly every fix reaches the listener.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    private static final long MIN_TIME_BW_UPDATES = 1;

    private MyServiceBroadcastReceiver MySvcReceiver;
    private String provider;

    /**
     * Registered in onCreate for the app-wide broadcast action, so it also receives broadcasts
     * meant for activities and must filter them.
     */
    public class MyServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                // Only a BroadcastData extra whose to field equals the service's receiver id is
                // handled; anything else is dropped, and a missing payload is only logged. bd.to
                // must be non-null, since isEmpty is called on it.
                final BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd != null) {
                    String sParam = bd.to;
                    if (!sParam.isEmpty()) {
                        if (sParam.equals(Constant.RECEIVER_ACTIVITYID_SERVICE)) {
                            HandleBroadcast(bd);
                        }
                    }
                } else {
                    logger.info("BCAST.bd.NULL");
                }
            }
        }

    }

    /**
     * Cancels the foreground notification by its fixed id; called from KillConnection.
     */
    private void RemovePersistNoti() {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PERSIST_NOTIFICATION_ID);
    }

    /**
     * Logs the name, vendor and version of each sensor the loop visits, one log entry per sensor.
     */
    private void CheckAvailSensors() {
        //CHECK AVAILABLE SENSORS
        SensorManager mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> myList = mySensorManager.getSensorList(Sensor.TYPE_ALL);

        for (int i = 1; i < myList.size(); i++) {
            logger.info("SENSORS:\n" + myList.get(i).getName() + "\n" + myList.get(i).getVendor() + "\n" + myList.get(i).getVersion());
        }
    }

    /**
     * Stops background networking: removes the ongoing notification, clears the running flag on
     * the session thread and kills the FCM manager. The connection field itself stays set, so a
     * later SetupHttpSession(false) keeps that object instead of building a new one.
     */
    public void KillConnection() {
        RemovePersistNoti();

        if (connection != null) {
            connection.running = false;
        }
        if (FcmMan != null) {
            FcmMan.Kill();
        }
    }

    /**
     * Keeps a Context reference for listeners and runnables that cannot use this, and fetches the
     * logger before any lifecycle callback needs it.
     */
    public NetService() {
        ctx = this;

        if (logger == null)
            logger = ALogger.getLogger(NetService.class);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients receive MyBinder and call getService to reach this instance directly, so
        // every bound caller shares the one service object and its state.
        return mBinder;
    }

    public class MyBinder extends Binder {
        public NetService getService() {
            return NetService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered here and unregistered in onDestroy; the pair must stay matched, because
        // Android reports a leaked receiver when one is never unregistered and throws when
        // unregistering one that was never registered.
        MySvcReceiver = new MyServiceBroadcastReceiver();
        IntentFilter intentf = new IntentFilter();
        intentf.addAction(Constant.BCASTACTION_WARGAKITA);
        registerReceiver(MySvcReceiver, intentf);

        DataManager.Init(this);
    }

    @Override
    public void onDestroy() {
        // stop then shutdown releases the speech engine before GPS tracking and the receiver are
        // torn down.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        TrackerShutdown();

        unregisterReceiver(MySvcReceiver);
    }

    /**
     * Opens or keeps the authenticated session thread, using the email, password and id stored in
     * the local profile. With isRestart the old thread is killed and replaced; without it an
     * existing thread is kept whatever its session state, and the log only records whether it is
     * alive or reconnecting. StartFcmManager runs last so that a thread created here is handed the
     * push manager.
     */
    public void SetupHttpSession(boolean isRestart) {
        //setup the connection thread to the server
        ConfigStorage colorConfig = new ConfigStorage(this);
        final Warga MyProfile = colorConfig.GetMyProfile();

        //terminate the last running health connection if found
        if (isRestart) {
            if (connection != null) {
                connection.Kill();
                connection = null;
            }
        }

        // MyProfile is dereferenced only on this path, so a stored profile must exist whenever a
        // new thread is needed.
        if (connection == null) { //first time
            logger.info("SetupHttpSession.New Connection.");

            connection = new ThConnection(this, ThConnection.MODE_SESSION_REQUIRED);
            connection.sUserEmail = MyProfile.Email;
            connection.sPassword = MyProfile.Password;
            connection.sUserId = Long.toString(MyProfile.WarId);
            connection.start();
        } else {
            if (connection.IsSessionOK) {
                logger.info("SetupHttpSession.Exist.Session ALIVE.");
            } else {
                logger.info("SetupHttpSession.Exist.Session Reconnecting...");
            }
        }

        StartFcmManager();
    }

    /**
     * Sends a registration request on a one-off thread that needs no login. The thread is not kept
     * in a field, so KillConnection and SESSION_EXIT never touch it.
     */
    public void UserRegister(final ReqResp rr) {
        ConfigStorage colorConfig = new ConfigStorage(this);
        colorConfig.GetMyProfile();

        logger.info("UserRegister.New Connection.");
        ThConnection noSessionConnection = new ThConnection(this, ThConnection.MODE_NOSESSION);
        noSessionConnection.AddRequest(rr);
        noSessionConnection.start();
    }

    /**
     * Same one-off, session-less thread pattern as UserRegister, used for the password-reset
     * request.
     */
    public void ForgotPass(final ReqResp rr) {
        ConfigStorage colorConfig = new ConfigStorage(this);

        logger.info("ForgotPass.New Connection.");
        ThConnection noSessionConnection = new ThConnection(this, ThConnection.MODE_NOSESSION);
        noSessionConnection.AddRequest(rr);
        noSessionConnection.start();
    }

    /**
     * Starts GPS tracking once: the listener and the tracker thread are created only when no
     * listener exists, so repeated onStartCommand calls do not register twice. Each fix is saved
     * as latitude and longitude strings in ConfigStorage, and when track mode is no longer "YES"
     * the next fix unregisters the listener and clears both fields.
     */
    private void SetLocationInit() {
        logger.info("SetLocationInit()...");
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //-------------------------------------------------------------------------
        if (mLocListener == null) {
            mLocListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // ctx is used because this inside the anonymous class is the listener, not a
                    // Context.
                    ConfigStorage cfg = new ConfigStorage(ctx); //the initialized context
                    mLastLocation = location;
                    LatLng myLoc = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

                    String llat = Double.toString(myLoc.latitude);
                    String llong = Double.toString(myLoc.longitude);
                    cfg.SetMyLatitude(llat);
                    cfg.SetMyLongitude(llong);
                    logger.info("onLocationChanged.lat=" + myLoc.latitude + ",long=" + myLoc.longitude);

                    // Tracking stops lazily, on the first fix after the setting changes, not at
                    // the moment the setting is switched off.
                    if (!cfg.IsTrackModeActive().equals("YES")) {
                        if (locationManager != null) {
                            if (mLocListener != null) {
                                locationManager.removeUpdates(mLocListener);
                                locationManager = null;
                                mLocListener = null;
                                Toast.makeText(ctx, "Tracker Shutdown", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };
            // requestLocationUpdates throws SecurityException without location permission;
            // clearing the listener lets a later call try again, and the early return keeps the
            // tracker thread from starting.
            try {
                // Request location updates
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocListener);
            } catch (SecurityException ex) {
                logger.info("SetLocationInit.Location permission not granted.");
                mLocListener = null;
                return;
            }

            // The tracker thread starts only after updates were registered successfully.
            StartTrackerThread();
        }

    }

    /**
     * Undoes SetLocationInit and interrupts the tracker thread. It is called from onDestroy, so it
     * must cope with neither having been started. Track keeps its reference, and
     * StartTrackerThread replaces it only once it reports not running.
     */
    public void TrackerShutdown() {
        if (locationManager != null) {
            if (mLocListener != null) {
                locationManager.removeUpdates(mLocListener);
                locationManager = null;
                mLocListener = null;
                Toast.makeText(ctx, "Tracker Shutdown", Toast.LENGTH_SHORT).show();
            }
        }

        if (Track != null) {
            Track.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("Svc.OnStartCommand.");

        // A null intent arrives when the system recreates this sticky service; then only the
        // notification and tracker steps below run, and no session is opened.
        String sOriginator = "";
        if (intent != null) {
            TTSInit();

            logger.info("Svc.WithIntent.");
            // The intent must carry extras, since getExtras() is dereferenced unchecked. A true
            // STARTROUTINE opens the session only when the stored profile has a non-empty email
            // and password and the email is not the literal "EMPTY".
            if (intent.getExtras().getBoolean("STARTROUTINE")) {
                logger.info("STARTROUTINE.With Session Start.");
                ConfigStorage cfg = new ConfigStorage(this);
                Warga mine = cfg.GetMyProfile();
                if (mine != null) {
                    if ((!mine.Email.isEmpty()) && (!mine.Password.isEmpty())) {
                        if (!mine.Email.equals("EMPTY")) {
                            SetupHttpSession(false);
                        }
                    } else {
                        logger.info("Start.No Session.");
                    }
                } else {
                    // No stored profile at all is treated as being logged out.
                    cfg.SetLoggedIn(false);
                }

            } else {
                logger.info("STARTROUTINE.NO SESSION.");
            }


            sOriginator = intent.getExtras().getString(Constant.EXTRA_ORIGINATOR);

            // Tells the component named by EXTRA_ORIGINATOR that the service is up, so it can
            // start calling the request methods.
            BroadcastReady(sOriginator);
        } else {
            logger.info("\t\t\t !!!!!!!!!!!!!!!!!!!!!!!!!!! W A R N I N G!     <No Intent>.");
        }


        ConfigStorage cfg = new ConfigStorage(this);
        // Runs whether or not an intent came, so the service always enters the foreground with the
        // last saved status text.
        PersistNoti(getString(R.string.app_name), cfg.GetPersistStatus());

        DataManager.ResetContext(this);

        // With track mode on, the notification text gains " - TRACKER" only if SetLocationInit
        // left a registered listener, which does not happen when location permission is missing.
        if (cfg.IsTrackModeActive().equals("YES")) {
            SetLocationInit();
            if (mLocListener != null)
                PersistNoti(getString(R.string.app_name), cfg.GetPersistStatus() + " - TRACKER");
        }

        // START_STICKY asks Android to recreate the service after it is killed, which is how the
        // null-intent branch above is reached.
        return START_STICKY;
    }

    /**
     * Sends BROADCAST_SERVICE_READY addressed to originator on the app-wide action. The service's
     * own receiver also sees it but drops it unless originator is the service id.
     */
    private void BroadcastReady(String originator) {
        BroadcastData bd = new BroadcastData(originator); //the destination
        ReqResp rr1 = new ReqResp();
        rr1.ReqCode = Constant.BROADCAST_SERVICE_READY;
        bd.SetRR(rr1);

        Intent bb = new Intent();
        bb.setAction(Constant.BCASTACTION_WARGAKITA);
        bb.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
        sendBroadcast(bb);
    }

    /**
     * Dispatches a broadcast addressed to the service by its ReqCode, checking the codes one after
     * another in separate ifs. A null rr ends handling at once, and the incoming-call blocks
     * return early when busy, which skips every later check for that broadcast.
     */
    private void HandleBroadcast(BroadcastData bd) {
        if (bd != null) {
            if (bd.rr == null)
                return;

            ConfigStorage cfg = new ConfigStorage(this);
            logger.info("HandleBroadcast.bd.rr.ReqCode=" + bd.rr.ReqCode);

            // Only the reference is dropped, without Kill, so the next SetupHttpSession builds a
            // new session thread.
            if (bd.rr.ReqCode.equals("SESSION_EXIT")) {
                if (connection != null) {
                    connection = null;
                }
            }

            //----------------- LOCATION
            if (bd.rr.ReqCode.equals(Constant.EVENT_STARTTRACKER)) {
                StartTrackerThread();
            }
            if (bd.rr.ReqCode.equals(Constant.EVENT_STOPTRACKER)) {
                StopTrackerThread();
            }

            //SHOW STATUS
            if (bd.rr.ReqCode.equals(Constant.REQUEST_LOGIN)) {
                // A failed login shows "Authenticating..." both in the live notification and in
                // the saved status that later PersistNoti calls reuse.
                if (!bd.rr.RespCode.equals("OK")) {
                    PersistNoti(getString(R.string.app_name), "Authenticating...");
                    cfg.SetPersistStatus("Authenticating...");
                }
            }

            // Once the server accepts the push token, it is marked as uploaded and copied into the
            // FCMID of the stored profile.
            if (bd.rr.ReqCode.equals(Constant.REQUEST_UPDATEFCMTOKEN)) {
                if (bd.rr.RespCode.equals("OK")) {
                    cfg.SetFirebaseTokenUploaded("YES");
                    Warga mine = cfg.GetMyProfile();
                    if (mine != null) {
                        mine.FCMID = cfg.GetFirebaseToken();
                        cfg.SetMyProfile(mine);
                    }
                }
            }

            if (bd.rr.ReqCode.equals(Constant.REQUEST_BRIKER)) {
                // Data1 goes onto the briker queue thread, which QueueBriker creates on first use.
                QueueBriker(bd.rr.Data1);
            }
            if (bd.rr.ReqCode.equals(Constant.REQUEST_BRIKER_EXIT)) {
                brikerQueueThread = null;
                logger.info("BrikerQueue. SET to NULL.");
            }

            if (bd.rr.ReqCode.equals(Constant.REQUEST_SPEAKTTS)) {
                // RespCode is spoken as the preamble and Data1 as the text; ReqId must hold an
                // integer string for the message kind, or parseInt throws NumberFormatException.
                TTSSpeak(bd.rr.RespCode, bd.rr.Data1, Integer.parseInt(bd.rr.ReqId));
            }

            bd.rr.ReqCode.equals(Constant.EVENT_INCOMING_FRIEND_INVITE);
            bd.rr.ReqCode.equals(Constant.EVENT_INCOMING_FRIEND_ACCEPT);

            if (bd.rr.ReqCode.equals(Constant.REQUEST_GET_LIST_CHECKPOINT)) {
                if (bd.rr.ErrorCode.equals("NO_DATA")) {
                    getString(R.string.app_name).equals("Kawalo Strict");
                }
                bd.rr.RespCode.equals("OK");
            }

            //-------------------------- RENEWSLDATA ---------------------------
            if (bd.rr.ReqCode.equals(Constant.REQUEST_RENEWSLDATA)) {
                // Refreshes checkpoints and guests, with both replies addressed back to the
                // service itself.
                logger.info("RENEWSLDATA.EXECUTE...");
                SvcGetListTCheckPoint(Constant.RECEIVER_ACTIVITYID_SERVICE);
                SvcGetListGuest(Constant.RECEIVER_ACTIVITYID_SERVICE);
                logger.info("RENEWSLDATA(s).queued.");
            }

            //-------------------------- TIMED JOB EXEC --------------------------------
            if (bd.rr.ReqCode.equals(Constant.REQUEST_JOBEXEC)) {
                // Periodic job: queues refreshes of members, group links, groups, checkpoints and
                // guests, then records the job as done. SetJobDone runs as soon as the requests
                // are queued, not when the server replies, and the requests are lost if no session
                // thread exists.
                logger.info("JOB.EXECUTE(timex : 2 hours)...");
                SvcGetListWarga();
                SvcGetLinkGroup();
                SvcGetListTGroup();
                SvcGetListTCheckPoint(Constant.RECEIVER_ACTIVITYID_SERVICE);
                SvcGetListGuest(Constant.RECEIVER_ACTIVITYID_SERVICE);
                cfg.SetJobDone(true);

                logger.info("JOB(s).queued.");
            }

            if (bd.rr.ReqCode.equals(Constant.REQUEST_NEWSUPDATE)) {
                logger.info("TIMED.REQUEST_NEWSUPDATE...");
                // reload true makes RunRSSUpdate clear the stored news and fetch every configured
                // feed again.
                RunRSSUpdate(true);
            }

            // Announces the caller by voice, then opens ConnectActivity in a new, cleared task
            // carrying the caller's name and photo. The room name is the friend's Description with
            // every dot removed, so "a.b.c" becomes "abc".
            if (bd.rr.ReqCode.equals(Constant.EVENT_INCOMING_VOICE_CALL)) {
                if (IsInCall == true) //BUSY!!!
                    return;

                String speakname = cfg.GetMyProfile().Name;
                if (speakname.equals("Alex Tester")) {
                    speakname = "Mr.Tester";
                }
                TTSSpeakInLanguage(speakname + ", Incoming Audio Call from ", bd.friend.Name, "en");
                IsInCall = true;
                logger.info("Launching Audio Call UI...");
                Intent myIntent = new Intent(this, ConnectActivity.class);
                myIntent.putExtra("ROOM", bd.friend.Description.replace(".", ""));
                myIntent.putExtra("DIRECTION", (String) "INCOMING");
                myIntent.putExtra("MODE", (String) "VOICE");
                myIntent.putExtra("PARTY", bd.friend.Name);
                myIntent.putExtra("PHOTO", bd.friend.Photo);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }

            // Same flow as the voice call block, with MODE set to VIDEO.
            if (bd.rr.ReqCode.equals(Constant.EVENT_INCOMING_VIDEO_CALL)) {
                if (IsInCall == true) //BUSY!!!
                    return;

                String speakname = cfg.GetMyProfile().Name;
                if (speakname.equals("Alex Tester")) {
                    speakname = "Mr.Tester";
                }
                TTSSpeakInLanguage(speakname + ", Incoming Video Call from ", bd.friend.Name, "en");
                IsInCall = true;
                logger.info("Launching Video Call UI...");
                Intent myIntent = new Intent(this, ConnectActivity.class);
                myIntent.putExtra("ROOM", bd.friend.Description.replace(".", ""));
                myIntent.putExtra("DIRECTION", (String) "INCOMING");
                myIntent.putExtra("MODE", (String) "VIDEO");
                myIntent.putExtra("PARTY", bd.friend.Name);
                myIntent.putExtra("PHOTO", bd.friend.Photo);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }

            if (bd.rr.ReqCode.equals(Constant.EVENT_CALL_ENDED)) {
                logger.info("CALL ENDED...");
                IsInCall = false;
            }

            //-------------------------------- WARGA STATUS --------------------------
            if (bd.rr.ReqCode.equals(Constant.REQUEST_GET_LIST_WARGASTATUS)) {
                // Once the server's status list arrives, the local database runs its seen-status
                // sync.
                Dbase db = new Dbase(this);
                db.SyncWargaStatusSeen();
            }

            // Redraws the ongoing notification with the saved status whenever connectivity
            // changes.
            if (bd.rr.ReqCode.equals(Constant.EVENT_NETWORK_CHANGE)) {
                ConfigStorage cfgx = new ConfigStorage(this);
                PersistNoti(getString(R.string.app_name), cfgx.GetPersistStatus());
            }

        } //bd != null
    }

    /**
     * The request builders share one pattern. SetRequest names the component that gets the reply
     * and the operation, SetDbaseOps tells the session thread which local table the result
     * replaces (REFILL) or extends (ADD), JsonAdd adds parameters, and the request is queued only
     * when a session thread exists. This one refills WargaStatus and replies to the service
     * itself.
     */
    public void SvcGetListWargaStatus() {
        logger.info("<WEBSVC> SvcGetListWargaStatus");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_SERVICE,
                Constant.REQUEST_GET_LIST_WARGASTATUS);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "WargaStatus");
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Refills SOSGroupLink with the SOS links of one group; the reply goes to the group-info
     * screen.
     */
    public void SvcGetListSOSGroupLink(String GroupId) {
        logger.info("<WEBSVC> SvcGetListSOSGroupLink");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_GET_LIST_GROUPSOSLINK);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "SOSGroupLink");
        rr1.JsonAdd("GroupId", GroupId);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Searches groups by the Where text into TGroupTemp, with the reply sent to the main screen.
     */
    public void SvcGetListTGroupSearch(String Where) {
        logger.info("<WEBSVC> SvcGetListTGroupSearch");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_LIST_GROUP_SEARCH);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "TGroupTemp");
        rr1.JsonAdd("Where", Where);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Shares the TGroupTemp table with both searches, so whichever reply arrives last replaces the
     * others' rows; this query is keyed by the member id and home group.
     */
    public void SvcGetListTGroupPassive(Warga warga) {
        logger.info("<WEBSVC> SvcGetListTGroupSearch");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_LIST_GROUP_PASSIVE);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "TGroupTemp");
        rr1.JsonAdd("WargaId", Long.toString(warga.WarId));
        rr1.JsonAdd("HomeGroupId", warga.ListFamilyId);
        if (connection != null)
            connection.AddRequest(rr1);
    }


    /**
     * Same search as SvcGetListTGroupSearch, but the reply goes to the group-info screen instead
     * of the main one.
     */
    public void SvcGetListTGroupSearchEx(String Where) {
        logger.info("<WEBSVC> SvcGetListTGroupSearch");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_GET_LIST_GROUP_SEARCH);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "TGroupTemp");
        rr1.JsonAdd("Where", Where);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcGetListWarga() {
        ConfigStorage cfgx = new ConfigStorage(this);
        Warga mine = cfgx.GetMyProfile();
        Dbase db = new Dbase(this);
        WSDData wsd = db.GetWSDData();

        logger.info("<WEBSVC> SvcGetListWarga");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_LIST_WARGA);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "Warga");
        rr1.JsonAdd("Level", mine.Level);
        if (mine.Level.equals("WSD")) {
            if (wsd != null)
                rr1.JsonAdd("WSDOwnerEmail", wsd.WSDOwnerEmail);
            else
                rr1.JsonAdd("WSDOwnerEmail", "EMPTY");
        } else {
            if (wsd != null)
                rr1.JsonAdd("WSDOwnerEmail", "EMPTY");
            else
                rr1.JsonAdd("WSDOwnerEmail", "WSD_" + mine.Email);
        }

        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcGetListWargaByKeyword(String RecvId, String Keyword) {
        logger.info("<WEBSVC> SvcGetListWargaByKeyword");
        ReqResp rr1 = new ReqResp();

        Dbase db = new Dbase(this);
        // The old search results are deleted before queueing, so they vanish even when no session
        // thread exists to refill the table.
        db.ExecuteSQL("DELETE FROM WargaTemp");

        rr1.SetRequest(RecvId, Constant.REQUEST_GET_LIST_WARGA_SEARCH);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "WargaTemp");
        rr1.JsonAdd("Where", Keyword);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Refills TGroup and sends a fixed VERSION_CODE value with the request.
     */
    public void SvcGetListTGroup() {
        logger.info("<WEBSVC> SvcGetListTGroup");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_LIST_GROUP);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "TGroup");
        rr1.JsonAdd("VERSION_CODE", Integer.toString(85));
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Refills MGuestPurpose for one group, also sending the fixed VERSION_CODE value.
     */
    public void SvcGetListMGuestPurpose(String GroupId) {
        logger.info("<WEBSVC> SvcGetListMGuestPurpose");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_LIST_MGUESTPURPOSE);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "MGuestPurpose");
        rr1.JsonAdd("GroupId", GroupId);
        rr1.JsonAdd("VERSION_CODE", Integer.toString(85));
        if (connection != null)
            connection.AddRequest(rr1);
    }


    /**
     * Refills TCheckPoint; RecvId chooses which component receives the reply.
     */
    public void SvcGetListTCheckPoint(String RecvId) {
        logger.info("<WEBSVC> SvcGetListTCheckPoint");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId,
                Constant.REQUEST_GET_LIST_CHECKPOINT);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "TCheckPoint");
        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcGetListFeed() {
        logger.info("<WEBSVC> SvcGetListFeed");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_LIST_FEED);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "Feed");
        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcGetLinkGroup() {
        logger.info("<WEBSVC> SvcGetLinkGroup");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_LINKGROUP);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "LinkGroup");
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Queues a request that the caller has already built in full.
     */
    public void SvcRegisterWSD(ReqResp rr1) {
        logger.info("<WEBSVC> SvcRegisterWSD");
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Asks the server to link TargetGroup to BossGroup for SOS, sending both group ids; no local
     * table is refilled.
     */
    public void SvcSOSLinkGroup(TGroup BossGroup, TGroup TargetGroup) {
        ConfigStorage cfg = new ConfigStorage(this);
        Dbase db = new Dbase(this);
        Warga mine = cfg.GetMyProfile();
        String Sender = BossGroup.GroupId;

        logger.info("<WEBSVC> SvcSOSLinkGroup");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_SOSLINK);
        rr1.JsonAdd("MyGroupId", Sender);
        rr1.JsonAdd("TargetGroupId", TargetGroup.GroupId);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Approves a pending SOS link between BossGroup and TargetGroupId; the reply goes to the
     * group-info screen.
     */
    public void SvcSOSLinkGroupApprove(TGroup BossGroup, String TargetGroupId) {
        ConfigStorage cfg = new ConfigStorage(this);
        Dbase db = new Dbase(this);
        Warga mine = cfg.GetMyProfile();

        logger.info("<WEBSVC> SvcSOSLinkGroupApprove");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_APPROVESOSLINK);
        rr1.JsonAdd("MyGroupId", BossGroup.GroupId);
        rr1.JsonAdd("TargetGroupId", TargetGroupId);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Sends a feed text over the SOS links of MyGroupId; the reply goes to the main screen.
     */
    public void SvcBcastSOSLink(String MyGroupId, String Feed) {
        ConfigStorage cfg = new ConfigStorage(this);
        Dbase db = new Dbase(this);
        Warga mine = cfg.GetMyProfile();

        logger.info("<WEBSVC> SvcSOSLinkGroupApprove");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_BCASTSOSLINK);
        rr1.JsonAdd("MyGroupId", MyGroupId);
        rr1.JsonAdd("Feed", Feed);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Queues a join of the own profile to the group, then builds a MEMBER_JOIN group message,
     * saves it in the local chat table, flags chat snippets for refresh and pushes it through
     * SvcFcmSendToGroup. The local message is stored even when no session thread exists, but the
     * push is then not sent.
     */
    public void SvcJoinGroup(String RecvId, TGroup group) {
        ConfigStorage cfgx = new ConfigStorage(this);
        Dbase db = new Dbase(this);
        String GID = group.GroupId;

        Warga mine = cfgx.GetMyProfile();

        logger.info("<WEBSVC> SvcJoinGroup");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId,
                Constant.REQUEST_JOIN_GROUP);
        rr1.JsonAdd("LinkGroupId", GID);
        rr1.JsonAdd("WargaId", Long.toString(cfgx.GetMyProfile().WarId));
        if (connection != null)
            connection.AddRequest(rr1);

        //Broadcast message to group
        MessageDetails md = new MessageDetails("MEMBER_JOIN", "YES", "NO", "YES",
                MessageDetails.STATUS_INPROGRESS);
        md.MsgText = mine.Name + " joined the Group";
        md.WFrom = cfgx.GetMyProfile();
        md.WTo = null;
        md.IsOutgoing = "YES";
        md.XGroup = group;
        md.GroupId = group.GroupId;
        md.IsGroupMsg = "YES";

        // The timestamp is local time in the default time zone, formatted as year-month-day then
        // hour:minute:second.
        SimpleDateFormat dateformatSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateformatSS.setTimeZone(TimeZone.getDefault());
        String CDATE = dateformatSS.format(new Date());
        md.MsgDate = CDATE;
        md.IsFile = "NO";
        md.FileStatus = MessageDetails.STATUS_DELIVERED;

        //add to db
        Gson gson = new Gson();
        // Json receives a full snapshot of the message before it is stored; SvcFcmSendToGroup
        // later overwrites the field on this same object.
        String sM = gson.toJson(md);
        md.Json = sM;
        logger.info("BuildMessage.json=" + sM);

        db.AddChatMsg(md);
        cfgx.SetRefreshSnippetNeeded(true);

        SvcFcmSendToGroup(md);
    }

    /**
     * Same flow as SvcJoinGroup, but it joins the given member and posts a MEMBER_JOIN_ACCEPT
     * message naming them, sent from the own profile.
     */
    public void SvcJoinGroupByWarga(String RecvId, TGroup group, Warga warga) {
        String GID = group.GroupId;

        logger.info("<WEBSVC> SvcJoinGroup");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId,
                Constant.REQUEST_JOIN_GROUP);
        rr1.JsonAdd("LinkGroupId", GID);
        rr1.JsonAdd("WargaId", Long.toString(warga.WarId));
        if (connection != null)
            connection.AddRequest(rr1);

        ConfigStorage cfgx = new ConfigStorage(this);
        Dbase db = new Dbase(this);
        Warga mine = cfgx.GetMyProfile();

        //Broadcast message to group
        MessageDetails md = new MessageDetails("MEMBER_JOIN_ACCEPT", "YES", "NO", "YES",
                MessageDetails.STATUS_INPROGRESS);
        md.MsgText = "APPROVED " + warga.Name + " to join the Group";
        md.WFrom = cfgx.GetMyProfile();
        md.WTo = null;
        md.IsOutgoing = "YES";
        md.XGroup = group;
        md.GroupId = group.GroupId;
        md.IsGroupMsg = "YES";

        SimpleDateFormat dateformatSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateformatSS.setTimeZone(TimeZone.getDefault());
        String CDATE = dateformatSS.format(new Date());
        md.MsgDate = CDATE;
        md.IsFile = "NO";
        md.FileStatus = MessageDetails.STATUS_DELIVERED;

        //add to db
        Gson gson = new Gson();
        String sM = gson.toJson(md);
        md.Json = sM;
        logger.info("BuildMessage.json=" + sM);

        db.AddChatMsg(md);
        cfgx.SetRefreshSnippetNeeded(true);

        SvcFcmSendToGroup(md);
    }


    /**
     * Queues a leave request, sending WargaId "EMPTY" when warga is null. The posted group message
     * always names the own profile, even when warga is another member.
     */
    public void SvcLeaveGroup(String RecvId, TGroup group, Warga warga) {
        String GID = group.GroupId;

        logger.info("<WEBSVC> SvcLeaveGroup");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId,
                Constant.REQUEST_LEAVE_GROUP);
        rr1.JsonAdd("LinkGroupId", GID);
        if (warga == null)
            rr1.JsonAdd("WargaId", "EMPTY");
        else
            rr1.JsonAdd("WargaId", Long.toString(warga.WarId));
        if (connection != null)
            connection.AddRequest(rr1);

        ConfigStorage cfgx = new ConfigStorage(this);
        Dbase db = new Dbase(this);
        Warga mine = cfgx.GetMyProfile();

        //Broadcast message to group
        MessageDetails md = new MessageDetails("MEMBER_LEAVE", "YES", "NO", "YES",
                MessageDetails.STATUS_INPROGRESS);
        md.MsgText = mine.Name + " leave the Group";
        md.WFrom = cfgx.GetMyProfile();
        md.WTo = null;
        md.IsOutgoing = "YES";
        md.XGroup = group;
        md.GroupId = group.GroupId;
        md.IsGroupMsg = "YES";

        SimpleDateFormat dateformatSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateformatSS.setTimeZone(TimeZone.getDefault());
        String CDATE = dateformatSS.format(new Date());
        md.MsgDate = CDATE;
        md.IsFile = "NO";
        md.FileStatus = MessageDetails.STATUS_DELIVERED;

        //add to db
        Gson gson = new Gson();
        String sM = gson.toJson(md);
        md.Json = sM;
        logger.info("BuildMessage.json=" + sM);

        db.AddChatMsg(md);
        cfgx.SetRefreshSnippetNeeded(true);

        SvcFcmSendToGroup(md);
    }

    /**
     * Posts an ALARM_WSD group message about device motion. Unlike the join and leave paths it
     * queues no server request and does not flag snippets for refresh.
     */
    public void SvcAlarmDevMotionToGroup(String RecvId, TGroup group) {
        String GID = group.GroupId;

        logger.info("<WEBSVC> SvcAlarmToGroup");

        ConfigStorage cfgx = new ConfigStorage(this);
        Dbase db = new Dbase(this);
        Warga mine = cfgx.GetMyProfile();

        //Broadcast message to group
        MessageDetails md = new MessageDetails("ALARM_WSD", "YES", "NO", "YES",
                MessageDetails.STATUS_INPROGRESS);
        md.MsgText = mine.Name + " WARNING!!! ALARM MOTION DEVICE DETECTED";
        md.WFrom = cfgx.GetMyProfile();
        md.WTo = null;
        md.IsOutgoing = "YES";
        md.XGroup = group;
        md.GroupId = group.GroupId;
        md.IsGroupMsg = "YES";

        SimpleDateFormat dateformatSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateformatSS.setTimeZone(TimeZone.getDefault());
        String CDATE = dateformatSS.format(new Date());
        md.MsgDate = CDATE;
        md.IsFile = "NO";
        md.FileStatus = MessageDetails.STATUS_DELIVERED;

        //add to db
        Gson gson = new Gson();
        String sM = gson.toJson(md);
        md.Json = sM;
        logger.info("BuildMessage.json=" + sM);

        db.AddChatMsg(md);

        SvcFcmSendToGroup(md);
    }

    /**
     * Camera variant of SvcAlarmDevMotionToGroup; only the message text differs.
     */
    public void SvcAlarmCamMotionToGroup(String RecvId, TGroup group) {
        String GID = group.GroupId;

        logger.info("<WEBSVC> SvcAlarmToGroup");

        ConfigStorage cfgx = new ConfigStorage(this);
        Dbase db = new Dbase(this);
        Warga mine = cfgx.GetMyProfile();

        //Broadcast message to group
        MessageDetails md = new MessageDetails("ALARM_WSD", "YES", "NO", "YES",
                MessageDetails.STATUS_INPROGRESS);
        md.MsgText = mine.Name + " WARNING!!! ALARM MOTION CAMERA DETECTED";
        md.WFrom = cfgx.GetMyProfile();
        md.WTo = null;
        md.IsOutgoing = "YES";
        md.XGroup = group;
        md.GroupId = group.GroupId;
        md.IsGroupMsg = "YES";

        SimpleDateFormat dateformatSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateformatSS.setTimeZone(TimeZone.getDefault());
        String CDATE = dateformatSS.format(new Date());
        md.MsgDate = CDATE;
        md.IsFile = "NO";
        md.FileStatus = MessageDetails.STATUS_DELIVERED;

        //add to db
        Gson gson = new Gson();
        String sM = gson.toJson(md);
        md.Json = sM;
        logger.info("BuildMessage.json=" + sM);

        db.AddChatMsg(md);

        SvcFcmSendToGroup(md);
    }

    /**
     * Links the own member id to LinkedWargaId, passing IsApproved and UID through unchanged.
     */
    public void SvcLinkWarga(String LinkedWargaId, String IsApproved, String UID) {

        ConfigStorage cfgx = new ConfigStorage(this);

        logger.info("<WEBSVC> SvcLinkWarga");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_LINKWARGA);
        rr1.JsonAdd("WargaId", Long.toString(cfgx.GetMyProfile().WarId));
        rr1.JsonAdd("LinkedWargaId", LinkedWargaId);
        rr1.JsonAdd("IsApproved", IsApproved);
        rr1.JsonAdd("UID", UID);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Builds a push payload for msg1 so its length can be measured. The data part carries the
     * chat-message code, the sender's name as title, at most 64 characters of text as body, the
     * class and the full message JSON; priority high is added on request. A JSONException returns
     * whatever was built so far, and a length of 3995 or more is logged as too big.
     */
    private JSONObject GcmCheckLen(String Email, MessageDetails msg1, boolean bHighPrio) {
        JSONObject jGcmData = new JSONObject();
        JSONObject jData1 = new JSONObject();    // values

        Gson gson = new Gson();
        String sM = gson.toJson(msg1);

        try {
            jData1.put("message", FcmInstanceIdService.FCM_MSG_CHATMSG);
            jData1.put("title", msg1.WFrom.Name);
            String txt = msg1.MsgText;
            // For example, a 100-character text sends its first 64 characters as the body, while a
            // text shorter than 64 goes whole.
            if (msg1.MsgText.length() >= 64)
                txt = msg1.MsgText.substring(0, 64);
            jData1.put("body", txt);
            jData1.put("classname", MessageDetails.class);
            jData1.put("classjson", sM);

            jGcmData.put("to", Email);
            jGcmData.put("data", jData1);
            if (bHighPrio)
                jGcmData.put("priority", "high");
            int msgcontentlen = jGcmData.toString().length();
            if (msgcontentlen >= 3995) { //TOO LONG!!
                logger.info("GcmDataJson.TOO BIG=" + msgcontentlen);
                return jGcmData;
            } else {
                return jGcmData;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return jGcmData;
        }
    }

    /**
     * Queues a group push for msg on the session thread. The payload is first measured with
     * GcmCheckLen; above 3995 characters the text is cut so the first push fits, the shortened
     * text is written back to the local chat row, and the rest goes in a second message whose UID
     * ends in LONG, sent right after. msg is changed in place: Json, MsgText and IsLong may all
     * change.
     */
    public void SvcFcmSendToGroup(MessageDetails msg) {
        Gson gson = new Gson();

        logger.info("<WEBSVC> SvcSendToGroup.GroupId=" + msg.GroupId);

        // Overwriting the stored snapshot keeps the earlier full JSON from being nested again
        // inside the payload measured and sent below.
        msg.Json = "ALTERED"; //we save space

        MessageDetails msg1 = null;
        String sM = "";

        JSONObject jGcmData = new JSONObject();

        boolean isLongMessage = false;

        //CHECK IF THE GCM CONTENT IS OVER THE LIMIT AND NEEDS TO BE CUT MSG.BODY
        jGcmData = GcmCheckLen("", msg, false);
        int msgcontentlen = jGcmData.toString().length();
        if (msgcontentlen > 3995) {
            String origmsgtext = "";
            origmsgtext = msg.MsgText;

            // Worked example: a 4100-character payload with a 500-character text gives ExtraChars
            // 105 and NewMax 395, so the first push carries 395 characters plus "(...)". If the
            // overflow were longer than the text, NewMax would be negative and substring would
            // throw.
            int ExtraChars = msgcontentlen - 3995;
            int NewMax = msg.MsgText.length() - ExtraChars;
            logger.info("GcmDataJson.TOO LONG.OVER=" + ExtraChars + ",msg.len.now=" + NewMax);

            msg.MsgText = msg.MsgText.substring(0, NewMax) + "(...)";

            //update the msg.MsgText in the db
            Dbase db = new Dbase(this);
            db.ChatMsgUpdateMessageText(msg.UID, msg.MsgText);

            msg.IsLong = "YES";
            // A direct chat's continuation is addressed to the recipient's email; a group chat's
            // continuation is built as a group message.
            if (msg.IsGroupMsg.equals("NO"))
                msg1 = new MessageDetails(msg.WTo.Email, "NO", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
            else {//GROUP CHAT
                msg1 = new MessageDetails("GRPCHAT", "YES", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
                if (msg1.Email.equals("STRICT_MODE_REPORT"))
                    msg1.Email = "STRICT_MODE_REPORT";
                else if (msg.Email.equals("WIO_REPORT"))
                    msg1.Email = "WIO_REPORT";
            }

            // The continuation first copies msg as it stands after the cut, then gets its own UID
            // and text.
            msg1.CopyMessageDetails(msg);
            msg1.UID += "LONG";
            // Under 3000 original characters the continuation is the last ExtraChars characters,
            // for example characters 395 to 500 of a 500-character text; otherwise it is up to
            // 3000 characters starting at NewMax, marked with "(...)".
            if (origmsgtext.length() < 3000) {
                msg1.MsgText = origmsgtext.substring(origmsgtext.length() - ExtraChars, origmsgtext.length());
                logger.info("MsgText.Continue=" + msg1.MsgText);
            } else {
                msg1.MsgText = origmsgtext.substring(NewMax, Math.min(NewMax + 3000, origmsgtext.length()));
                msg1.MsgText = msg1.MsgText + "(...)";
            }

            isLongMessage = true;
        }
        //CHECK END

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_CHATTING,
                Constant.REQUEST_FCMSEND_TOGROUP);
        rr1.JsonAdd("Message", FcmInstanceIdService.FCM_MSG_CHATMSG);
        // msg.XGroup must be set, since the group name is used as the push title.
        rr1.JsonAdd("Title", msg.XGroup.GroupName);
        String message = msg.MsgText;
        if (msg.MsgText.length() >= 64)
            message = msg.MsgText.substring(0, 64);
        rr1.JsonAdd("Body", message);
        sM = gson.toJson(msg);
        rr1.JsonAdd("GroupId", msg.GroupId);
        rr1.JsonAdd("FcmMessageDetails", sM);
        rr1.JsonAdd("ClassName", "class zenvavia.com.wargakita1.model.MessageDetails");
        rr1.JsonAdd("UID", msg.UID);

        logger.info("MessageDetails.json.m=" + sM);

        // The continuation is queued only after the first part, so both go through the same queue
        // in order; ShouldCheckPendingMsgGroup sets the thread's pending-group-message flag.
        if (connection != null) {
            logger.info("SvcFcmSendToGroup()...Adding Request.");
            connection.AddRequest(rr1);
            connection.ShouldCheckPendingMsgGroup(true);
            logger.info("<WEBSVC> SvcSendToGroup.Sending...");

            if (isLongMessage) {
                SvcFcmSendToGroupLong(msg1);
            }

        } else {
            logger.info("<WEBSVC> SvcSendToGroup.CON.NULL");
        }
    }

    /**
     * Stores the continuation as its own local chat row with a full JSON snapshot, then queues it
     * with the long-message code and its whole text as body instead of a 64-character preview.
     */
    private void SvcFcmSendToGroupLong(MessageDetails msg) {
        Dbase db = new Dbase(this);
        Gson gson = new Gson();
        msg.Json = gson.toJson(msg);
        db.AddChatMsg(msg);

        logger.info("<WEBSVC> SvcFcmSendToGroupLong.GroupId=" + msg.GroupId);

        msg.Json = "ALTERED"; //we save space

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_CHATTING,
                Constant.REQUEST_FCMSEND_TOGROUP);
        rr1.JsonAdd("Message", FcmInstanceIdService.FCM_MSG_CHATMSG_LONG);
        rr1.JsonAdd("Title", msg.XGroup.GroupName);
        rr1.JsonAdd("Body", msg.MsgText);
        rr1.JsonAdd("GroupId", msg.GroupId);
        rr1.JsonAdd("FcmMessageDetails", gson.toJson(msg));
        rr1.JsonAdd("ClassName", "class zenvavia.com.wargakita1.model.MessageDetails");
        rr1.JsonAdd("UID", msg.UID);

        if (connection != null) {
            connection.AddRequest(rr1);
            connection.ShouldCheckPendingMsgGroup(true);
            logger.info("<WEBSVC> SvcSendToGroup.Sending...");

        } else {
            logger.info("<WEBSVC> SvcSendToGroup.CON.NULL");
        }

    }

    /**
     * Uploads the profile fields one by one and also as a whole JSON copy of warga. With AddNew,
     * the WargaId parameter is the literal "YES" instead of an id.
     */
    public void SvcUpdateProfile(Warga warga, boolean AddNew, String IsRatingVote) {
        logger.info("<WEBSVC> SvcUpdateProfile");
        Gson gson = new Gson();
        String json = gson.toJson(warga, Warga.class);

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MYPROFILE,
                Constant.REQUEST_UPDATEPROFILE);
        rr1.JsonAdd("Photo", warga.Photo);
        rr1.JsonAdd("Nickname", warga.Nickname);
        rr1.JsonAdd("Phone", warga.Phone);
        rr1.JsonAdd("Address", warga.Address);
        rr1.JsonAdd("Vehicle", warga.Vehicle);
        rr1.JsonAdd("IceIdentity", warga.IceIdentity);
        rr1.JsonAdd("Desc", warga.Description);
        rr1.JsonAdd("NFCID", warga.NFCID);
        rr1.JsonAdd("Warga", json);
        rr1.JsonAdd("Password", warga.Password);
        rr1.JsonAdd("RatingValue", Integer.toString(warga.RatingValue));
        rr1.JsonAdd("ListFamilyId", warga.ListFamilyId);
        rr1.JsonAdd("IsRating", IsRatingVote);

        if (AddNew) {
            rr1.JsonAdd("WargaId", "YES");
        } else {
            rr1.JsonAdd("WargaId", Long.toString(warga.WarId));
        }
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Sends the group's editable fields plus a full JSON copy of grp; the reply goes to the
     * group-info screen.
     */
    public void SvcUpdateGroupInfo(TGroup grp) {

        logger.info("<WEBSVC> SvcUpdateGroupInfo");

        Gson gson = new Gson();
        String json = gson.toJson(grp, TGroup.class);

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_UPDATEGROUPINFO);
        rr1.JsonAdd("GroupId", grp.GroupId);
        rr1.JsonAdd("GroupPhoto", grp.GroupPhoto);
        rr1.JsonAdd("GroupName", grp.GroupName);
        rr1.JsonAdd("Address", grp.GroupAddress);
        rr1.JsonAdd("Phone", grp.GroupPhone);
        rr1.JsonAdd("Ice", grp.GroupIceIdentity);
        rr1.JsonAdd("Desc", grp.GroupDescription);
        rr1.JsonAdd("TGroup", json);
        rr1.JsonAdd("EnableFeaSecurity", grp.EnableFeaSecurity);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Updates one member-in-group row; the local LinkGroup row to update is matched on both
     * WargaId and GroupId.
     */
    public void SvcUpdateWPG(WargaPropGroup wpg) {

        logger.info("<WEBSVC> SvcUpdateGroupInfo");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_UPDATEWPG);
        rr1.SetDbaseOps(Constant.DBASEOPS_UPDATE, "LinkGroup");
        rr1.SetDbaseOpsUpdateWhere("WargaId");
        rr1.SetDbaseOpsUpdateWhere2("GroupId");
        rr1.JsonAdd("GroupId", wpg.GroupId);
        rr1.JsonAdd("WargaId", wpg.WargaId);
        rr1.JsonAdd("Position", wpg.Position);
        rr1.JsonAdd("IsAdmin", wpg.IsAdmin);
        rr1.JsonAdd("IsCanAddGuest", wpg.IsCanAddGuest);
        rr1.JsonAdd("IsCanPatrol", wpg.IsCanPatrol);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Sends the member's privacy setting for one group.
     */
    public void SvcUpdateWPGPrivacy(long MyWargaId, String GroupId, String PrivacySetting) {

        logger.info("<WEBSVC> SvcUpdateGroupInfo");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_UPDATEWPG_PRIVACY);
        rr1.JsonAdd("GroupId", GroupId);
        rr1.JsonAdd("WargaId", Long.toString(MyWargaId));
        rr1.JsonAdd("PrivacySetting", PrivacySetting);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Creates a group with its contact person; the reply goes to the group-info screen.
     */
    public void SvcAddGroup(TGroup grp) {

        logger.info("<WEBSVC> SvcAddGroup");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_ADD_GROUP);
        rr1.JsonAdd("GroupPhoto", grp.GroupPhoto);
        rr1.JsonAdd("GroupName", grp.GroupName);
        rr1.JsonAdd("Address", grp.GroupAddress);
        rr1.JsonAdd("Phone", grp.GroupPhone);
        rr1.JsonAdd("Ice", grp.GroupIceIdentity);
        rr1.JsonAdd("Desc", grp.GroupDescription);
        rr1.JsonAdd("PICEmail", grp.PICEmail);
        rr1.JsonAdd("PICName", grp.PICName);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Same request as SvcAddGroup, but RecvId chooses which component gets the reply.
     */
    public void SvcAddGroupWithReceiver(String RecvId, TGroup grp) {

        logger.info("<WEBSVC> SvcAddGroup");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId,
                Constant.REQUEST_ADD_GROUP);
        rr1.JsonAdd("GroupPhoto", grp.GroupPhoto);
        rr1.JsonAdd("GroupName", grp.GroupName);
        rr1.JsonAdd("Address", grp.GroupAddress);
        rr1.JsonAdd("Phone", grp.GroupPhone);
        rr1.JsonAdd("Ice", grp.GroupIceIdentity);
        rr1.JsonAdd("Desc", grp.GroupDescription);
        rr1.JsonAdd("PICEmail", grp.PICEmail);
        rr1.JsonAdd("PICName", grp.PICName);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Registers a new user and joins them to GroupId in one request; the reply goes to the wizard
     * screen.
     */
    public void SvcRegisterAndJoin(String Email, String Name, String GroupId) {
        logger.info("<WEBSVC> SvcAddGroup");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_WIZARD,
                Constant.REQUEST_REGISTER_ANDJOIN);
        rr1.JsonAdd("Name", Name);
        rr1.JsonAdd("Email", Email);

        rr1.JsonAdd("GroupId", GroupId);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * cp.WFrom must be set, since its name is sent as the last checker.
     */
    public void SvcAddCheckPoint(String RecvId, CheckPoint cp) {

        logger.info("<WEBSVC> SvcAddCheckPoint");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId, Constant.REQUEST_ADD_CHECKPOINT);
        rr1.JsonAdd("ChkPointName", cp.ChkPointName);
        rr1.JsonAdd("ChkPointDesc", cp.ChkPointDesc);
        rr1.JsonAdd("LastCheckUserName", cp.WFrom.Name);
        rr1.JsonAdd("UID", cp.UID);
        rr1.JsonAdd("GroupName", cp.GroupName);
        rr1.JsonAdd("GroupId", cp.GroupId);

        if (connection != null) {
            connection.AddRequest(rr1);
        }
    }

    /**
     * Sends a member status with its text, image and date; RecvId chooses which component gets the
     * reply.
     */
    public void SvcUpdateWargaStatus(String RecvId, WargaStatus warin) {

        logger.info("<WEBSVC> SvcUpdateWargaStatus");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId, Constant.REQUEST_UPDATE_WARGASTATUS);
        rr1.JsonAdd("WargaId", warin.WargaId);
        rr1.JsonAdd("StatusText", warin.StatusText);
        rr1.JsonAdd("StatusImage", warin.StatusImage);
        rr1.JsonAdd("StatusDate", warin.StatusDate);

        if (connection != null) {
            connection.AddRequest(rr1);
        }
    }

    /**
     * Mode and CPName are sent unchanged, together with the zone's description, group and target
     * checkpoint.
     */
    public void SvcModCPZone(String RecvId, CPZone cp, String Mode, String CPName) {

        logger.info("<WEBSVC> SvcModCPZone");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId, Constant.REQUEST_MOD_CPZONE);
        rr1.JsonAdd("ZoneDesc", cp.ZoneDesc);
        rr1.JsonAdd("GroupId", cp.GroupId);
        rr1.JsonAdd("TargetCP", cp.TargetCP);
        rr1.JsonAdd("Mode", Mode);
        rr1.JsonAdd("CPName", CPName);

        if (connection != null) {
            connection.AddRequest(rr1);
        }
    }

    /**
     * Refills GuestTemp with the guest list.
     */
    public void SvcGetListGuest(String RecvId) {
        logger.info("<WEBSVC> SvcGetListGuest");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId,
                Constant.REQUEST_GET_LISTGUEST);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "GuestTemp");
        if (connection != null)
            connection.AddRequest(rr1);
    }


    public void SvcAddGuest(String RecvId, Guest g) {

        logger.info("<WEBSVC> SvcAddGuest");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId, Constant.REQUEST_ADD_GUEST);
        rr1.JsonAdd("GuestStatus", g.GuestStatus);
        rr1.JsonAdd("GuestUID", g.UID);

        rr1.JsonAdd("GuestToWargaId", Long.toString(g.GuestToWargaId));
        rr1.JsonAdd("GuestGroupId", g.GuestGroupId);

        rr1.JsonAdd("GuestDT", g.GuestDT);
        rr1.JsonAdd("GuestName", g.GuestName);
        rr1.JsonAdd("GuestPurpose", g.GuestPurpose);
        rr1.JsonAdd("GuestNumber", g.GuestNumber);
        rr1.JsonAdd("GuestPersonalId", g.GuestPersonalId);
        rr1.JsonAdd("GuestPhoto", g.GuestPhoto);

        rr1.JsonAdd("GuestCreator", g.GuestCreator);

        Gson gson = new Gson();
        // Setting IsOutgoing changes the caller's Guest object as well, and the serialized copy
        // sent under GuestData carries "NO".
        g.IsOutgoing = "NO";
        String j = gson.toJson(g, Guest.class);
        rr1.JsonAdd("GuestData", j);

        if (connection != null) {
            connection.AddRequest(rr1);
        }
    }

    public void SvcAckGuest(String RecvId, String GuestUID, String AckDT, Long AckWargaId) {
        logger.info("<WEBSVC> SvcAckGuest");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId, Constant.REQUEST_ACK_GUEST);
        // The status is always GUEST_STATUS_ACK here, whatever the guest's current status.
        rr1.JsonAdd("GuestStatus", Constant.GUEST_STATUS_ACK);
        rr1.JsonAdd("GuestUID", GuestUID);

        rr1.JsonAdd("AckDT", AckDT);
        rr1.JsonAdd("AckWargaId", Long.toString(AckWargaId));

        if (connection != null) {
            connection.AddRequest(rr1);
        }
    }

    public void SvcCheckOutGuest(String RecvId, String GuestUID, String CheckOutDT, Long CheckOutWargaId) {
        logger.info("<WEBSVC> SvcCheckOutGuest");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId, Constant.REQUEST_CHECKOUT_GUEST);
        // The status is always GUEST_STATUS_OUT, recorded with the checkout time and member.
        rr1.JsonAdd("GuestStatus", Constant.GUEST_STATUS_OUT);
        rr1.JsonAdd("GuestUID", GuestUID);

        rr1.JsonAdd("CheckOutDT", CheckOutDT);
        rr1.JsonAdd("CheckOutWargaId", Long.toString(CheckOutWargaId));

        if (connection != null) {
            connection.AddRequest(rr1);
        }
    }


    /**
     * Creates a cash account for one member and group.
     */
    public void SvcAddKas(Kas kas) {

        logger.info("<WEBSVC> SvcAddKas");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_ADD_KAS);
        rr1.JsonAdd("KasWargaId", kas.KasWargaId);
        rr1.JsonAdd("KasGroupId", kas.KasGroupId);
        rr1.JsonAdd("KasName", kas.KasName);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcGetDeviceIMEI() {
        logger.info("<WEBSVC> SvcGetDeviceIMEI");
        ConfigStorage cfg = new ConfigStorage(this);
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_DEVICEIMEI);
        // Sends the device identifier stored in ConfigStorage.
        rr1.JsonAdd("DeviceIMEI", cfg.GetDeviceIMEI());
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Refills RssSource, the table RunRSSUpdate later reads feed languages from.
     */
    public void SvcGetListRSSSource() {
        logger.info("<WEBSVC> SvcGetListRSSSource");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_LIST_RSSSRC);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "RssSource");
        if (connection != null)
            connection.AddRequest(rr1);

    }

    public void SvcGetListKas() {
        logger.info("<WEBSVC> SvcGetListKas");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_LIST_KAS);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "Kas");
        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcSetStatusIuranByIuranSet(String WargaIdList, IuranSet set, String mode) {

        logger.info("<WEBSVC> SvcSetStatusIuranByIuranSet");

        ReqResp rr1 = new ReqResp();
        // Month keys go out as Jan to Dec; the December value comes from the field named Dece.
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_KAS, Constant.REQUEST_ASSIGNIURANSTATUS);
        rr1.JsonAdd("Mode", mode);
        rr1.JsonAdd("WargaIdList", WargaIdList);
        rr1.JsonAdd("IuranSetId", set.IuranSetId);
        rr1.JsonAdd("Year", set.Year);
        rr1.JsonAdd("GroupId", set.GroupId);
        rr1.JsonAdd("KasId", set.KasId);
        rr1.JsonAdd("KolektorWargaId", set.KolektorWargaId);
        rr1.JsonAdd("PICWargaId", set.PICWargaId);

        rr1.JsonAdd("Jan", set.Jan);
        rr1.JsonAdd("Feb", set.Feb);
        rr1.JsonAdd("Mar", set.Mar);
        rr1.JsonAdd("Apr", set.Apr);
        rr1.JsonAdd("May", set.May);
        rr1.JsonAdd("Jun", set.Jun);

        rr1.JsonAdd("Jul", set.Jul);
        rr1.JsonAdd("Aug", set.Aug);
        rr1.JsonAdd("Sep", set.Sep);
        rr1.JsonAdd("Oct", set.Oct);
        rr1.JsonAdd("Nov", set.Nov);
        rr1.JsonAdd("Dec", set.Dece);

        if (connection != null) {
            connection.AddRequest(rr1);
        }
    }

    public void SvcAddPassiveUsers(String Name, String Phone, String GroupId) {
        logger.info("<WEBSVC> SvcAddPassiveUsers");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_ADD_PASSIVEUSERS);
        rr1.JsonAdd("Name", Name);
        // The phone number is sent under the Email key, and the own profile email is sent as
        // MasterEmail, so a stored profile is required.
        rr1.JsonAdd("Email", Phone);
        rr1.JsonAdd("GroupId", GroupId);

        ConfigStorage cfg = new ConfigStorage(this);

        rr1.JsonAdd("MasterEmail", cfg.GetMyProfile().Email);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Same as SvcAddPassiveUsers, but RecvId chooses which component gets the reply.
     */
    public void SvcAddPassiveUsersWithReceiver(String RecvId, String Name, String Phone, String GroupId) {
        logger.info("<WEBSVC> SvcAddPassiveUsers");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId,
                Constant.REQUEST_ADD_PASSIVEUSERS);
        rr1.JsonAdd("Name", Name);
        rr1.JsonAdd("Email", Phone);
        rr1.JsonAdd("GroupId", GroupId);

        ConfigStorage cfg = new ConfigStorage(this);

        rr1.JsonAdd("MasterEmail", cfg.GetMyProfile().Email);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcAddIuranSet(IuranSet set, String operand) {

        logger.info("<WEBSVC> SvcAddIuranSet");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_KAS, Constant.REQUEST_ADD_IURANSET);
        // operand is sent as Mode, along with the set's ids and twelve monthly values.
        rr1.JsonAdd("Mode", operand);
        rr1.JsonAdd("SetId", set.IuranSetId);
        rr1.JsonAdd("Name", set.Name);
        rr1.JsonAdd("Year", set.Year);
        rr1.JsonAdd("GroupId", set.GroupId);
        rr1.JsonAdd("KasId", set.KasId);
        rr1.JsonAdd("KolektorWargaId", set.KolektorWargaId);
        rr1.JsonAdd("PICWargaId", set.PICWargaId);

        rr1.JsonAdd("Jan", set.Jan);
        rr1.JsonAdd("Feb", set.Feb);
        rr1.JsonAdd("Mar", set.Mar);
        rr1.JsonAdd("Apr", set.Apr);
        rr1.JsonAdd("May", set.May);
        rr1.JsonAdd("Jun", set.Jun);

        rr1.JsonAdd("Jul", set.Jul);
        rr1.JsonAdd("Aug", set.Aug);
        rr1.JsonAdd("Sep", set.Sep);
        rr1.JsonAdd("Oct", set.Oct);
        rr1.JsonAdd("Nov", set.Nov);
        rr1.JsonAdd("Dec", set.Dece);

        if (connection != null) {
            connection.AddRequest(rr1);
        }
    }

    public void SvcEditIuranSet(String SetSQLs, IuranSet set) {

        logger.info("<WEBSVC> SvcEditIuranSet");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_KAS, Constant.REQUEST_EDIT_IURANSET);
        // SetSQLs is passed to the server unchanged under SqlSyntax.
        rr1.JsonAdd("SqlSyntax", SetSQLs);
        rr1.JsonAdd("SetId", set.IuranSetId);
        rr1.JsonAdd("Name", set.Name);
        rr1.JsonAdd("Year", set.Year);
        rr1.JsonAdd("GroupId", set.GroupId);
        rr1.JsonAdd("KasId", set.KasId);
        rr1.JsonAdd("KolektorWargaId", set.KolektorWargaId);
        rr1.JsonAdd("PICWargaId", set.PICWargaId);

        rr1.JsonAdd("Jan", set.Jan);
        rr1.JsonAdd("Feb", set.Feb);
        rr1.JsonAdd("Mar", set.Mar);
        rr1.JsonAdd("Apr", set.Apr);
        rr1.JsonAdd("May", set.May);
        rr1.JsonAdd("Jun", set.Jun);

        rr1.JsonAdd("Jul", set.Jul);
        rr1.JsonAdd("Aug", set.Aug);
        rr1.JsonAdd("Sep", set.Sep);
        rr1.JsonAdd("Oct", set.Oct);
        rr1.JsonAdd("Nov", set.Nov);
        rr1.JsonAdd("Dec", set.Dece);

        if (connection != null) {
            connection.AddRequest(rr1);
        }
    }

    /**
     * Refills IuranSet for one group and person in charge.
     */
    public void SvcGetListIuranSet(String RecvId, String GroupId, String PICId) {
        logger.info("<WEBSVC> SvcGetIuranKas");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId,
                Constant.REQUEST_GET_LISTIURANSET);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "IuranSet");
        rr1.JsonAdd("GroupId", GroupId);
        rr1.JsonAdd("PICId", PICId);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcGetKolekteForMe(String RecvId, String GroupId, String KasId) {
        logger.info("<WEBSVC> SvcGetKolekteForMe");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId,
                Constant.REQUEST_GET_LISTKOLEKTEJOB);

        rr1.JsonAdd("GroupId", GroupId);
        rr1.JsonAdd("KasId", KasId);

        // Sends the current month's English three-letter abbreviation, except December, which goes
        // as "Dece" to match the Dece field name; in March it sends "Mar". Locale.ENGLISH keeps
        // the abbreviation the same whatever the device language.
        SimpleDateFormat dsdf = new SimpleDateFormat("MMM", Locale.ENGLISH);
        String mo = dsdf.format(new Date());

        if (mo.equals("Dec"))
            rr1.JsonAdd("Month", "Dece");
        else
            rr1.JsonAdd("Month", mo);

        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "IuranStatus");

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Refills WSDData for the given owner email; SvcGetListWarga later reads this table.
     */
    public void SvcGetWSDData(String WSDEmail) {
        logger.info("<WEBSVC> SvcGetWSDData");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_GET_WSDDATA);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "WSDData");

        rr1.JsonAdd("WSDEmail", WSDEmail);

        if (connection != null)
            connection.AddRequest(rr1);

    }

    public void SvcGetListZone(String RecvId, String GroupId, boolean Refiller) {

        logger.info("<WEBSVC> SvcGetListZone");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId, Constant.REQUEST_GET_LIST_ZONE);
        // Refiller true replaces the local CPZone table, while false adds the results to the rows
        // already there.
        if (Refiller)
            rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "CPZone");
        else
            rr1.SetDbaseOps(Constant.DBASEOPS_ADD, "CPZone");
        rr1.JsonAdd("GroupId", GroupId);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Refills CPMaster for one group.
     */
    public void SvcGetListCPMaster(String RecvId, String GroupId) {
        logger.info("<WEBSVC> SvcGetListCPMaster");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId, Constant.REQUEST_GET_LIST_CPMASTER);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "CPMaster");
        rr1.JsonAdd("GroupId", GroupId);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Identifies the checkpoint to delete by name, zone and group.
     */
    public void SvcDeleteCPMaster(String RecvId, CPMaster cp) {
        logger.info("<WEBSVC> SvcDeleteCPMaster");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(RecvId, Constant.REQUEST_DELETE_CPMASTER);
        rr1.JsonAdd("CPName", cp.CPName);
        rr1.JsonAdd("CPZone", cp.CPZone);
        rr1.JsonAdd("GroupId", cp.GroupId);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Both this and SvcGetAllKasTrx refill KasTrx, so whichever reply arrives last replaces the
     * other's rows.
     */
    public void SvcGetLastKasTrx(Kas kas) {
        logger.info("<WEBSVC> SvcGetLastKasTrx");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_KAS,
                Constant.REQUEST_GET_LAST_KASTRX);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "KasTrx");
        rr1.JsonAdd("KasTrxKasId", kas.KasId);
        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcGetAllKasTrx(Kas kas) {
        logger.info("<WEBSVC> SvcGetAllKasTrx");
        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_KAS,
                Constant.REQUEST_GET_ALL_KASTRX);
        rr1.SetDbaseOps(Constant.DBASEOPS_REFILL, "KasTrx");
        rr1.JsonAdd("KasTrxKasId", kas.KasId);
        if (connection != null)
            connection.AddRequest(rr1);
    }


    /**
     * RemoveUser "NO" only unlinks the member from the group; the reply goes to the main screen.
     */
    public void SvcRemoveFromGroup(String GroupId, Long WargaId) {

        logger.info("<WEBSVC> SvcRemoveFromGroup");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_REMOVE_FROMGROUP);
        rr1.JsonAdd("WargaId", Long.toString(WargaId));
        rr1.JsonAdd("GroupId", GroupId);
        rr1.JsonAdd("RemoveUser", "NO");

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Same request with RemoveUser "YES", and the reply goes to the group-info screen.
     */
    public void SvcRemovePassiveUserFromGroup(String GroupId, Long WargaId) {

        logger.info("<WEBSVC> SvcRemoveFromGroup");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_REMOVE_FROMGROUP);
        rr1.JsonAdd("WargaId", Long.toString(WargaId));
        rr1.JsonAdd("GroupId", GroupId);
        rr1.JsonAdd("RemoveUser", "YES");

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Removes the link to WargaId; the reply goes to the main screen.
     */
    public void SvcRemoveFromLinkWarga(Long WargaId) {

        logger.info("<WEBSVC> SvcRemoveFromLinkWarga");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN,
                Constant.REQUEST_REMOVE_LINKWARGA);
        rr1.JsonAdd("WargaId", Long.toString(WargaId));

        if (connection != null)
            connection.AddRequest(rr1);
    }

    public void SvcAddKasTrx(Kas kas, String Value, boolean IsCredit, String Description, String Photo, String DT) {

        logger.info("<WEBSVC> SvcAddKasTrx");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_KAS,
                Constant.REQUEST_ADD_KASTRX);

        rr1.JsonAdd("KasTrxKasId", kas.KasId);
        rr1.JsonAdd("KasTrxValue", Value);
        rr1.JsonAdd("KasTrxDesc", Description);
        rr1.JsonAdd("KasPhoto", Photo);
        rr1.JsonAdd("KasTrxDT", DT);
        if (IsCredit) {
            rr1.JsonAdd("IsCredit", "YES");
        } else {
            rr1.JsonAdd("IsCredit", "NO");
        }

        // Nothing is queued when Value is exactly "0"; other zero spellings such as "0.00" are
        // still sent.
        if (!Value.equals("0")) {
            if (connection != null) {
                connection.AddRequest(rr1);
            }
        }
    }

    /**
     * Combines the monthly payment marks with a cash transaction in one request, and uses the same
     * exact-"0" rule as SvcAddKasTrx.
     */
    public void SvcAddKasTrxIuran(IuranStatus iuranstatus, String Value, boolean IsCredit, String Description, String Photo, String DT) {

        logger.info("<WEBSVC> SvcAddKasTrxIuran");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_KOLEKTOR,
                Constant.REQUEST_ADD_PAYMENTIURAN);

        rr1.JsonAdd("WargaId", iuranstatus.WargaId);
        rr1.JsonAdd("PaymentYear", iuranstatus.Year);
        rr1.JsonAdd("GroupId", iuranstatus.GroupId);
        rr1.JsonAdd("Jan", iuranstatus.Jan);
        rr1.JsonAdd("Feb", iuranstatus.Feb);
        rr1.JsonAdd("Mar", iuranstatus.Mar);
        rr1.JsonAdd("Apr", iuranstatus.Apr);
        rr1.JsonAdd("May", iuranstatus.May);
        rr1.JsonAdd("Jun", iuranstatus.Jun);

        rr1.JsonAdd("Jul", iuranstatus.Jul);
        rr1.JsonAdd("Aug", iuranstatus.Aug);
        rr1.JsonAdd("Sep", iuranstatus.Sep);
        rr1.JsonAdd("Oct", iuranstatus.Oct);
        rr1.JsonAdd("Nov", iuranstatus.Nov);
        rr1.JsonAdd("Dec", iuranstatus.Dece);

        //KasTrx
        rr1.JsonAdd("KasTrxKasId", iuranstatus.KasId);
        rr1.JsonAdd("KasTrxValue", Value);
        rr1.JsonAdd("KasTrxDesc", Description);
        rr1.JsonAdd("KasPhoto", Photo);
        rr1.JsonAdd("KasTrxDT", DT);
        if (IsCredit) {
            rr1.JsonAdd("IsCredit", "YES");
        } else {
            rr1.JsonAdd("IsCredit", "NO");
        }

        if (!Value.equals("0")) {
            if (connection != null) {
                connection.AddRequest(rr1);
            }
        }
    }

    public void SvcAddWargaInOut(WargaInOut warin, String chatmsg) {

        logger.info("<WEBSVC> SvcAddWargaInOut");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_MYPROFILE,
                Constant.REQUEST_ADD_WIO);

        rr1.JsonAdd("WIOWargaId", warin.WIOWargaId);
        rr1.JsonAdd("WIOName", warin.WIOName);
        rr1.JsonAdd("WIODT", warin.WIODT);
        rr1.JsonAdd("WIOGuardID", warin.WIOGuardId);
        rr1.JsonAdd("WIOGuardName", warin.WIOGuardName);
        rr1.JsonAdd("WIOGroupId", warin.WIOGroupId);
        rr1.JsonAdd("WIOIsOut", warin.WIOIsOut);
        rr1.JsonAdd("ChatMsg", chatmsg);

        // Only a chat message of at least five characters sends the record; a null or shorter
        // message sends nothing at all.
        if ((chatmsg != null) && (chatmsg.length() >= 5)) {
            Dbase db = new Dbase(this);
            // PrimaryGroupId is the member's ListFamilyId from the local Warga table, or "EMPTY"
            // when the member is not stored.
            Warga guest = db.GetWargaByWarId(warin.WIOWargaId);
            String grpprime = "";
            if (guest != null)
                grpprime = guest.ListFamilyId;
            else
                grpprime = "EMPTY";
            rr1.JsonAdd("PrimaryGroupId", grpprime);

            if (connection != null)
                connection.AddRequest(rr1);
        }
    }

    /**
     * Invites WargaId into GroupId with the given position and admin flag.
     */
    public void SvcInviteToGroup(String WargaId, String GroupId, String Position, String IsAdmin) {

        logger.info("<WEBSVC> SvcInviteToGroup");

        ReqResp rr1 = new ReqResp();
        rr1.SetRequest(Constant.RECEIVER_ACTIVITYID_GROUPINFO,
                Constant.REQUEST_INVITETOGROUP);
        rr1.JsonAdd("WargaId", WargaId);
        rr1.JsonAdd("GroupId", GroupId);
        rr1.JsonAdd("Position", Position);
        rr1.JsonAdd("IsAdmin", IsAdmin);

        if (connection != null)
            connection.AddRequest(rr1);
    }

    /**
     * Records the upload in the local database before handing it to the session thread, so the
     * pending record exists even when no thread is running.
     */
    public void SvcUploadFile(String URIString, String UID, String FilenameOnServer, String MIME) {
        logger.info("<WEBSVC> SvcUploadFile.URI=" + URIString);
        logger.info("<WEBSVC> SvcUploadFile.FilenameOnServer=" + FilenameOnServer);

        FileUploader fu = new FileUploader();
        fu.UID = UID;
        fu.URIString = URIString;
        fu.FNOnServer = FilenameOnServer;
        fu.Mime = MIME;

        Dbase db = new Dbase(this);
        db.AddFileUploader(fu);

        if (connection != null) {
            connection.PutFileUploaderRequest(fu);
            connection.ShouldCheckPendingFileUploader(true);
        }
    }

    /**
     * Same as SvcUploadFile, except the record is flagged as a profile picture through IsProfile.
     */
    public void SvcUploadPPProfile(String URIString, String UID, String FilenameOnServer, String MIME) {
        logger.info("<WEBSVC> SvcUploadFile.URI=" + URIString);
        logger.info("<WEBSVC> SvcUploadFile.FilenameOnServer=" + FilenameOnServer);

        FileUploader fu = new FileUploader();
        fu.UID = UID;
        fu.URIString = URIString;
        fu.FNOnServer = FilenameOnServer;
        fu.Mime = MIME;
        fu.IsProfile = "YES";

        Dbase db = new Dbase(this);
        db.AddFileUploader(fu);

        if (connection != null) {
            connection.PutFileUploaderRequest(fu);
            connection.ShouldCheckPendingFileUploader(true);
        }
    }

    /**
     * Creates and starts the push manager only once per service instance.
     */
    public void StartFcmManager() {
        if (FcmMan == null) {
            FcmMan = new FcmManager(this);
            FcmMan.start();
        }
        // A session thread made anew (e.g. after a failed login) needs the manager as well.
        if (connection != null) {
            logger.info("Con.SetFcmManager.OK");
            connection.SetFcmMan(FcmMan);
        }
    }

    /**
     * Each of the four overloads passes its item to the push manager and drops it while the
     * manager is missing.
     */
    public void QueueToFcmManager(Wfromto wfrom) {
        logger.info("QueueToFcmManager.Wfromto");
        if (FcmMan != null) {
            FcmMan.AddFcmWfromto(wfrom);
        }
    }

    public void QueueToFcmManager(Guest g) {
        logger.info("QueueToFcmManager.Guest");
        if (FcmMan != null) {
            FcmMan.AddFcmGuest(g);
        }
    }

    public void QueueToFcmManager(MessageDetails md) {
        logger.info("QueueToFcmManager.MessageDetails");
        if (FcmMan != null) {
            FcmMan.AddFcmMessageDetails(md);
        }
    }

    public void QueueToFcmManager(Feed feed) {
        logger.info("QueueToFcmManager.Feed");
        if (FcmMan != null) {
            FcmMan.AddFcmFeed(feed);
        }
    }


    // Shown from the main thread: the news and speech run on worker threads.
    private void ShowToast(final String Info) {
        // Posting to a Handler bound to the main Looper moves the toast onto the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(ctx, Info, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Downloads url with DownloadManager into a subfolder of external storage chosen from the MIME
     * type, and reports the result by broadcast. REQUEST_DOWNLOAD updates a chat message and
     * answers the chat screen; REQUEST_DOWNLOAD_FEED updates a feed row and answers the main
     * screen. The download id is stored against uid so the completion handler can update the right
     * row.
     */
    public void DownloadFile(String url, final String uid, final String fn, final String reqcode, String mime) {

        final ReqResp rr = new ReqResp();
        rr.ReqCode = reqcode;
        rr.Data1 = uid;

        String subfolder = "/kawalo";
        // The three MIME checks run in order and a later match overrides an earlier one; anything
        // unmatched stays in the base folder. Each check creates its folder when it is missing.
        if (mime.contains("image")) {
            subfolder = "/kawalo/pictures";
            File f = new File(Environment.getExternalStorageDirectory() + subfolder);
            if (!f.exists()) {
                File wallpaperDirectory = new File("/sdcard/kawalo/pictures/");
                wallpaperDirectory.mkdirs();
                Log.i("NetService", "dir.kawalo/pictures.NOT EXIST");
            }
        }

        if ((mime.contains("pdf")) || (mime.contains("ms-excel")) || (mime.contains("msword")) || (mime.contains("ms-word"))
                || (mime.contains("ms-powerpoint")) || (mime.contains("officedocument.spreadsheetml.sheet")) || (mime.contains("officedocument.wordprocessingml.document"))) {
            subfolder = "/kawalo/documents";
            File f = new File(Environment.getExternalStorageDirectory() + subfolder);
            if (!f.exists()) {
                File wallpaperDirectory = new File("/sdcard/kawalo/documents/");
                wallpaperDirectory.mkdirs();
                Log.i("NetService", "dir.wargakita/documents.NOT EXIST");
            }
        }

        if ((mime.contains("mp4")) || (mime.contains("mpeg")) || (mime.contains("avi"))
                || (mime.contains("3gp")) || (mime.contains("flac")) || (mime.contains("mp3"))
                || (mime.contains("m4v"))) {


            subfolder = "/kawalo/videos";
            File f = new File(Environment.getExternalStorageDirectory() + subfolder);
            if (!f.exists()) {
                File wallpaperDirectory = new File("/sdcard/kawalo/videos/");
                wallpaperDirectory.mkdirs();
                Log.i("NetService", "dir.wargakita/videos.NOT EXIST");
            }

        }

        logger.info("DOWNLOADING.URL=" + url + ",for UID=" + uid);
        // The saved name is the last path segment of the URL, so a URL ending in /files/report.pdf
        // saves as report.pdf.
        String filename = url.substring(url.lastIndexOf("/") + 1);

        //check to make sure file not exist on downloaded folder
        final File tempFile = new File(Environment.getExternalStorageDirectory() + subfolder, filename);
        // An existing file aborts with ERROR, and that reply always goes to the chat screen, even
        // for feed downloads.
        if (tempFile.exists()) {
            logger.info("tempfile=" + tempFile.getAbsolutePath().toString());
            logger.info("DOWNLOAD.FILE.EXIST.");
            Toast toast = Toast.makeText(this, "The file '" + fn + "' is already on your download folder", Toast.LENGTH_LONG);
            toast.show();
            rr.RespCode = "ERROR";
            BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING, rr);
            return;
        }


        // Only spaces are percent-encoded before the URL is parsed.
        String myurl = url.replace(" ", "%20");
        logger.info("url=" + myurl);

        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(myurl));
        request.setDestinationInExternalPublicDir(subfolder, filename);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // A one-element array lets the anonymous receiver read the id assigned after enqueue;
        // until then it holds -1.
        final long[] enqueuedId = {-1};

        final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                //Fetching the download id received with the broadcast
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The completion broadcast fires for every download on the device, so other ids
                // are ignored, and the receiver unregisters itself only for its own download.
                if (downloadId != enqueuedId[0])
                    return;
                ctxt.unregisterReceiver(this);

                DownloadManager.Query dmq = new DownloadManager.Query().setFilterById(downloadId);
                Cursor c = downloadManager.query(dmq);
                // The cursor is closed whether or not a row was found.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        logger.info("DOWNLOAD.FILE.SUCCESS.");

                        String path = tempFile.getAbsolutePath();
                        Dbase db = new Dbase(ctxt);
                        if (reqcode.equals(Constant.REQUEST_DOWNLOAD)) {
                            db.ChatMsgUpdateDownloadSuccess(downloadId, path);
                            String txt = "'" + fn + "' " + getString(R.string.download_ok);
                            ShowToast(txt);
                            rr.RespCode = "OK";
                            rr.NewInsertId = path;
                            BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING, rr);
                        }

                        if (reqcode.equals(Constant.REQUEST_DOWNLOAD_FEED)) {
                            // The feed's readers take the path relative to external storage.
                            db.FeedUpdateDownloadSuccess(downloadId, path.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1));
                            String txt = "'" + fn + "' " + getString(R.string.download_ok);
                            ShowToast(txt);
                            rr.RespCode = "OK";
                            rr.NewInsertId = path;
                            BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN, rr);
                        }
                    } else {
                        String txt = "'" + fn + "' " + getString(R.string.download_failed);
                        ShowToast(txt);
                        logger.info("DOWNLOAD.FILE.ERROR.");
                        rr.RespCode = "ERROR";
                        if (reqcode.equals(Constant.REQUEST_DOWNLOAD))
                            BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING, rr);
                        if (reqcode.equals(Constant.REQUEST_DOWNLOAD_FEED))
                            BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN, rr);
                    }
                }
                c.close();
            }
        };


        //set BroadcastReceiver to listen for when the download is complete
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        //use download manager
        long msg_id = downloadManager.enqueue(request);
        // The receiver was registered before enqueue so a quick completion is not missed; the id
        // is saved right after so the database row can be matched later.
        enqueuedId[0] = msg_id;
        Dbase db = new Dbase(this);
        if (reqcode.equals(Constant.REQUEST_DOWNLOAD))
            db.ChatMsgSetDownloadId(uid, msg_id);
        if (reqcode.equals(Constant.REQUEST_DOWNLOAD_FEED))
            db.FeedSetDownloadId(uid, msg_id);
    }

    /**
     * Wraps rr1 in a BroadcastData addressed to RecvId and sends it on the app-wide action, where
     * only the component with that id acts on it.
     */
    private void BroadcastResult(String RecvId, ReqResp rr1) {
        BroadcastData bd1 = new BroadcastData(RecvId);
        bd1.SetRR(rr1);

        Intent bb = new Intent();
        bb.setAction(Constant.BCASTACTION_WARGAKITA);
        bb.putExtra(Constant.EXTRA_BROADCASTDATA, bd1);
        ctx.sendBroadcast(bb);
    }

    /**
     * Builds the ongoing notification with the app name and status and promotes the service to the
     * foreground. Lollipop and later get a separate small icon.
     */
    public void PersistNoti(String AppName, String AppStatus) {

        NotificationCompat.Builder Builder = new NotificationCompat.Builder(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Builder.setSmallIcon(R.mipmap.ic_launcher_loli);
        } else {
            Builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        Builder.setContentTitle(AppName);
        Builder.setTicker(AppName);
        Builder.setContentText(AppStatus);
        Builder.setColor(ContextCompat.getColor(this, R.color.colorAccent));

        // Tapping the notification relaunches the app's launcher activity, carrying the saved
        // intent time under INTENT_TIMESTAMP.
        Intent resultIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(
                getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
        ConfigStorage cfg = new ConfigStorage(this);
        Bundle bundle = new Bundle();
        bundle.putLong("INTENT_TIMESTAMP", cfg.GetIntentTime());
        resultIntent.putExtras(bundle);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        Builder.setContentIntent(resultPendingIntent);

        Builder.setOngoing(true);
        Notification Notification = Builder.build();

        // Reusing PERSIST_NOTIFICATION_ID means repeated calls update the same notification in
        // place.
        startForeground(PERSIST_NOTIFICATION_ID, Notification);
    }

    //--------------------------------- TTS Procedure ------------------------------------------
    private void TTSInit() {
        // Creates the engine only once. Initialization finishes asynchronously in onInit, which
        // sets speech rate 0.8, picks Indonesian or English from the setting, falls back to the
        // device language when the chosen one is neither available nor country-available, and only
        // then sets isTTSOK.
        if (textToSpeech != null)
            return;

        final ConfigStorage cfg = new ConfigStorage(this);

        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any init status other than ERROR counts as success.
                if (status != TextToSpeech.ERROR) {
                    Integer result;
                    textToSpeech.setSpeechRate((float) 0.8);
                    String CurDeviceLang = Locale.getDefault().getLanguage();

                    if (cfg.IsSpeakInIndo()) {
                        logger.info("TTS.Success.Setting Indonesian...");
                        result = textToSpeech.setLanguage(new Locale("in"));
                    } else {
                        logger.info("TTS.Success.Setting English...");
                        result = textToSpeech.setLanguage(new Locale("en"));
                    }

                    boolean found = false;
                    switch (result) {
                        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                            logger.info("Indo.LANG_COUNTRY_AVAILABLE");
                            found = true;
                            break;

                        case TextToSpeech.LANG_AVAILABLE:
                            logger.info("Indo.LANG_AVAILABLE");
                            found = true;
                            break;

                        case TextToSpeech.LANG_MISSING_DATA:
                            logger.info("Indo.LANG_MISSING_DATA");
                            break;

                        case TextToSpeech.LANG_NOT_SUPPORTED:
                            logger.info("Indo.LANG_NOT_SUPPORTED");
                            break;
                    }

                    if (found)
                        logger.info("TTS.now Indonesian.");
                    else {
                        logger.info("TTS.Setting Current Device Lang=" + CurDeviceLang);
                        result = textToSpeech.setLanguage(new Locale(CurDeviceLang));
                        logger.info("TTS.Setting Current Device Lang.RET=" + result.toString());
                    }

                    isTTSOK = true;
                } else {
                    logger.info("TTS.Error.Now Disabled.");
                    isTTSOK = false;
                }

            }
        });
    }

    /**
     * Speaks preamb, a one-second pause and txt, queued after anything already speaking. It first
     * switches to Lang; any result other than exactly LANG_AVAILABLE, including
     * LANG_COUNTRY_AVAILABLE, falls back to the configured language and then to the device
     * language. Afterwards the engine is switched back to the configured language whenever it
     * exists, even when nothing was spoken.
     */
    public void TTSSpeakInLanguage(String preamb, String txt, String Lang) {
        final ConfigStorage cfg = new ConfigStorage(this);
        logger.info("TTSSpeakInLanguage.Speaking...:" + preamb);

        if ((textToSpeech != null) && (isTTSOK)) {
            Integer result1 = textToSpeech.setLanguage(new Locale(Lang));
            if (result1 == TextToSpeech.LANG_AVAILABLE) {
                logger.info(Lang + ".LANG_AVAILABLE");
                isTTSOK = true;
            } else {
                String CurDeviceLang = Locale.getDefault().getLanguage();

                Integer result = 0;
                if (cfg.IsSpeakInIndo()) {
                    logger.info("TTS.Success.Setting Indonesian...");
                    result = textToSpeech.setLanguage(new Locale("in"));
                } else {
                    logger.info("TTS.Success.Setting English...");
                    result = textToSpeech.setLanguage(new Locale("en", "GB"));
                }

                boolean found = false;
                switch (result) {
                    case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                        logger.info("Indo.LANG_COUNTRY_AVAILABLE");
                        found = true;
                        break;

                    case TextToSpeech.LANG_AVAILABLE:
                        logger.info("Indo.LANG_AVAILABLE");
                        found = true;
                        break;

                    case TextToSpeech.LANG_MISSING_DATA:
                        logger.info("Indo.LANG_MISSING_DATA");
                        break;

                    case TextToSpeech.LANG_NOT_SUPPORTED:
                        logger.info("Indo.LANG_NOT_SUPPORTED");
                        break;
                }

                if (found)
                    logger.info("TTS.now Indonesian.");
                else {
                    logger.info("TTS.Setting Current Device Lang=" + CurDeviceLang);
                    result = textToSpeech.setLanguage(new Locale(CurDeviceLang));
                    logger.info("TTS.Setting Current Device Lang.RET=" + result.toString());
                }
                isTTSOK = true;
            } //end if

            // API 21 and later use the overloads that take an utterance id; older versions use the
            // older overloads.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (isTTSOK)) {
                textToSpeech.speak(preamb, TextToSpeech.QUEUE_ADD, null, null);
                textToSpeech.playSilentUtterance(1000, TextToSpeech.QUEUE_ADD, null);
                textToSpeech.speak("  " + txt, TextToSpeech.QUEUE_ADD, null, null);
            } else {
                textToSpeech.speak(preamb, TextToSpeech.QUEUE_ADD, null);
                textToSpeech.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                textToSpeech.speak(txt, TextToSpeech.QUEUE_ADD, null);
            }

        } else
            ShowToast("TTS Not Available");

        //REVERT TO CONST
        if (textToSpeech != null) {
            // Restores the configured language with the same fallback order as TTSInit, except
            // that English is set as en-GB.
            String CurDeviceLang = Locale.getDefault().getLanguage();
            int result1 = 0;
            if (cfg.IsSpeakInIndo()) {
                logger.info("TTS.Success.Setting Indonesian...");
                result1 = textToSpeech.setLanguage(new Locale("in"));
            } else {
                logger.info("TTS.Success.Setting English...");
                result1 = textToSpeech.setLanguage(new Locale("en", "GB"));
            }

            boolean found1 = false;
            switch (result1) {
                case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                    logger.info("Indo.LANG_COUNTRY_AVAILABLE");
                    found1 = true;
                    break;

                case TextToSpeech.LANG_AVAILABLE:
                    logger.info("Indo.LANG_AVAILABLE");
                    found1 = true;
                    break;

                case TextToSpeech.LANG_MISSING_DATA:
                    logger.info("Indo.LANG_MISSING_DATA");
                    break;

                case TextToSpeech.LANG_NOT_SUPPORTED:
                    logger.info("Indo.LANG_NOT_SUPPORTED");
                    break;
            }

            if (found1)
                logger.info("TTS.now Indonesian.");
            else {
                logger.info("TTS.Setting Current Device Lang=" + CurDeviceLang);
                result1 = textToSpeech.setLanguage(new Locale(CurDeviceLang));
                logger.info("TTS.Setting Current Device Lang.RET=" + Integer.toString(result1));
            }
            isTTSOK = true;
        }
    }

    /**
     * Speaks a label for Kind, then the preamble, a one-second pause and txt. It refuses with a
     * toast when the engine is missing, not yet initialized or already speaking, so overlapping
     * announcements are dropped rather than queued. The two kind codes from FcmInstanceIdService
     * pick chat or feed labels from resources, two further fixed values pick a news label and a
     * fixed text, and any other value is spoken as Info.
     */
    public void TTSSpeak(String preamb, String txt, int Kind) {
        logger.info("TTSSpeak.Speaking...:" + preamb);

        if ((textToSpeech != null) && (isTTSOK) && (!textToSpeech.isSpeaking())) {
            String strkind = "Info";
            if (Kind == FcmInstanceIdService.INT_FCM_MSG_CHATMSG)
                strkind = getString(R.string.sspeakkindchat);

            if (Kind == FcmInstanceIdService.INT_FCM_MSG_FEED)
                strkind = getString(R.string.sspeakkindfeed);

            if (Kind == 666)
                strkind = getString(R.string.sspeakkindnews);

            if (Kind == 77)
                strkind = "Comm Request";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak(strkind + "  " + preamb, TextToSpeech.QUEUE_ADD, null, null);
                textToSpeech.playSilentUtterance(1000, TextToSpeech.QUEUE_ADD, null);
                textToSpeech.speak("  " + txt, TextToSpeech.QUEUE_ADD, null, null);
            } else {
                textToSpeech.speak(strkind + "  " + preamb, TextToSpeech.QUEUE_ADD, null);
                textToSpeech.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                textToSpeech.speak(txt, TextToSpeech.QUEUE_ADD, null);
            }
        } else
            ShowToast("TTS Not Available");
    }


    /**
     * Marks the cleanup as done before running it, so the flag is set even if CleanDB3Mo fails.
     */
    public void DoCleanData() {
        ConfigStorage cfg = new ConfigStorage(this);
        cfg.SetCleanDBDone(true);

        Dbase db = new Dbase(this);
        db.CleanDB3Mo();
    }

    //Queue as needed
    private void QueueBriker(String pk) {
        // The first item is queued before start, so the new thread has work from the moment it
        // begins.
        if (brikerQueueThread == null) {
            logger.info("BrikerQueue. NULL.");
            brikerQueueThread = new BrikerQueueThread(this);
            brikerQueueThread.QueueBriker(pk);
            brikerQueueThread.start();
        } else {
            logger.info("BrikerQueue. EXIST. Add to queue...");
            brikerQueueThread.QueueBriker(pk);
        }
    }

    //--------------------------------------- TRACKER ------------------------------------------
    public void StartTrackerThread() {
        // A finished Thread cannot be started again, so a new tracker replaces the old one when
        // running is false; a live tracker is left alone.
        if (Track == null) {
            Track = new TrackerThread(this, this);
            Track.start();
        } else {
            if (!Track.running) {
                Track = null;
                Track = new TrackerThread(this, this);
                Track.start();
            }
        }
    }

    /**
     * Kill only asks the current tracker to stop; the field keeps its reference until
     * StartTrackerThread sees it is not running.
     */
    public void StopTrackerThread() {
        if (Track != null) {
            Track.Kill();
        }
    }

    //--------------------------------------- STRICT MODE ------------------------------------------
    public void StricModeStartStop(boolean StartThread) {
        // Starting reuses an existing admin thread, forcing its display on and starting it if it
        // never started. Stopping kills and clears it only when it had started, so a thread that
        // never started stays in the field.
        if (StartThread) {
            if (ThAdmin != null) {
                ThAdmin.SetForceShow(true);
                if (ThAdmin.isStarted()) {
                    logger.info("EXIST.Set Strict Mode On...");
                } else {
                    logger.info("EXIST.STARTING Strict Mode...");
                    ThAdmin.start();
                }
            } else {
                logger.info("NEW. STARTING Strict Mode...");
                ThAdmin = new AdminThread(this);
                ThAdmin.SetForceShow(true);
                ThAdmin.start();
            }
        } else {
            if (ThAdmin != null) {
                if (ThAdmin.isStarted()) {
                    logger.info("STOPPING Strict Mode...");
                    ThAdmin.SetForceShow(false);
                    ThAdmin.Kill();
                    ThAdmin = null;
                }
            } else {
                logger.info("STOPPING Strict Mode...NOTHING TO STOP.");
            }
        }
    }

    //------------------------------------------------------------------------------------------
    public void RunRSSUpdate(final boolean reload) {
        // Fetches news on a new background thread for each call. With reload false it only loads
        // the stored news and announces it ready; with reload true it clears the stored news,
        // reads every configured feed with its language from the database, and announces only when
        // news is wanted. Overlapping calls run concurrently on their own config objects.
        final ConfigStorage cfg = new ConfigStorage(this);
        final Dbase db = new Dbase(this);

        Thread th1 = new Thread(new Runnable() {
            public void run() {
                cfg.GetListNews();
                if (!reload) {
                    BroadcastNewsReady(Constant.RECEIVER_ACTIVITYID_MAIN, "OK");
                    return;
                }

                cfg.ResetNews();
                List<String> listRss = cfg.GetListRss();
                for (int i = 0; i < listRss.size(); i++) {
                    String Lang = db.GetListRSSLang(listRss.get(i));
                    GetRSS(listRss.get(i), Lang);
                }

                if (cfg.IsNewsWanted()) //WANTED TO PUBLISH NEWS??
                    BroadcastNewsReady(Constant.RECEIVER_ACTIVITYID_MAIN, "OK");
            }
        });

        th1.start();
    }

    /**
     * Sends BROADCAST_NEWS_READY with RespCode in Data1 to RecvId on the app-wide action.
     */
    private void BroadcastNewsReady(String RecvId, String RespCode) {
        BroadcastData bd1 = new BroadcastData(RecvId);
        ReqResp rr1 = new ReqResp();
        rr1.ReqCode = Constant.BROADCAST_NEWS_READY;
        rr1.Data1 = RespCode;
        bd1.SetRR(rr1);

        Intent bb = new Intent();
        bb.setAction(Constant.BCASTACTION_WARGAKITA);
        bb.putExtra(Constant.EXTRA_BROADCASTDATA, bd1);
        sendBroadcast(bb);
    }

    /**
     * Downloads and parses one feed and stores at most its first two items as news. It returns 2
     * once two items are stored, or 0 on any caught error or when the feed has fewer than two
     * items; the stream is closed in finally on every path.
     */
    private int GetRSS(String url, String Lang) {
        int iReturnValue = 0;
        com.einmalfel.earl.Feed feed = null;
        InputStream feedStream = null;
        try {
            feedStream = new URL(url).openConnection().getInputStream();
            feed = EarlParser.parseOrThrow(feedStream, 0);
            logger.info("Processing feed: " + feed.getTitle());
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return 0;
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return 0;
        } catch (IOException e1) {
            e1.printStackTrace();
            return 0;
        } catch (DataFormatException dfex) {
            dfex.printStackTrace();
            return 0;
        } catch (StringIndexOutOfBoundsException ce) {
            ce.printStackTrace();
            return 0;
        } finally {
            if (feedStream != null) {
                try {
                    feedStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        int i = 0;
        ConfigStorage cfg = new ConfigStorage(this);

        boolean Spoken = false;
        for (Item item : feed.getItems()) {
            String Description = "";
            String str1 = item.getTitle();
            // item.getPublicationDate() must be non-null here, since toString is called on it.
            String str2 = item.getPublicationDate().toString();
            // Each entry's text is the title followed by the publication date in parentheses.
            Description = str1 + "( " + str2 + ") ";
            News n1 = new News(Description, item.getLink());
            n1.NewsImageUrl = item.getImageLink();
            cfg.AddNews(n1);
            logger.info("Item title: " + (item.getTitle() == null ? "N/A" : item.getTitle()));

            // Only the first item is considered for speech; Spoken is set even when Lang is
            // neither en nor in, in which case nothing is said.
            if (!Spoken) { //speak latest news only
                if (cfg.IsSpeakNews()) {
                    if (Lang.equals("en"))
                        TTSSpeakInLanguage("News Update", item.getTitle(), Lang);
                    else if (Lang.equals("in"))
                        TTSSpeakInLanguage("Berita Terbaru", item.getTitle(), Lang);

                    Spoken = true;
                }
            }

            i++;
            if (i >= 2) {
                return 2;
            }
        }
        iReturnValue = 0;
        return iReturnValue;
    }

    //----------------------------------------------------------------------------------------------------------------
    public void SvcCheckOnline() {
        // Asks the session thread to check online state; does nothing without a thread.
        if (connection != null) {
            logger.info("SvcCheckOnline...");
            connection.CheckOnline();
        }
    }

    public void ReportSL() {
        // Both report methods forward to the session thread when one exists and do nothing
        // otherwise.
        if (connection != null) {
            connection.RunReportSecurity();
        }
    }


    public void ReportSLNow() {
        if (connection != null) {
            connection.RunReportSecurityNow();
        }
    }

    /**
     * Posts MsgText as a plain group chat from the own profile, stores it locally, flags snippet
     * refresh and pushes it. It returns the message JSON as it was before the push overwrote the
     * Json field, or an empty string for a null group.
     */
    private String SendWarningCP(TGroup group, String MsgText) {
        ConfigStorage cfgx = new ConfigStorage(this);
        if (group == null)
            return "";

        Dbase db = new Dbase(this);

        Warga mine = cfgx.GetMyProfile();

        //Broadcast message to group
        MessageDetails md = new MessageDetails("GRPCHAT", "YES", "NO", "YES",
                MessageDetails.STATUS_INPROGRESS);
        md.MsgText = MsgText;
        md.WFrom = mine;
        md.WTo = null;
        md.IsOutgoing = "YES";
        md.XGroup = group;
        md.GroupId = group.GroupId;
        md.IsGroupMsg = "YES";

        SimpleDateFormat dateformatSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateformatSS.setTimeZone(TimeZone.getDefault());
        String CDATE = dateformatSS.format(new Date());
        md.MsgDate = CDATE;
        md.IsFile = "NO";
        md.FileStatus = MessageDetails.STATUS_DELIVERED;

        //add to db
        Gson gson = new Gson();
        String sM = gson.toJson(md);
        md.Json = sM;
        logger.info("BuildMessage.json=" + sM);

        db.AddChatMsg(md);
        cfgx.SetRefreshSnippetNeeded(true);

        SvcFcmSendToGroup(md);

        return sM;
    }
}
