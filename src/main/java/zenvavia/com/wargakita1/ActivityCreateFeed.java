/*
 * Builds a feed post from a title, body, optional file attachment and optional calendar
 * invitation, stores it through Dbase and hands it to the bound NetService. onResume registers a
 * broadcast receiver and binds the service, and onPause undoes both; MyService is assigned once
 * the binding connects. Picking a file fills shared fields (currImageUriString, currMime,
 * imagefilenameonserver, currLocalFileNonImage) that the save handler later reads to choose
 * between uploading and sending directly. The invitation path runs a location dialog, then a date
 * picker, then a time picker, whose handler writes an event to the device calendar and fills
 * currPushCal. Broadcasts addressed to this screen report upload and send results and can close it
 * through an alert.
 */
package zenvavia.com.wargakita1;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.MyUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Screen state lives in fields rather than locals because click listeners, dialog callbacks and
 * onActivityResult each run as separate events and pass values to one another through them.
 */
public class ActivityCreateFeed extends AppCompatActivity {

    /**
     * Created lazily in onCreate; the service callbacks and broadcast handler log through it, so
     * they rely on onCreate having run first.
     */
    private Logger logger=null;
    /**
     * Built in Prepare during onCreate and registered with svcfilter in onResume, so both must
     * exist before the first resume.
     */
    private MyServiceBroadcastReceiver MySvcReceiver;

    IntentFilter svcfilter;
    EditText edTitle;
    EditText edContent;
    TextView tvGroupName;
    TextView tvCateg;
    Button butAttach;
    Button butCancel;
    Button butSave;
    ImageView imgChooseCateg;
    ImageView imgFeedPicture;

    Button butAddInvite;

    private HorizontalScrollView svEditor;
    boolean IsRichMode=false;
    /**
     * MIME type from the content resolver for the picked file; "file/" when the resolver gives
     * none, and null again after the attachment is removed. It becomes Feed.FeedFileType and the
     * type passed to the upload.
     */
    String currMime;

    String baImageData;

    /**
     * "EMPTY" is a sentinel: while it holds, save uses currImageUriString as the feed's local
     * file; PDF and other non-image picks replace it with a filesystem path.
     */
    String currLocalFileNonImage="EMPTY";
    /**
     * Decides what the attach button does: false opens the file picker, true asks to remove the
     * current attachment.
     */
    boolean useattchement=false;

    /**
     * The text "null" (not a null reference) means no attachment; save compares against it to
     * choose the upload branch. Otherwise it holds the generated name the file gets on the server.
     */
    String  imagefilenameonserver="null";

    /**
     * Request code shared by both picker intents in DoAttachFile and checked again in
     * onActivityResult.
     */
    private int AFR_GETIMAGE=0;
    private Uri currImageURI;

    /**
     * Read from the "TGroup" intent extra; save copies its GroupPhoto into the feed.
     */
    TGroup grp;

    String groupid="0";

    /**
     * Kept after save so HandleBroadcast can queue the same feed again once its upload reports OK.
     */
    Feed currFeed;

    boolean isindent=false;
    boolean isoutdent=false;
    boolean isbold=false;
    boolean isH0=false;

    /**
     * Created on first ProgressShow and reused afterwards; cancel, back and the exit alert dismiss
     * it and drop the reference, onDestroy dismisses it.
     */
    ProgressDialog progress;
    public NetService MyService=null;
    /**
     * On connect, the binder is cast to NetService.MyBinder to reach the service instance, and
     * StartMyService then sends a start intent that names this screen as originator.
     */
    private ServiceConnection mConnection =new ServiceConnection() {
        public void onServiceConnected(ComponentName name,IBinder service){
            NetService.MyBinder myBinder=(NetService.MyBinder)service;
            MyService=myBinder.getService();
            if (MyService!=null){
                logger.info("Service Starting...");
                StartMyService(true);
            }
        }
        // Clears the reference so later code sees the service as gone until the next bind
        // connects.
        public void onServiceDisconnected(ComponentName name){
            MyService=null;
            logger.info("Service Disconnected.");
        }
    };

    /**
     * Invitation record "CAL;<date time>;<location>" written by the time picker; save treats any
     * length above 5 as an invitation, so the empty default means a plain post.
     */
    String currPushCal="";
    TextView tvAttachTitle;
    LinearLayout llAttach;

    /**
     * Hour and minute for the time picker: set to the current time when it opens, then to the
     * user's choice.
     */
    int mHour, mMinute;
    /**
     * Wires views and listeners, reads the target group from the intent, and prepares the
     * broadcast receiver before onResume registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_feed);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setFitsSystemWindows(true);
        this.setTitle(getString(R.string.acf_createfeed));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // The template's floating action button keeps its listener but is hidden, so it never
        // takes a tap.
        fab.setVisibility(View.GONE);


        if (logger==null){
            logger= ALogger.getLogger(ActivityCreateFeed.class);
        }

        // Final because the save listener below captures both.
        final Dbase db=new Dbase(this);
        final ConfigStorage cfg=new ConfigStorage(this);

        butSave=findViewById(R.id.butSave);
        butCancel=findViewById(R.id.butCancel);
        tvCateg=findViewById(R.id.tvCategory);
        tvGroupName=findViewById(R.id.tvPostTo);

        edTitle=findViewById(R.id.edfTitle);
        edContent=findViewById(R.id.edfContent);
        imgFeedPicture=findViewById(R.id.imgFeedPicture);
        butAttach=findViewById(R.id.butFeedAttach);

        butAddInvite=findViewById(R.id.butAddInvite);
        tvAttachTitle=findViewById(R.id.tvAttachTitle);
        llAttach=findViewById(R.id.llFeedAttach);
        imgChooseCateg=findViewById(R.id.imgChooseFeedCateg);

        llAttach.setVisibility(View.GONE);
        imgFeedPicture.setVisibility(View.GONE);

        // Must run here: onResume, which always follows onCreate, registers MySvcReceiver with
        // svcfilter, and both are null before Prepare.
        Prepare();

        Bundle extras = getIntent().getExtras();
        // With extras, a "TGroup" parcelable is expected alongside a "FeedType" string that labels
        // the category; the group ID and name come from it.
        if (extras != null) {
            grp= getIntent().getParcelableExtra("TGroup");
            groupid=grp.GroupId;

            tvCateg.setVisibility(View.VISIBLE);
            tvCateg.setText(extras.getString("FeedType"));
            tvGroupName.setVisibility(View.VISIBLE);
            tvGroupName.setText(grp.GroupName);

        }else{
            // Without extras the category and group labels are hidden, and save still reads their
            // text into the feed.
            tvCateg.setVisibility(View.GONE);
            tvGroupName.setVisibility(View.GONE);

        }


        imgChooseCateg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields need at least two characters: "Hi" passes, "H" or an empty field
                // stops the save with a toast.
                if (edTitle.getText().toString().length()<2){
                    Toast.makeText(ActivityCreateFeed.this,"Please enter valid Title",Toast.LENGTH_LONG).show();
                    return;
                }
                if (edContent.getText().toString().length()<2){
                    Toast.makeText(ActivityCreateFeed.this,"Please enter valid Details",Toast.LENGTH_LONG).show();
                    return;
                }


                // Creation timestamp in local time with the same "yyyy-MM-dd HH:mm:ss" pattern the
                // time picker uses, which lets this formatter also parse currInviteDT below.
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdfDate.setTimeZone(TimeZone.getDefault());
                Date curDate = new Date();
                Feed cFeed=new Feed(0L, sdfDate.format(curDate));

                cFeed.WFrom=cfg.GetMyProfile();
                cFeed.FeedTitle=edTitle.getText().toString();
                cFeed.FeedText=edContent.getText().toString();
                // Category and group name are read back from the labels that onCreate filled from
                // the intent.
                cFeed.FeedType=tvCateg.getText().toString();
                cFeed.FeedGroupName =tvGroupName.getText().toString();
                cFeed.FeedGroupId=groupid;
                cFeed.GroupPhoto=grp.GroupPhoto;
                cFeed.IsOutgoing="YES";
                cFeed.FeedStatus=MessageDetails.STATUS_INPROGRESS;
                // Carries either the generated server name or the literal "null" when nothing is
                // attached.
                cFeed.FeedPhoto=imagefilenameonserver;
                cFeed.FeedFileType=currMime;

                // currPushCal starts with "CAL;" and holds two separators, so once set it is
                // always longer than 5 characters, while the empty default fails the test.
                if (currPushCal.length()>5){
                    //add if personal invitation
                    // format: CAL;DATE_STRING;LOCATION
                    cFeed.FeedReserved=currPushCal;
                    cFeed.FeedTitle=cFeed.FeedTitle+" "+ "("+ getString(R.string.uacf_invitation)+")";

                    //update FeedText
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM, yyyy HH:mm:ss",Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getDefault());
                    String showDt="";
                    try {
                        // currInviteDT has the form "yyyy-MM-dd HH:mm:ss" once the time picker has
                        // run; it is reformatted as weekday, day, month name, year and time, and
                        // the raw string is shown if parsing fails.
                        Date date1 = sdfDate.parse(currInviteDT);
                        showDt=sdf.format(date1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        showDt=currInviteDT;
                    }

                    // The When, Venue and added-to-calendar lines go in front of the user's text,
                    // followed by a blank line.
                    String newFeedTxt=
                            getString(R.string.uacf_when)+" : "+showDt+"\n" +
                            getString(R.string.uacf_venue)+" : @"+currLocation+"\n" +
                            getString(R.string.uacf_addedcall)+"\n\n";

                    cFeed.FeedText=newFeedTxt+cFeed.FeedText;

                }

                // Images keep the sentinel "EMPTY" here, so their content or file URI string
                // becomes the local file; PDFs and other files use the path found in
                // onActivityResult.
                if (currLocalFileNonImage.equals("EMPTY")){
                    cFeed.FeedLocalFile=currImageUriString;
                }else{
                    cFeed.FeedLocalFile=currLocalFileNonImage;
                }

                // Serialized here, so FileStatus and any field set after this line are not part of
                // Json.
                Gson gson=new Gson();
                String json=gson.toJson(cFeed);
                cFeed.Json=json;
                logger.info("Feed.json="+json);
                currFeed=cFeed;

                // With an attachment the feed is stored as in progress, the upload goes to
                // folder_dest plus the server name, for example "group_file/12345_report.pdf", and
                // the feed is queued at once; HandleBroadcast queues currFeed again when the
                // upload reports OK.
                if (!imagefilenameonserver.equals("null")){
                    //attach file
                    cFeed.FileStatus=MessageDetails.STATUS_INPROGRESS;
                    db.AddFeed(cFeed);
                    MyService.SvcUploadFile(
                            currImageUriString,
                            cFeed.UID,
                            folder_dest+"/"+imagefilenameonserver,
                            currMime);

                    //queue immediately to Fcm service
                    MyService.QueueToFcmManager(cFeed);

                }else{
                    // Without an attachment there is nothing to upload, so the file is marked
                    // delivered before storing and queueing.
                    cFeed.FileStatus=MessageDetails.STATUS_DELIVERED;
                    db.AddFeed(cFeed);
                    MyService.QueueToFcmManager(cFeed);
                }

                // Tells other screens through ConfigStorage that the feed list should be reloaded.
                cfg.SetRefreshFeedNeeded(true);
                Toast.makeText(ActivityCreateFeed.this,getString(R.string.uacf_feedposted),Toast.LENGTH_LONG).show();
                finish();//close this
            }
        });

        butAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button either picks a file or, once one is attached, asks to remove it.
                if(!useattchement) {
                    DoAttachFile();
                }else{
                    YesNoDialog("Attachment",getString(R.string.acf_sureremovea));
                }
            }
        });

        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dismissed before finish so no progress window outlives the activity.
                if (progress!=null){
                    progress.dismiss();
                    progress=null;
                }
                finish();
            }
        });

        butAddInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label changes as soon as the flow starts; the time picker replaces it with
                // the chosen date, time and location when it completes.
                butAddInvite.setText("SET AS INVITATION");
                //ask for the location, then date and time
                EntryDialogInviteLocation();
            }
        });

    }

    /**
     * Server folder prefixed to imagefilenameonserver when the upload is requested.
     */
    private static String folder_dest="group_file";


    /**
     * Creates the dialog once with the posting message and re-shows the same instance on later
     * calls.
     */
    private void ProgressShow(){
        if (progress==null) {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.acf_postingfeed));
            progress.show();
        }else{
            progress.show();
        }
    }
    /**
     * hide keeps the dialog object so ProgressShow can show it again, unlike dismiss, which the
     * exit paths use.
     */
    private void ProgressHide(){
        if (progress!=null){
            progress.hide();
        }
    }

    /**
     * A dialog still showing when the activity is destroyed leaks its window, so it is dismissed
     * first.
     */
    @Override
    protected void onDestroy() {
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    /**
     * Undoes exactly what onResume set up, keeping register/unregister and bind/unbind paired per
     * resume cycle.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
    }

    /**
     * Registration and binding repeat on every resume, so the service connection and receiver are
     * live only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(MySvcReceiver, svcfilter);
        bindService(new Intent(this, NetService.class), this.mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only the BCASTACTION_WARGAKITA action passes the filter; the receiver then narrows further
     * by recipient.
     */
    private void Prepare(){
        MySvcReceiver =new MyServiceBroadcastReceiver();
        svcfilter =new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    /**
     * Runs from onServiceConnected once the binding connects; the extras mark this as a non-start
     * routine launched by the create-feed screen.
     */
    public void StartMyService(boolean normalstart) {
        if (MyService!=null) {
            Intent i = new Intent(this, NetService.class);
            i.putExtra("STARTROUTINE",false);
            i.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_CREATEFEED);
            startService(i);
        }
    }

    /**
     * Inner class so it can call HandleBroadcast and reach the activity's fields; broadcasts
     * without extras or without BroadcastData are dropped.
     */
    public class MyServiceBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                BroadcastData bd=intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd!=null) {

                    // An empty recipient ends handling; only data addressed to
                    // RECEIVER_ACTIVITYID_CREATEFEED reaches HandleBroadcast.
                    if (bd.to.isEmpty()) {
                        return;
                    }
                    if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_CREATEFEED)){
                        HandleBroadcast(bd);
                    }

                }else{
                    logger.info("BCAST.bd.NULL");
                }
            }
        }
    }

    /**
     * Every request code except BROADCAST_SERVICE_READY hides the progress dialog.
     * REQUEST_SEND_FCM shows a success alert that closes the screen; REQUEST_UPLOAD_FILE with
     * RespCode "OK" queues currFeed and closes on OK, and any other response shows a failure alert
     * that leaves the screen open.
     */
    private void HandleBroadcast(BroadcastData BCAST){
        if(BCAST==null) return;

        ReqResp rr= BCAST.rr;
        if(rr==null)return;

        if (!rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY)) {
            ProgressHide();
            if (rr.ReqCode.equals(Constant.REQUEST_SEND_FCM)) {
                logger.info("BCAST.rr.reqcode="+ rr.ReqCode);
                AlertBox("Feed",getString(R.string.acf_feedsuccess),true);
            }
            if (rr.ReqCode.equals(Constant.REQUEST_UPLOAD_FILE)) {
                if (rr.RespCode.equals("OK")) {
                    MyService.QueueToFcmManager(currFeed);
                    AlertBox("Feed",getString(R.string.acf_feedcreated),true);
                }else{
                    AlertBox("Feed",getString(R.string.acf_feedfail),false);
                }
            }
        }
    }

    /**
     * One-button alert; with bexit true, pressing OK also dismisses the progress dialog and
     * finishes the activity, while cancelling it by tapping outside does neither.
     */
    private void AlertBox(String tit, String msg,final boolean bexit){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(tit);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
                if (bexit){

                    if (progress!=null){
                        progress.dismiss();
                        progress=null;
                    }

                    finish();
                }
            }
        });
        AlertDialog alert=builder.create();
        alert.show();
    }



    /**
     * Handles the picker result: resolves MIME type and display name, then takes one of three
     * branches (PDF, image, anything else). Each branch sets the server file name, shows a preview
     * or type icon and switches the attach button to removal. A cancelled pick (result not OK)
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataintent) {
        if (resultCode == RESULT_OK) {
            if (requestCode == AFR_GETIMAGE) {
                String displayname="";
                currImageURI=null;
                currImageURI=dataintent.getData();

                // getType can return null for URIs the resolver cannot type; that case is turned
                // into "file/" further down.
                currMime=getContentResolver().getType(currImageURI);

                currImageUriString=currImageURI.toString();

                logger.info("Selected Current URI="+currImageURI.toString());
                logger.info("mime:type="+currMime);
                logger.info("currImageUriString="+currImageUriString);

                File file = new File(currImageURI.toString());
                String filePath = file.getAbsolutePath();

                logger.info("path="+filePath);

                ConfigStorage cfg=new ConfigStorage(this);
                Warga myprofile= cfg.GetMyProfile();

                if (currImageUriString.startsWith("content://")) {
                    logger.info("currImageUriString=content://");
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(currImageURI, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            displayname = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }else if (currImageUriString.startsWith("file://")) {
                    logger.info("currImageUriString=file:/");

                    displayname=file.getName();
                    Random r = new Random();
                    String RandNumb = Integer.valueOf(r.nextInt(100000000))+"_"+displayname;


                    imagefilenameonserver=RandNumb;
                    currImageUriString=file.getPath();

                    logger.info("imagefilenameonserver="+imagefilenameonserver);
                    logger.info("currImageUriString="+currImageUriString);

                }

                logger.info("display="+displayname);

                // Example: a null type becomes "file/", which contains neither "application/pdf",
                // "image/" nor "video", so the generic file icon is shown.
                if (currMime==null) currMime="file/";

                // PDFs get the name "<random>_<display name>", with the random part between 0 and
                // 99999999, and a filesystem path from MyUtils.getPath that save then uses as the
                // local file.
                if (currMime.contains("application/pdf")) {

                    imgFeedPicture.setImageResource(R.drawable.ic_pdf_ready);
                    Random r = new Random();
                    String RandNumb = Integer.valueOf(r.nextInt(100000000))+"_"+displayname;


                    imagefilenameonserver=RandNumb;
                    String localpath = MyUtils.getPath(this, dataintent.getData());
                    currLocalFileNonImage=localpath;

                    logger.info("[RESULT] imagefilenameonserver="+imagefilenameonserver);
                    logger.info("[RESULT] currLocalFileNonImage.path="+currLocalFileNonImage);

                    tvAttachTitle.setText(imagefilenameonserver);
                    butAttach.setText(getString(R.string.acf_removeattac));
                    useattchement=true;
                    llAttach.setVisibility(View.VISIBLE);
                    imgFeedPicture.setVisibility(View.VISIBLE);
                } else if (currMime.contains("image/")) {
                    // LoadPhoto reads currImageUriString, which is already set above, so the
                    // preview matches the picked URI.
                    LoadPhoto();

                    Random r = new Random();
                    // Image names come from the profile e-mail with '@' turned into '_' and every
                    // '.' into '-', followed by up to eight random digits and ".jpg", whatever the
                    // real image format.
                    String RandNumb = myprofile.Email.replace('@','_').replace('.','-')+String.valueOf(r.nextInt(100000000)).toString()+".jpg";

                    imagefilenameonserver=RandNumb;

                    logger.info("[RESULT] imagefilenameonserver="+imagefilenameonserver);
                    logger.info("[RESULT] currImageUriString="+currImageUriString);

                    tvAttachTitle.setText(imagefilenameonserver);

                    butAttach.setText(getString(R.string.acf_removeattac));
                    useattchement=true;
                    llAttach.setVisibility(View.VISIBLE);
                    imgFeedPicture.setVisibility(View.VISIBLE);

                }else{

                    // Other types use the same naming and path lookup as PDFs and differ only in
                    // the icon: a video icon when the type contains "video", otherwise the generic
                    // file icon.
                    if (currMime.contains("video")) {
                        imgFeedPicture.setImageResource(R.drawable.ic_video_ready);
                    }else{
                        imgFeedPicture.setImageResource(R.drawable.ic_ready_file);
                    }
                    Random r = new Random();
                    String RandNumb = Integer.valueOf(r.nextInt(100000000))+"_"+displayname;

                    imagefilenameonserver=RandNumb;
                    String localpath = MyUtils.getPath(this, dataintent.getData());
                    currLocalFileNonImage=localpath;

                    logger.info("[RESULT] imagefilenameonserver="+imagefilenameonserver);
                    logger.info("[RESULT] currLocalFileNonImage.path="+currLocalFileNonImage);

                    tvAttachTitle.setText(imagefilenameonserver);
                    butAttach.setText(getString(R.string.acf_removeattac));
                    useattchement=true;
                    llAttach.setVisibility(View.VISIBLE);
                    imgFeedPicture.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Skips the preview when the URI string is "NOTHING"; a null bitmap or an IOException from
     * MyUtils is only logged, leaving the ImageView as it was.
     */
    private void LoadPhoto(){
        if (!currImageUriString.equals("NOTHING")) {
            Uri imageuri = Uri.parse(currImageUriString);
            try {
                Bitmap bmp=MyUtils.GetCorrectlyOrientedImage(this,imageuri,"URI");
                if (bmp!=null){
                    logger.info("bmp set");
                    imgFeedPicture.setImageBitmap(bmp);
                }else{
                    logger.info("bmp failed. NULL.");
                }
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("ErrorIOException:" + e.toString());
            }
        }
    }

    /**
     * Clears the progress dialog before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (progress!=null){
            progress.dismiss();
            progress=null;
        }

        super.onBackPressed();
    }

    /**
     * Confirms removal of the current attachment; "No" or a tap outside leaves every attachment
     * field unchanged.
     */
    private void YesNoDialog(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),new DialogInterface.OnClickListener()
        {
            // Clearing imagefilenameonserver is what makes save skip the upload, and the file's
            // path and type go with it; useattchement switches the attach button back to picking.
            public void onClick(DialogInterface dialog, int id){
                dialog.dismiss();
                llAttach.setVisibility(View.GONE);
                imgFeedPicture.setVisibility(View.GONE);
                imagefilenameonserver="null";
                currLocalFileNonImage="EMPTY";
                currImageUriString="null";
                currMime=null;
                butAttach.setText(getString(R.string.acf_addattac));
                useattchement=false;
            }
        });
        builder.setNegativeButton(getString(R.string.sno),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
            }
        });
        AlertDialog alert=builder.create();
        alert.show();
    }

    /**
     * Before KitKat a chooser over ACTION_GET_CONTENT is used; from KitKat on,
     * ACTION_OPEN_DOCUMENT limited to openable documents. Both accept any MIME type and return to
     * onActivityResult with AFR_GETIMAGE.
     */
    public void DoAttachFile(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent mediaintent = new Intent();
            mediaintent.setType("*/*");
            mediaintent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(mediaintent, getString(R.string.acf_selectfile)), AFR_GETIMAGE);
        } else {
            Intent mediaintent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            mediaintent.addCategory(Intent.CATEGORY_OPENABLE);
            mediaintent.setType("*/*");
            startActivityForResult(mediaintent, AFR_GETIMAGE);
        }
    }

    /**
     * Ties the request in AskPermission_WRITE_CALENDAR to its case in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 9;
    /**
     * A grant does not resume the invitation; the toast asks the user to try again, which means
     * repeating the location, date and time steps.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("zenvavia","MY_PERMISSIONS_REQUEST_WRITE_CALENDAR.OK");
                    Toast.makeText(this, "Permission OK. Now try again.", Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(this, "Permission Rejected. Can not use Calendar.", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }

    /**
     * Returns false in every case; the outcome is only known later in onRequestPermissionsResult.
     */
    private boolean AskPermission_WRITE_CALENDAR(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {

            // the result arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_CALENDAR},
                    MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
        }

        return false;
    }


    /**
     * Returns the new event's ID, or 0 when the calendar permission is missing on Marshmallow or
     * later (the request is then started) or when the insert returns no URI. The event lasts one
     * hour from startDate, which is epoch milliseconds.
     */
    public long PushAppointmentsToCalender(Activity curActivity, String title, String addInfo, String place,
                                                  int status, long startDate, boolean needReminder, boolean needMailService)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_CALENDAR) !=
                    PackageManager.PERMISSION_GRANTED) {
                AskPermission_WRITE_CALENDAR();
                return 0;
            }
        }
        /***************** Event *******************/

        ContentValues eventValues = new ContentValues();

        eventValues.put("calendar_id", 1); // calendar id 1
        eventValues.put("title", title);
        eventValues.put("description", addInfo);
        eventValues.put("eventLocation", place);

        // 1000*60*60 is 3,600,000 ms, well inside int range, so the int product adds safely to the
        // long start.
        long endDate = startDate + 1000 * 60 * 60; // For next 1hr

        eventValues.put("dtstart", startDate);
        eventValues.put("dtend", endDate);

        // tentative (0), confirmed (1) or canceled (2)
        eventValues.put("eventStatus", status);

        // The device's time zone ID, matching the local-time parsing that produced startDate.
        eventValues.put("eventTimezone", TimeZone.getDefault().getID());

        eventValues.put("hasAlarm", 1); // 0 for false, 1 for true

        //inserting event in calendar.
        Uri eventUri = curActivity.getApplicationContext().getContentResolver()
                .insert(Uri.parse("content://com.android.calendar/events"), eventValues);
        // The inserted event's ID is the last segment of the returned URI, and the reminder and
        // attendee rows need it. A phone with no calendar 1 returns no URI, and nothing is added.
        if (eventUri == null) return 0;
        long eventID = Long.parseLong(eventUri.getLastPathSegment());

        // The reminder row needs the event ID from the insert above; 2*24*60 is 2880 minutes.
        if (needReminder) {
            ContentValues reminderValues = new ContentValues();

            reminderValues.put("event_id", eventID);
            reminderValues.put("minutes", 2*24*60); // two days before
            reminderValues.put("method", 1); // Alert Methods: Default(0),
            // Alert(1), Email(2),
            // SMS(3)

            curActivity.getApplicationContext().getContentResolver()
                    .insert(Uri.parse("content://com.android.calendar/reminders"), reminderValues);

        }

        /************ Attendees ******************/

        if (needMailService) {
            // Added only when needMailService is true; the time picker passes false, so no
            // attendee row is written from this screen.
            ContentValues attendeesValues = new ContentValues();

            attendeesValues.put("event_id", eventID);
            attendeesValues.put("attendeeName", "xxxxx"); // Attendees name
            attendeesValues.put("attendeeEmail", "yyyy@gmail.com");// Attendee e-mail
            attendeesValues.put("attendeeRelationship", 0); // Relationship_Attendee(1),
            // Relationship_None(0),
            // Organizer(2),
            // Performer(3),
            // Speaker(4)
            attendeesValues.put("attendeeType", 0); // None(0), Required(1),
            // Optional(2), Resource(3)
            attendeesValues.put("attendeeStatus", 0); // None(0), Accepted(1),
            // Declined(2),
            // Invited(3),
            // Tentative(4)

            curActivity.getApplicationContext().getContentResolver()
                    .insert(Uri.parse("content://com.android.calendar/attendees"), attendeesValues);
        }

        return eventID;
    }

    /**
     * Opens a time picker preset to the current time; choosing a time completes currInviteDT,
     * writes the calendar event and records the invitation for save.
     */
    private void timePicker(){
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    // The dialog is built with is24HourView false, so it shows a 12-hour clock,
                    // but hourOfDay still arrives in 0 to 23.
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        mHour = hourOfDay;
                        mMinute = minute;

                        // %02d pads both parts: 9 and 5 give "09:05", and with ":00" appended the
                        // string matches the "yyyy-MM-dd HH:mm:ss" parse pattern.
                        String myTime=String.format(Locale.getDefault(),"%02d:%02d", hourOfDay, minute);
                        // SetDTCalendar wrote only the date part just before this picker opened,
                        // so appending yields "<date> 09:05:00".
                        currInviteDT+=" "+myTime+":00";//need sec
                        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
                        try {
                            Date mydate=sdf.parse(currInviteDT);
                            currLongInviteDT=mydate.getTime();
                            logger.info("curInviteDT="+currInviteDT);

                            // Status 1 is passed for the event with a reminder and without
                            // attendees; the returned event ID is not kept.
                            PushAppointmentsToCalender(ActivityCreateFeed.this,
                                    edTitle.getText().toString(),
                                    edContent.getText().toString(),
                                    currLocation,
                                    1,
                                            currLongInviteDT,
                                            true,
                                            false);

                            // Recorded only when parsing succeeds; after a ParseException no
                            // invitation is attached and the button keeps its earlier label.
                            currPushCal="CAL;"+currInviteDT+";"+currLocation;
                            String mylbl="SET:"+currInviteDT+"@"+currLocation;
                            butAddInvite.setText(mylbl);
                        } catch (ParseException e) {
                            logger.info("ParseException.error="+e.toString());
                            e.printStackTrace();
                        }

                    }
                }, mHour, mMinute, false);

        timePickerDialog.show();
    }

    /**
     * Holds the listener built by PickerDateSet; it must be set before the DatePickerDialog is
     * built, since the dialog receives it.
     */
    DatePickerDialog.OnDateSetListener date;
    /**
     * Date part written by SetDTCalendar, then completed with the time by the time picker.
     */
    String currInviteDT="";
    /**
     * Epoch milliseconds of currInviteDT, used as the calendar event start.
     */
    long   currLongInviteDT=0;
    /**
     * Stores the picked date in myCalendar, then moves on to SetDTCalendar and the time picker.
     */
    private void PickerDateSet(){
        date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SetDTCalendar();

            }
        };

    }
    /**
     * Keeps the last picked date, so the next date dialog opens on it instead of today.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Replaced by the location dialog's text, which may be empty, before the date and time pickers
     * run.
     */
    String currLocation="World";
    /**
     * Resets currInviteDT to "yyyy-MM-dd" of the chosen day, which discards any earlier time part,
     * then opens the time picker.
     */
    private void SetDTCalendar(){
        SimpleDateFormat sdfYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        currInviteDT=sdfYYYYMMDD.format(myCalendar.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy",Locale.getDefault());
        String finaldate = sdf.format(myCalendar.getTime());

        //get time 24
        timePicker();


    }

    /**
     * Applies save's title and body checks first, because the time handler copies both into the
     * calendar event; on OK it stores the location and opens the date picker.
     */
    private void EntryDialogInviteLocation(){
        if (edTitle.getText().toString().length()<2){
            Toast.makeText(this,"Please enter valid Title",Toast.LENGTH_LONG).show();
            return;
        }
        if (edContent.getText().toString().length()<2){
            Toast.makeText(this,"Please enter valid Details",Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Enter Invitation Location");
        // Set up the input
        LayoutInflater inflater = LayoutInflater.from(this);
        // The content view is passed as parent only for layout parameters; attachToRoot false
        // leaves attaching to the dialog.
        View namaView = inflater.inflate(R.layout.entry_dialog, findViewById(android.R.id.content), false);
        final EditText input = namaView.findViewById(R.id.input);
        builder.setView(namaView);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                currLocation=input.getText().toString();

                // Must run before the dialog below is built, since it assigns the date listener
                // that dialog receives.
                PickerDateSet();
                DatePickerDialog ddate=new DatePickerDialog(ActivityCreateFeed.this,
                        date,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));

                ddate.show();

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
        });
        builder.show();
    }


    private String currImageUriString="null";

}
