/*
 * Shows a Google map of the device's position and runs in one of two modes: it either returns the
 * current coordinates to the caller, or offers tracking and push-to-talk voice clips for a chat
 * contact or group. onMapReady subscribes to network-provider fixes, and each fix in
 * onLocationChanged replaces the magenta marker and stores the coordinates in ConfigStorage. While
 * track mode is "YES", each fix also redraws tracked members from Dbase and a radius circle.
 * Track-mode state lives in ConfigStorage; SetTracker and UnsetTracker write it and announce the
 * change to NetService by broadcast and to the tracked party as a chat message. The broadcast
 * receiver is registered and the service bound in onResume, and both are undone in onPause.
 */
package zenvavia.com.wargakita1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.michael.easydialog.EasyDialog;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.cloud.Tracker;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.Briker;
import zenvavia.com.wargakita1.utils.MyUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, LocationListener {
    /**
     * True when started with a LOCATION_ONLY extra; the main button then returns slat and slong to
     * the caller instead of showing tracker help.
     */
    boolean isLocationOnly=false;
    private GoogleMap mMap;
    LatLng MylatLng;
    LocationManager locationManager;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 20; // 20 meters
    private static final long MIN_TIME_BW_UPDATES = 1; // 1 millisecond
    private CheckBox cbTrackMode;
    private TextView tvTrackTo,tvTrackDelay,tvRadius;
    private LinearLayout llt;

    GestureDetector gestureDetector;

    String currImageUriString;
    String currLocalFileNonImage;
    String currFileDesc;
    String imagefilenameonserver;
    String currMime;
    boolean IsFileMsg;
    boolean IsNonImageFile;
    Dbase db;
    /**
     * Tracker radius in kilometres; drawMarkerWithCircle multiplies it by 1000, so the default 2.0
     * draws a 2000 m circle. In chat mode it is overwritten from ConfigStorage.
     */
    Double dradius=2.0;
    private Logger logger = null;
    String currName="";
    String currKeyId="";
    String currMode="";
    /**
     * Latitude and longitude of the last fix as decimal strings; they stay "0" until
     * onLocationChanged runs, and the location-only result carries "0" if no fix has arrived.
     */
    String slat="0",slong="0";
    /**
     * Cleared after the first fix so the camera is centred only once, and later fixes do not pull
     * the view away from where the user panned.
     */
    boolean IsFirstTime = true;
    TGroup group;
    Warga friend;

    /**
     * Markers placed by DrawTrackMember, kept so each redraw can remove the previous set before
     * adding new ones and avoid duplicate pins.
     */
    List<Marker> markerList= new ArrayList<Marker>();
    private Circle        mCircle;
    private final int interval = 1000 * 60 * 2; // 2 Minutes
    private Handler handler = new Handler();
    /**
     * Set when the runnable fires; StartDrawer posts only while it is false, and the runnable does
     * not post itself again.
     */
    private boolean IsDrawerRun=false;
    /**
     * Delayed task posted by StartDrawer: after interval it redraws the tracked members and
     * reopens the info window of the own-position marker.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            IsDrawerRun = true;
            DrawTrackMember();
            if ( mCurrLocationMarker != null)
            {
                mCurrLocationMarker.showInfoWindow();
            }
        }
    };

    Briker brik;
    FloatingActionButton fabbriker;

    public NetService MyService=null;

    /**
     * On bind, keeps the NetService instance and starts it through StartMyService; MyService stays
     * null until this callback runs and is reset only when the connection is lost.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyService = ((NetService.MyBinder) service).getService();
            if ( MyService != null)
            {
                logger.info("Service Starting...");
                StartMyService(true);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            MyService = null;
            logger.info("Service Disconnected.");
        }
    };

    /**
     * Set on push-to-talk release when the clip was long enough; BuildMessage consumes and clears
     * it, turning the next message into an audio file message.
     */
    boolean IsBriker = false;

    private MyServiceBroadcastReceiver MySvcReceiver;
    IntentFilter svcfilter;

    Location mLastLocation;
    Marker mCurrLocationMarker;
    /**
     * elapsedRealtime taken at ACTION_DOWN, used on ACTION_UP to measure how long the button was
     * held.
     */
    long rec_startTime;

    /**
     * Requests the map asynchronously, wires the main button, the push-to-talk button and the
     * tracker labels, then picks the mode from the intent extras. A LOCATION_ONLY extra makes this
     * a coordinate picker; otherwise NAME_CHAT, KEYID and KEY_MODE identify the chat, and KEY_MODE
     * "GROUP" loads a group while any other value loads a contact by e-mail. Prepare must run here
     * because onResume registers the receiver and filter it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        if ( logger==null) {
            logger = ALogger.getLogger(MapsActivity.class);
        }

        FloatingActionButton fab=findViewById(R.id.floatingActionButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In picker mode the coordinates go back as strings under LATITUDE and LONGITUDE;
                // in chat mode the button only shows tracker help anchored to the checkbox.
                if ( isLocationOnly)
                {
                    Intent intent = new Intent();
                    intent.putExtra("LATITUDE", slat);
                    intent.putExtra("LONGITUDE", slong);
                    setResult(RESULT_OK,intent);
                    finish();
                }
                else {
                    ToolTipEx(cbTrackMode, "Tracker Mode", getString(R.string.umap_tmodeinfo));
                }
            }
        });
        fab.setVisibility(View.VISIBLE);

        fabbriker=findViewById(R.id.fabMapBriker);

        gestureDetector = new GestureDetector(this, new SingleTapDetector());
        // SetWalki uses fabbriker and gestureDetector, so it has to follow the two assignments
        // above.
        SetWalki();

        final Dbase db = new Dbase(this);
        final ConfigStorage cfg=new ConfigStorage(this);

        tvTrackTo=findViewById(R.id.tvTrackTo);
        String strtrackto="Tracker: "+cfg.GetTrackModeSendTo();
        tvTrackTo.setText(strtrackto);
        tvTrackTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolTipEx(tvTrackTo,"Tracking Parties",getString(R.string.map_infotrackerto));
            }
        });
        tvTrackDelay=findViewById(R.id.tvTrackDelay);
        String strdelay="Freq: "+cfg.GetTrackModeDelayMinute()+" mins";
        tvTrackDelay.setText(strdelay);
        tvTrackDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolTipEx(tvTrackDelay,"Tracker Delay",getString(R.string.map_infotrackerdelay));
            }
        });
        tvRadius=findViewById(R.id.tvRadius);
        String strradius="Radius: "+cfg.GetTrackModeRadius()+" km";
        tvRadius.setText(strradius);
        tvRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolTipEx(tvRadius,"Tracker Radius",getString(R.string.map_infotrackerradius));
            }
        });

        cbTrackMode=findViewById(R.id.cbTrackMode);
        llt=findViewById(R.id.llTracking);
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            if ( extras.getString("LOCATION_ONLY")!= null )
            {
                isLocationOnly=true;
                fabbriker.setVisibility(View.GONE);
            }
            else {
                fab.setImageResource(android.R.drawable.ic_menu_directions);
                currName=extras.getString("NAME_CHAT");
                currKeyId=extras.getString("KEYID");
                currMode=extras.getString("KEY_MODE");
                // Calling equals on currKeyId requires the KEYID extra to be present whenever
                // LOCATION_ONLY is absent.
                if ( currKeyId.equals("XREADONLYX") ){
                    // read only parties cannot be tracked.
                    cbTrackMode.setEnabled(false);
                }
                dradius=(double)cfg.GetTrackModeRadius();
                // Briker receives the own profile's WarId as a string; it is created only in chat
                // mode, and the push-to-talk button is hidden in picker mode.
                brik=new Briker(this,Long.toString( cfg.GetMyProfile().WarId ));

                if ( !currMode.equals("GROUP")) {
                    friend=db.GetWargaByEmail(currKeyId);
                } else {
                    // in case of group chat.
                    group=db.GetGroupById(currKeyId);
                }
            }
        }

        if ( isLocationOnly )
        {
            cbTrackMode.setVisibility(View.GONE);
            llt.setVisibility(View.GONE);
        }

        // check if already tracking this party.
        if ( cfg.IsTrackModeActive().equals("YES") && cfg.GetTrackModeSendTo().equals(currName) ){
            // Tracking is recognised by display name: the box is ticked only when the stored
            // send-to name equals this chat's name, and then the panel is shown and the redraw
            // scheduled.
            cbTrackMode.setChecked(true);
            strdelay="Freq:"+cfg.GetTrackModeDelayMinute();
            tvTrackDelay.setText(strdelay);
            strtrackto="Tracker:"+ currName;
            tvTrackTo.setText(strtrackto);
            llt.setVisibility(View.VISIBLE);
            StartDrawer();
        } else {
            llt.setVisibility(View.GONE);
            cbTrackMode.setChecked(false);
        }

        cbTrackMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( cbTrackMode.isChecked() ) {
                    // A stored tracker name longer than two characters counts as an existing
                    // tracker, so switching needs confirmation; the "" stored by UnsetTracker
                    // falls below this threshold.
                    if ( cfg.GetTrackModeSendTo().length() > 2 ) {
                        DialogConfirmChangeTracker();
                    } else {
                        // no tracker set yet.
                        SetTracker();
                    }
                } else {
                    // switch off track mode.
                    UnsetTracker();
                }
            }
        });

        Prepare();
    }

    /**
     * Turns track mode off. The "disabled" message is sent first because SendTrackerMode and
     * SendTrackerModeGroup look up the recipient by the stored send-to id, which the following
     * lines erase; any mode other than "PRIVATE" takes the group path. Afterwards the service is
     * told to stop and the tracker rows are removed from the database.
     */
    private void UnsetTracker(){
        ConfigStorage cfg=new ConfigStorage(this);

        if ( currMode.equals("PRIVATE") ) {
            SendTrackerMode("Tracker Mode Disabled");
        } else {
            SendTrackerModeGroup("Tracker Mode Disabled");
        }
        cfg.SetTrackModeActive("NO");
        cfg.SetTrackModeDelayMinute(1);
        cfg.SetTrackModeSendTo("");
        cfg.SetTrackModePrivateOrGroup("");
        cfg.SetTrackModeSendToId("");
        String strdelay="Freq:"+cfg.GetTrackModeDelayMinute();
        tvTrackDelay.setText(strdelay);
        String strtrackto="Tracker:"+ currName;
        tvTrackTo.setText(strtrackto);
        llt.setVisibility(View.GONE);

        BroadcastInfo(new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE),Constant.EVENT_STOPTRACKER);
        // The Dbase made in onCreate is a local variable, so this field may still be null here and
        // is created on demand.
        if ( db==null ) {
            db = new Dbase(this);
        }
        db.RemoveTracker();

    }
    /**
     * Turns track mode on for the current chat: stores name, mode and id, resets the delay to 1
     * minute and the radius to 2 km, tells the service to start and schedules the redraw. The
     * "enabled" message is sent last because the senders read the recipient id written here.
     */
    private void SetTracker(){
        ConfigStorage cfg=new ConfigStorage(this);

        // SETTING UP SERVICE
        // ==================================================================================//
        cfg.SetTrackModeActive("YES");
        cfg.SetTrackModeDelayMinute(1);
        cfg.SetTrackModeSendTo(currName);
        cfg.SetTrackModePrivateOrGroup(currMode);
        cfg.SetTrackModeSendToId(currKeyId);
        cfg.SetTrackModeRadius(2); // default
        dradius=(double)cfg.GetTrackModeRadius();
        String strradius="Radius: "+cfg.GetTrackModeRadius()+" km";
        tvRadius.setText(strradius);
        String strdelay="Freq:"+cfg.GetTrackModeDelayMinute();
        tvTrackDelay.setText(strdelay);
        String strtrackto="Tracker:"+ currName;
        tvTrackTo.setText(strtrackto);
        llt.setVisibility(View.VISIBLE);

        BroadcastInfo(new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE),Constant.EVENT_STARTTRACKER);
        StartDrawer();

        if ( currMode.equals("PRIVATE") ) {
            SendTrackerMode("Tracker Mode Enabled");
        } else {
            SendTrackerModeGroup("Tracker Mode Enabled");
        }

    }

    /**
     * Asks before replacing an existing tracker. Yes calls SetTracker, which overwrites the stored
     * target; No or cancelling unticks the checkbox, since the click has already ticked it.
     */
    private void DialogConfirmChangeTracker(){
        final ConfigStorage cfg=new ConfigStorage(this);
        AlertDialog.Builder dialog= new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        dialog.setTitle("You are currently in Track Mode with '"+cfg.GetTrackModeSendTo()+"'");
        dialog.setMessage("Sure to Switch Track Mode to '"+currName+"' ?");
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cbTrackMode.setChecked(false);
            }
        });
        dialog.setPositiveButton(getString(R.string.syes),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    SetTracker();
                }
            });
        dialog.setNegativeButton(getString(R.string.sno),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                cbTrackMode.setChecked(false);
            }
        });
        dialog.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maps, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The share item is consumed here with no further action.
        if (id == R.id.action_map_sharenow) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables the my-location layer and subscribes this activity to network-provider fixes with a
     * minimum of 1 ms and 20 m between them. If GPS is off, the user is sent to the location
     * settings and the activity finishes. A missing location permission raises SecurityException,
     * which is swallowed, and the map then gets no updates.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        try{
            mMap.setMyLocationEnabled(true);
        }
        catch ( SecurityException e ) {
        }

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    this
            );
            if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER ))
            {
                Toast.makeText(this,"Enable your GPS and then try again.", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                finish();
            }
        }
        catch ( SecurityException e )
        {

        }
    }

    /**
     * Each fix replaces the own-position marker instead of moving it, saves the coordinates in
     * fields and in ConfigStorage, and centres the camera at zoom 16 on the first fix only. With
     * track mode "YES" it also redraws the tracked members, whose titles show their distance to
     * this new position, and recentres the radius circle on it.
     */
    @Override
    public void onLocationChanged(Location location) {
        logger.info("onLocationChanged.Now=" + location.getLatitude() + "," + location.getLongitude());
        mLastLocation = location;
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
        ConfigStorage cfg=new ConfigStorage(this);
        MylatLng = new LatLng(location.getLatitude(), location.getLongitude());
        slat=Double.toString( MylatLng.latitude );
        slong=Double.toString( MylatLng.longitude );
        cfg.SetMyLatitude(slat);
        cfg.SetMyLongitude(slong);
        //Place current location marker
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(MylatLng);
        markerOptions.title("My Location");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        mCurrLocationMarker = mMap.addMarker(markerOptions);
        mCurrLocationMarker.showInfoWindow();

        // move the camera once.
        if ( IsFirstTime ) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MylatLng, 16));
            IsFirstTime = false;
        }

        logger.info("onLocationChanged.lat=" + MylatLng.latitude + ",long=" + MylatLng.longitude);

        if ( cfg.IsTrackModeActive().equals("YES") ) {
            // if in track mode
            DrawTrackMember();
            drawMarkerWithCircle(MylatLng);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled provider " + provider,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "Disabled provider " + provider,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a help bubble under the anchor view; the title goes in the text view and the longer
     * explanation on the layout's button. It slides in over 1000 ms and closes on an outside
     * touch.
     */
    private void ToolTipEx(View v,String title,String text){
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_tip_content_horizontal, null);

        TextView tvTipTitle=layout.findViewById(R.id.tooltipText);
        tvTipTitle.setText(title);
        Button btnTipOk=layout.findViewById(R.id.tooltipButOK);
        btnTipOk.setText(text);

        EasyDialog easyDialog = new EasyDialog(this)
                .setLayout(layout)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.background_color_black))
                .setLocationByAttachedView(v)
                .setGravity(EasyDialog.GRAVITY_BOTTOM)
                .setAnimationTranslationShow(EasyDialog.DIRECTION_X, 1000, -600f, 100f, -50f, 50f, 0f)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(EasyDialog.DIRECTION_X, 500, -50f, 800f)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(true)
                .setMarginLeftAndRight(24, 24)
                .show();
    }
    /**
     * Rebuilds the tracked-member markers from the database: all previous markers are removed
     * first, then one labelled marker is added per Tracker row. Latitude and Longitude are stored
     * as strings, so a value that is not a number makes parseDouble throw NumberFormatException. A
     * label reads like "name (5 mins ago)".
     */
    private void DrawTrackMember(){
        logger.info("DrawTrackMember...");
        if ( db==null ) {
            db = new Dbase(this);
        }
        if ( markerList != null )
        {
            for (Marker oldMarker : markerList) {
                oldMarker.remove();
            }
            markerList.clear();
            logger.info("DrawTrackMember.markerList.Clear.");
        }
        List<Tracker> lst=db.TrackerGetAll();
        if ( lst.size() > 0 ) {

            for (int i = 0; i < lst.size(); i++) {

                Double dlat = Double.parseDouble(lst.get(i).Latitude);
                Double dlng = Double.parseDouble(lst.get(i).Longitude);
                LatLng latLng=new LatLng(dlat,dlng);

                logger.info("DrawTrackMember.DrawTitleMember.Name=" + lst.get(i).Name);
                Marker marker = DrawTitleMember(latLng,lst.get(i).Name+" ("+getTimeAgo(lst.get(i).TrackDate)+")",lst.get(i).TrackDate);
                markerList.add(marker);

            }
        }
        else
        {
            logger.info("DrawTrackMember...NO MEMBER.");
        }
    }

    /**
     * Stops location updates and the pending redraw before leaving, so no callback reaches a
     * finishing activity; onDestroy repeats this for other ways out.
     */
    @Override
    public void onBackPressed() {
        if ( locationManager != null ) {
            locationManager.removeUpdates(this);
        }
        locationManager=null;
        if ( handler!=null && runnable!=null) {
            handler.removeCallbacks(runnable);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if ( locationManager != null ) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }


    /**
     * Sends an app-wide broadcast with the request code wrapped in a ReqResp. The recipient is the
     * id already set in the BroadcastData, and receivers such as MyServiceBroadcastReceiver ignore
     * data not addressed to them.
     */
    private void BroadcastInfo(BroadcastData bd,String RequestCode)
    {
        ReqResp rr=new ReqResp();
        rr.ReqCode=RequestCode;
        bd.SetRR(rr);
        Intent broadincast=new Intent();
        broadincast.setAction(Constant.BCASTACTION_WARGAKITA);
        broadincast.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
        this.sendBroadcast(broadincast);
    }

    /**
     * Schedules a single redraw after interval (two minutes), but only while IsDrawerRun is false;
     * each call made before the first run posts its own copy.
     */
    private void StartDrawer(){
        if ( !IsDrawerRun ) {
            logger.info("StartDrawer...Run.");
            handler.postDelayed(runnable, interval);
        }
        else
        {
            logger.info("StartDrawer...Already.");
        }
    }

    /**
     * Draws the single radius circle, removing the old one first so repeated fixes leave exactly
     * one. Example: dradius 2.0 gives 2000 m. The colours are ARGB: an opaque red outline and a
     * red fill at 0x44 of 0xff, about 27% opacity.
     */
    private void drawMarkerWithCircle(LatLng position){
        double radiusInMeters = dradius * 1000.0;
        int strokeColor = 0xffff0000; //red outline
        int shadeColor = 0x44ff0000; //translucent red fill

        if ( mCircle != null ) {
            mCircle.remove();
        }
        CircleOptions circleOptions = new CircleOptions().center(position).radius(radiusInMeters).fillColor(shadeColor).strokeColor(strokeColor).strokeWidth(5);
        mCircle = mMap.addCircle(circleOptions);
    }

    /**
     * Renders the marker_dialog layout to a bitmap used as a custom pin icon. Measuring with
     * UNSPECIFIED gives the layout its natural size, layout applies that size, and the drawing
     * cache supplies the bitmap. A tapped marker's title then shows the distance from the user,
     * and its snippet shows the raw track date.
     */
    private Marker DrawTitleMember(LatLng position,String title,String trackdate){

        LinearLayout marker = (LinearLayout) ((LayoutInflater) getLayoutInflater()).inflate(R.layout.marker_dialog, null, false);
        TextView textView   = marker.findViewById(R.id.tvMarkerTitle);
        textView.setText(title);
        marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
        marker.setDrawingCacheEnabled(true);
        marker.buildDrawingCache();
        Bitmap bitmap = marker.getDrawingCache();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher);

        String distance=MeasureDistance(position);
        return mMap.addMarker(new MarkerOptions()
                                    .position(position)
                                    .title(distance)
                                    .snippet(trackdate)
                                    .icon(icon));
    }

    /**
     * Returns the straight-line distance in metres from the last own fix, formatted with two
     * decimals in the device locale; e.g. 1234.567 m gives "1234.57" followed by the localised
     * suffix. Without a fix it returns "Unknown Distance".
     */
    private String MeasureDistance(LatLng target){
        float[] dist={1};
        if ( MylatLng==null || target==null ){
            return "Unknown Distance";
        }
        // distanceBetween writes the distance into dist[0], so the initial value 1 is always
        // overwritten on this path.
        Location.distanceBetween(MylatLng.latitude,MylatLng.longitude,target.latitude,target.longitude,dist);
        return String.format(Locale.getDefault(), "%.2f", dist[0]) + " "+getString(R.string.map_fromyou);
    }
    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" time in the device time zone into a relative label. An
     * unparsable string leaves time at 0 and so reads "just now", as does a future time.
     * Elapsed-time examples: 30 s gives "just now", 90 s "a minute ago", 30 min "30 mins ago", 75
     * min "an hour ago", 5 h "5 hrs ago", 30 h "yesterday" and 72 h "3 days ago".
     */
    private String getTimeAgo(String TrackDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long time = 0;
        try{
            time = formatter.parse(TrackDate).getTime();
        }
        catch ( ParseException e )
        {
            logger.info("getTimeAgo.error="+e.toString());
            e.printStackTrace();
        }

        // implausibly large timestamps are shown as given
        if (time >= 10000000000000L) {
            return TrackDate;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return "just now";
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Integer division truncates, so 49 min 59 s gives "49 mins ago".
            return diff / MINUTE_MILLIS + " mins ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hrs ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            return diff / DAY_MILLIS + " days ago";
        }

    }
    /**
     * Millisecond units for getTimeAgo; a day is 86,400,000 ms, which still fits in an int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;


    // ===============================================MYSERVICE==========================================================//
    // =================================================================================================================//

    public class MyServiceBroadcastReceiver extends BroadcastReceiver {
        /**
         * Accepts only broadcasts whose BroadcastData is addressed to the map activity id; data
         * with an empty recipient is dropped before that comparison.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastData bd;
            if (intent.getExtras() != null) {
                bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd != null) {
                    if (bd.to.isEmpty())
                        return;

                    if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_MAP))
                        HandleBroadcast(bd);
                }
                else {
                    logger.info("BCAST.bd.NULL");
                }
            }
        }
    }

    /**
     * Undoes onResume: the receiver is unregistered and the service unbound. These calls must stay
     * paired with onResume, because Android throws when unregistering a receiver or unbinding a
     * service that is not registered. The chat-foreground flag is also cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
        ConfigStorage cfg=new ConfigStorage(this);
        cfg.SetChatOnForeground(false);
    }

    /**
     * Registers the receiver created in Prepare and binds NetService, creating it if needed; the
     * connection callback then assigns MyService.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(MySvcReceiver, svcfilter);

        Intent i = new Intent(this, NetService.class);
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void Prepare(){
        MySvcReceiver = new MyServiceBroadcastReceiver();
        svcfilter = new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    /**
     * Also starts NetService through startService, so it runs as a started service and not only a
     * bound one; the intent carries STARTROUTINE false and names the map activity as originator.
     * Does nothing until the binder has delivered the service.
     */
    public void StartMyService(boolean IsSilentMode){
        if ( MyService!=null) {
            Intent i = new Intent(this, NetService.class);
            i.putExtra("STARTROUTINE", false);
            i.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_MAP);
            startService(i);
        }
    }

    /**
     * Only the service-ready code is recognised, and it is only logged; bd.rr must be set, as
     * BroadcastInfo does.
     */
    private void HandleBroadcast(BroadcastData bd) {

        if ( bd==null)
            return;

        if ( bd.rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY) ){
            logger.info("BCAST.BROADCAST_SERVICE_READY");
        }
    }

    /**
     * Sends a text notice to the private tracking party. The recipient comes from the stored
     * send-to id, not currKeyId, and an unknown id aborts with a log entry. The message is saved
     * to the chat database first and queued to the service only if it is bound; otherwise it stays
     * saved only.
     */
    private void SendTrackerMode(String text) {
        logger.info("SendTrackerPosChat...");
        ConfigStorage cfg=new ConfigStorage(this);
        Dbase db=new Dbase(this);

        Warga warga=db.GetWargaByEmail(cfg.GetTrackModeSendToId());
        if ( warga==null ){
            logger.info("SendTrackerPosChat...Abort.PRIVATE.Id.Invalid="+cfg.GetTrackModeSendToId());
            return;
        }
        Warga wfrom=cfg.GetMyProfile();
        MessageDetails msg=new MessageDetails(warga.Email,"NO","NO","YES", MessageDetails.STATUS_INPROGRESS);
        msg.MsgText=text;
        msg.WFrom=wfrom;
        msg.WTo=warga;
        msg.IsOutgoing="YES";
        msg.IsGroupMsg="NO";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        msg.MsgDate = sdf.format(new Date());
        msg.IsFile="NO";
        msg.FileStatus = MessageDetails.STATUS_DELIVERED;

        Gson gson=new Gson();
        // Serialised before Json is assigned, so the stored JSON holds every other field of the
        // message.
        String json = gson.toJson(msg);
        msg.Json=json;

        logger.info("BuildMessage.json="+json);

        db.AddChatMsg(msg);

        if ( MyService!=null)
        {
            logger.info("Sending...");
            MyService.QueueToFcmManager(msg);
        }
    }
    /**
     * Group counterpart of SendTrackerMode: looks up the group by the stored send-to id, addresses
     * the message with the "GRPCHAT" key and no WTo, saves it, then sends it through
     * SvcFcmSendToGroup if the service is bound.
     */
    private void SendTrackerModeGroup(String text) {
        logger.info("SendTrackerPosChat...");
        ConfigStorage cfg=new ConfigStorage(this);
        Dbase db=new Dbase(this);

        TGroup group=db.GetGroupById(cfg.GetTrackModeSendToId());
        if ( group==null ){
            logger.info("SendTrackerPosChat...Abort.GROUP.Id.Invalid="+cfg.GetTrackModeSendToId());
            return;
        }
        Warga wfrom=cfg.GetMyProfile();
        MessageDetails msg=new MessageDetails("GRPCHAT","YES","NO","YES", MessageDetails.STATUS_INPROGRESS);
        msg.MsgText=text;
        msg.WFrom=wfrom;
        msg.WTo=null;
        msg.IsOutgoing="YES";
        msg.XGroup=group;
        msg.GroupId = group.GroupId;
        msg.IsGroupMsg="YES";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        msg.MsgDate = sdf.format(new Date());
        msg.IsFile="NO";
        msg.FileStatus = MessageDetails.STATUS_DELIVERED;

        Gson gson=new Gson();
        String json = gson.toJson(msg);
        msg.Json=json;

        logger.info("BuildMessage.json="+json);

        db.AddChatMsg(msg);

        if ( MyService!=null)
        {
            logger.info("Sending...");
            MyService.SvcFcmSendToGroup(msg);
        }
    }

    /**
     * Returns true only from onSingleTapUp, so gestureDetector.onTouchEvent is true on the release
     * of a quick tap and false for down events and long holds.
     */
    private class SingleTapDetector extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }
    /**
     * Push-to-talk: ACTION_DOWN starts a Briker recording and ACTION_UP stops it; a hold longer
     * than 0.5 s sets IsBriker and sends the clip through SendMessage. On a quick tap the gesture
     * detector matches first on release, which stops the recording begun on ACTION_DOWN and shows
     * the hold-to-record hint. On Android M and later without RECORD_AUDIO permission, the down
     * event is consumed without recording.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void SetWalki(){
        fabbriker.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ( gestureDetector.onTouchEvent(motionEvent) ){
                    logger.info("MotionEvent.SINGLE CLICK.");
                    logger.info("1 seconds less.");
                    if ( !brik.StopRecording() ){
                        logger.info("stop recording ERROR.");
                    }

                    Toast.makeText(MapsActivity.this, getString(R.string.acd_holdtorec),Toast.LENGTH_LONG).show();
                    fabbriker.requestFocus();
                    return true;
                }

                if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN )
                {
                    logger.info("MotionEvent.ACTION_DOWN");
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(MapsActivity.this,
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                            logger.info("NO.PERMISSION.");
                            return true;
                        } else {
                            logger.info("begin recording...");
                            rec_startTime = SystemClock.elapsedRealtime();
                            if ( !brik.StartRecording() ){
                                Toast.makeText(MapsActivity.this, getString(R.string.acd_failebrik),Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        logger.info("begin recording...");
                        rec_startTime = SystemClock.elapsedRealtime();
                        if ( !brik.StartRecording() ){
                            Toast.makeText(MapsActivity.this, getString(R.string.acd_failebrik),Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
                else if ( motionEvent.getAction() == MotionEvent.ACTION_UP )
                {
                    logger.info("MotionEvent.ACTION_UP");
                    if ( !brik.StopRecording() ){
                        logger.info("stop recording ERROR.");
                        // Returning false leaves the event unconsumed when stopping fails.
                        return false;
                    } else {
                        logger.info("stop recording OK.");
                        // Example: down at 10,000 ms and up at 10,800 ms gives 0.8 s, above the
                        // 0.5 s threshold, so the clip is sent; a 400 ms hold would only show the
                        // hint.
                        long dur=SystemClock.elapsedRealtime() - rec_startTime;
                        double diffsecond = (double) dur / 1000.0;
                        if (diffsecond > 0.5) {
                            logger.info("Brik.Upload.Path="+brik.GetPath()+",fn="+brik.GetFileName());
                            IsBriker = true;
                            Toast.makeText(MapsActivity.this, "Transmit...", Toast.LENGTH_LONG).show();
                            SendMessage("BRIK BRIK!!");
                        } else {
                            logger.info("1 seconds less.");
                            Toast.makeText(MapsActivity.this, getString(R.string.acd_holdtorec),Toast.LENGTH_LONG).show();
                            fabbriker.requestFocus();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * Starts uploading the current file through the service. It returns false without uploading if
     * the message is null or any of currImageUriString, imagefilenameonserver or currMime is null
     * or empty. Group files go under group_file/ and others under warga_file/, followed by the
     * server file name. MyService must be non-null here; SendMessage checks this before calling.
     */
    private boolean DoUploadFile(MessageDetails m){
        if ( m == null || currImageUriString==null || currImageUriString.equals("") ||
                imagefilenameonserver==null || imagefilenameonserver.equals("")
                || currMime==null || currMime.equals("") )
        {
            return false;
        }

        String folder="warga_file";
        if ( m.IsGroupMsg.equals("YES") ){
            folder="group_file";
        }

        logger.info("DoUploadFile.currImageUriString=" + currImageUriString);
        logger.info("m.UID="+m.UID);
        logger.info("imagefilenameonserver="+imagefilenameonserver);
        logger.info("currMime="+currMime);
        MyService.SvcUploadFile(currImageUriString, m.UID, folder + "/" + imagefilenameonserver, currMime);
        return true;
    }
    /**
     * BuildMessage runs before the service check, so the message is saved to the chat database
     * even when the service is not bound. A file message is uploaded first, then sent to the group
     * sender if a group is loaded, otherwise to the private queue.
     */
    private void SendMessage(String message){
        MessageDetails m = BuildMessage(message);
        if ( MyService == null ) {
            logger.info("SendMessage()...Service not bound.");
            return;
        }
        if ( m.IsFile.equals("YES")){
            DoUploadFile(m);
        }

        if ( group != null ) {
            logger.info("SendMessage()...");
            MyService.SvcFcmSendToGroup(m);
        } else {
            MyService.QueueToFcmManager(m);
        }
    }
    /**
     * Builds an outgoing message for the current chat, addressed to the friend unless currMode is
     * "GROUP". A pending voice clip is turned into the file fields first; the file data is then
     * copied into the message and the flags cleared, so the next message is plain text. The result
     * is serialised into Json, saved through AddChatMsg, and the chat snippet is flagged for
     * refresh.
     */
    private MessageDetails BuildMessage(String message) {
        Dbase dbase = new Dbase(this);
        ConfigStorage cfg = new ConfigStorage(this);
        MessageDetails msg;

        if ( !currMode.equals("GROUP") ){
            // friend is loaded only in chat mode with a KEY_MODE other than "GROUP", so this
            // branch needs it to be non-null.
            logger.info("BuildMessage.to PRIVATE="+friend.Email);
            msg=new MessageDetails(friend.Email,"NO","NO","YES", MessageDetails.STATUS_INPROGRESS);
            msg.MsgText=message;
            msg.WFrom=cfg.GetMyProfile();
            msg.WTo=friend;
            msg.IsOutgoing="YES";
            msg.IsGroupMsg="NO";
        }else{
            logger.info("BuildMessage.to GROUP="+group.GroupName);
            logger.info("BuildMessage.to GROUP.GroupId=" + group.GroupId);
            String EmailKey = "GROUP_" + group.GroupId;
            msg=new MessageDetails("GRPCHAT","YES","NO","YES", MessageDetails.STATUS_INPROGRESS);
            msg.MsgText=message;
            msg.WFrom=cfg.GetMyProfile();
            msg.WTo=null;
            msg.IsOutgoing="YES";
            msg.XGroup=group;
            msg.GroupId = group.GroupId;
            msg.IsGroupMsg="YES";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        msg.MsgDate = sdf.format(new Date());

        // Turns the recorded clip into the pending-file fields as an audio/amr file, setting
        // IsFileMsg and IsNonImageFile so the next block treats it as a non-image file.
        if ( IsBriker )
        {
            imagefilenameonserver=brik.GetFileName();
            Uri imageuri=Uri.fromFile(new File(brik.GetPath()));
            currImageUriString=imageuri.toString();
            currLocalFileNonImage=currImageUriString;
            currMime="audio/amr";
            currFileDesc="BRIK BRIK !!";
            IsNonImageFile=true;
            IsFileMsg=true;
            IsBriker = false;
            logger.info("BuildMessage.IsBriker");
        }

        //  check is file ?
        if ( IsFileMsg ){
            msg.IsFile="YES";
            msg.FileDownloadLink=imagefilenameonserver;
            msg.FileMime=currMime;
            msg.FileLocalPath=currImageUriString;
            // The text becomes the file description plus its size, e.g. "BRIK BRIK !! (12.3 kB)"
            // for a 12,345-byte clip.
            msg.MsgText=SetFileSizeInfo(currFileDesc,msg.FileMime);
            IsFileMsg = false;
            logger.info("BuildMessage.IsFileMsg.FileDownloadLink="+imagefilenameonserver);
            logger.info("BuildMessage.IsFileMsg.FileMime="+currMime);

            if ( !IsNonImageFile ) {
                logger.info("BuildMessage.IsFileMsg.Image.FileLocalPath="+currImageUriString);
                msg.FileLocalPath=currImageUriString;
            }
            else {
                // any other file type.
                logger.info("BuildMessage.IsFileMsg.FileAny.FileLocalPath="+currLocalFileNonImage);
                msg.FileLocalPath=currLocalFileNonImage;
            }
            IsFileMsg = false;
        } else {
            // Plain text messages are marked delivered; file messages keep the FileStatus the
            // constructor gave them.
            msg.FileStatus=MessageDetails.STATUS_DELIVERED;
        }

        Gson gson=new Gson();
        String json = gson.toJson(msg);
        msg.Json=json;

        logger.info("BuildMessage.json="+json);
        msg.PrevMsgText="";
        msg.PrevMsgUID = "";
        dbase.AddChatMsg(msg);
        cfg.SetRefreshSnippetNeeded(true);

        return msg;
    }
    /**
     * Appends the file size in SI units and, for anything other than amr audio, the file name on a
     * new line. The size comes from currImageUriString, not from a parameter, resolved to a path
     * by MyUtils.getPath; if no path results, the description is returned unchanged.
     */
    private String SetFileSizeInfo(String filedesc,String mime){
            String filepath = null;
            File myFile=null;

            filepath = MyUtils.getPath(this, Uri.parse(currImageUriString));
            if ( filepath!=null ) {
                myFile = new File(filepath);
                filedesc=filedesc+" ("+humanReadableByteCount(myFile.length(), true)+")";
                if ( !mime.contains("amr")) {
                    filedesc=filedesc+"\nfile : "+myFile.getName() ;
                }
            }
            return  filedesc;
    }
    /**
     * Formats a byte count with decimal or binary units. exp is the largest power of the unit not
     * above bytes: 1500 with si gives exp 1, prefix "k" and "1.5 kB", while 2048 without si gives
     * "2.0 KiB". Counts below the unit print as whole bytes, such as "999 B".
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.US,"%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
