/*
 * Shows one group's details and lets the user create, edit, join or leave it, or manage its cash
 * accounts, members, passive users, privacy and SOS links, depending on a mode passed in the
 * launching intent. onCreate reads the group and mode, then MyTask runs PrepareAll and GetAdmins
 * to fill shared fields (my profile, admin flag, member count, privacy, admin text), and its
 * onPostExecute calls DrawUI, which wires the controls and hands off to one Mode* method. Server
 * work goes through the bound NetService, and each reply comes back as a broadcast.
 * MyServiceBroadcastReceiver keeps only replies addressed to this screen, and HandleBroadcast
 * dispatches them by request code to update the local Dbase and ConfigStorage. Fields such as
 * currW, currWpg, currKas, currPrivacy, imagefilenameonserver and sNewPassiveName hold what a
 * request was about until its reply arrives.
 */
package zenvavia.com.wargakita1;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.firebaser.FcmInstanceIdService;
import zenvavia.com.wargakita1.model.Kas;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.SOSGroupLink;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;
import zenvavia.com.wargakita1.model.Wfromto;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.MyUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class ActivityGroupInfo extends AppCompatActivity
{
    /**
     * Serves two purposes: it is the intent extra key for the TGroup and the shared-element
     * transition name passed to makeSceneTransitionAnimation in navigate and navigatePassive.
     */
    public static final String EXTRA_OBJCT = "zenvavia.com.wargakita.model.TGroup";

    private static String imgwebaddr = "https://www.photohost.example/nwargakita/group_photo/";

    /**
     * Screen modes read from the "MODE" extra. DrawUI calls one setup method per value, and
     * MODE_READ and MODE_READ_PASSIVE share ModeReadOrPassive. onCreate switches to MODE_NEW
     * whenever no group is passed.
     */
    public static int MODE_READ = 0;
    public static int MODE_NEW = 1;
    public static int MODE_EDIT = 2;
    public static int MODE_SUBSCRIBE = 3;
    public static int MODE_SUBSCRIBE_PASSIVE = 4;
    public static int MODE_READ_PASSIVE = 5;

    /**
     * Request codes for startActivityForResult. onActivityResult compares reqCode against each of
     * them in turn.
     */
    private static int ARESULT_DLGINPUT_EMAILORNAME = 11;
    private static int ARESULT_DLGINPUT_KASNAME = 12;
    private static int ARESULT_DLGINPUT_MEMBER = 13;


    /**
     * Matched in onRequestPermissionsResult after LaunchCall asks for CALL_PHONE.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 11;
    Button butCP, butKas,butMembers, butUnsubscr, butSave, butCancel, butPassiveUsersAdd, butPassiveUsersView, butSOSAdd, butSOSLink;
    LinearLayout llr, llw, llsc, llFeedOnly;
    CardView cvStat, cvMySet;
    /**
     * Set in PrepareAll from the local database. Together with IsGroupOwner, which DrawUI sets
     * when my email equals the group's PIC email, it switches the cash and member buttons to
     * MANAGE and shows the checkpoint section and SOS add button.
     */
    private boolean IsAdmin = false;
    private boolean IsGroupOwner = false;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    Boolean currIsAdmin;

    /**
     * Extra keys read back from dialog results: RESULT_INPUT1 carries the cash account name and
     * RESULT_WPG the member property record.
     */
    public static String RESULT_CB = "resultcb";
    public static String RESULT_INPUT1 = "resultinput1";
    public static String RESULT_INPUT2 = "resultinput2";
    public static String RESULT_WPG = "RESULT_WPG";
    /**
     * Member property record returned by the member screen. It stays here until the
     * REQUEST_UPDATEWPG reply, which uses it to build the UPDATE text sent to the group.
     */
    WargaPropGroup currWpg;

    /**
     * Single progress dialog shared by ProgressShow and ProgressHide. It is created lazily and
     * dismissed and cleared on back navigation or in AlertBox before leaving.
     */
    ProgressDialog progress;

    /**
     * currW is the member chosen in the friend picker or member screen. passivew comes from the
     * "WARGA" extra of navigatePassive and acts as the user in the passive modes.
     */
    Warga currW, passivew;      //Invited or being edited.
    String currPosi;
    String currPrivacy;
    EditText edGroupAddr, edGroupName, edGroupPhone, edGroupIce, edGroupDesc;
    TextView tvGroupAddr, tvGroupPhone, tvGroupIce, tvGroupDesc, tvPassiveUsers, tvGroupAdmins, tvKasInfo, tvMemberCount, tvTouchere;
    boolean IsDataChanged=false;
    private TGroup tgroup;
    ImageView img;
    private Logger logger=null;
    /**
     * Stays MODE_READ if the intent has no "MODE" extra.
     */
    int mode = MODE_READ;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private ImageLoadingListener imageListener=null;
    /**
     * Number of cash accounts for this group in the local database. The cash button opens the
     * account list when it is above zero and the create flow otherwise.
     */
    Integer numkas=0;
    Kas currKas;
    ToggleButton tbPrivacy, tbMuteBriker, tbFeedOnly, tbFeaSec;
    boolean isFeaSecChanged=false;
    private View parent_view;
    RadioGroup radiog_privacy;
    private Uri currImageURI;
    private String currImageUriString;
    private String currMime;
    /**
     * Guard for the privacy radio listener. The confirm dialog opens only while this is true, and
     * it is cleared while the code re-checks the stored value so that programmatic check() calls
     * do not ask again.
     */
    boolean isRadioEditing = false;
    ProgressBar pbGroupInfo;

    /**
     * sprivacy holds my stored privacy for this group. newprivacy holds the value sent to the
     * server, and it is copied into sprivacy only when the REQUEST_UPDATEWPG_PRIVACY reply is OK.
     */
    String sprivacy="";
    String newprivacy="";
    /**
     * Filled by PrepareAll. DrawUI reads me.Email, so PrepareAll must have run before DrawUI.
     */
    Warga me = null;
    /**
     * Member count text from PrepareAll, e.g. 12 members gives "12" followed by the agi_members
     * string.
     */
    String snummembe = "0";
    /**
     * GetAdmins appends each admin's name and ", " to this seed. For admins A and B the result is
     * "Owner, A, B, ".
     */
    String ladmin="Owner, ";

    int AFR_PICKIMAGE=8;
    int AFR_SELECT_FRIEND=9;

    ImageView imgPhone, imgIcePhone, imgPhone2, imgIcePhone2;
    /**
     * Server file name for the picked group photo. It is built in onActivityResult and copied into
     * tgroup.GroupPhoto when the upload reply is OK, or by ModeNew's save.
     */
    String imagefilenameonserver="";

    /**
     * Built in Prepare, then registered in onResume and unregistered in onPause. This screen
     * therefore hears service replies only while it is in the foreground.
     */
    IntentFilter svcfilter;
    public NetService MyService=null;
    private MyServiceBroadcastReceiver MySvcReceiver;
    /**
     * Binding is made in onResume. MyService stays null until onServiceConnected runs, and it is
     * set back to null on an unexpected disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            MyService = ((NetService.MyBinder)service).getService();
            if(MyService!=null){
                logger.info("Service Starting...");
                // Sends the start intent tagged with this screen's receiver id, so the service
                // knows where to address its broadcasts.
                StartMyService(true);
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            MyService = null;
            logger.info("Service Disconnected.");
        }
    };

    int AFR_ADDSELECT_FRIEND=89;
    int AFR_ACTIVITY_KAS=78;

    int ARESULT_DLGINPUT_GROUP=2322;
    int AFR_SOSLINKRESULT=2323;
    /**
     * Kept so that the "not found" message for a group search can repeat the search term.
     */
    String sSearchGroupName;
    /**
     * Second progress dialog, used for the group search and SOS link requests. HandleBroadcast
     * dismisses it at the start of every reply.
     */
    ProgressDialog pd;
    /**
     * Name and generated email of a passive user being created. They are held until the
     * REQUEST_ADD_PASSIVEUSERS reply so that the local Warga row can be built with the new server
     * id.
     */
    String sNewPassiveName="";
    String sNewPassiveEmail="";

    /**
     * Loads screen data off the UI thread: doInBackground runs PrepareAll and GetAdmins, then
     * onPostExecute, which runs on the UI thread, hides the progress bar and calls DrawUI. Its
     * string parameter and its result are not used.
     */
    private class MyTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String myString = params[0];
            PrepareAll();
            GetAdmins();

            return "this string is passed to onPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pbGroupInfo.setVisibility(View.GONE);
            DrawUI();

        }
    }


    /**
     * Starts this screen for a group in the given mode, animating transitionImage as a shared
     * element under the EXTRA_OBJCT name.
     */
    public static void navigate(AppCompatActivity activity, View transitionImage, TGroup objct, int mode) {
        Intent intent = new Intent(activity, ActivityGroupInfo.class);
        intent.putExtra(EXTRA_OBJCT, objct);
        intent.putExtra("MODE", mode);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionImage, EXTRA_OBJCT);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * Same as navigate but also passes the acting passive user. SendJoinChat uses it as the sender
     * in MODE_SUBSCRIBE_PASSIVE, and ConfirmLeaveGroup passes it to the service in
     * MODE_READ_PASSIVE.
     */
    public static void navigatePassive(AppCompatActivity activity, View transitionImage, TGroup objct, int mode, Warga currw) {
        Intent intent = new Intent(activity, ActivityGroupInfo.class);
        intent.putExtra(EXTRA_OBJCT, objct);
        intent.putExtra("MODE", mode);
        intent.putExtra("WARGA",currw);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionImage, EXTRA_OBJCT);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }



    /**
     * The order matters: views and the logger are set up before Prepare builds the receiver, and
     * onResume, which runs after onCreate, registers that receiver and binds the service. The data
     * load is started last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        parent_view = findViewById(android.R.id.content);

        // Image options that show the launcher icon while loading, on failure or for an empty URI,
        // cache in memory and on disk, and stretch the image to the view.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_launcher)
                .showStubImage(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageListener = new ImageDisplayListener();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        mode = getIntent().getIntExtra("MODE",MODE_READ);
        passivew = getIntent().getParcelableExtra("WARGA");
        Log.i("WargaKita","MODE="+mode);

        ConfigStorage cfg = new ConfigStorage(this);

        tgroup = getIntent().getParcelableExtra(EXTRA_OBJCT);

        if(tgroup==null)                //In case new Group.
        {
            // The MODE extra is overridden here, so a null group always opens the create layout
            // with me as the person in charge.
            mode = MODE_NEW;
            tgroup = new TGroup();
            tgroup.PICEmail = cfg.GetMyProfile().Email;
            tgroup.PICName = cfg.GetMyProfile().Name;
        }

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        if(tgroup!=null) {
            collapsingToolbarLayout.setTitle(tgroup.GroupName);
        }else
            collapsingToolbarLayout.setTitle(getString(R.string.agi_createnewg));

        img = findViewById(R.id.image);
        tvTouchere = findViewById(R.id.tvTouchHereGroup);
        tvPassiveUsers = findViewById(R.id.tvPassiveUsers);
        tbMuteBriker = findViewById(R.id.tobuGrpMuteBriker);
        tbFeedOnly = findViewById(R.id.tobuFeedOnly);
        tbFeaSec = findViewById(R.id.tbFeaSec);
        butSOSAdd = findViewById(R.id.bt_view_soslink2);
        butSOSLink = findViewById(R.id.bt_view_soslink);
        butPassiveUsersView = findViewById(R.id.bt_view_passiveusers);
        butPassiveUsersAdd = findViewById(R.id.bt_add_passiveusers);
        pbGroupInfo = parent_view.findViewById(R.id.pbGroupInfo);
        // Created before Prepare and before the service binding, because onServiceConnected and
        // HandleBroadcast both log through it.
        if (logger == null)
            logger = ALogger.getLogger(ActivityGroupInfo.class);

        Prepare();

        tvGroupAdmins = findViewById(R.id.tvGroupInfoAdmins);
        tvGroupAdmins.setText("Loading...Please wait.");

        logger.info("OnCreate");

        // After 500 ms on the main thread this runs PrepareAll again and loads the photo from the
        // fixed base address plus GroupPhoto. A null photo shows the default people drawable
        // instead.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                PrepareAll();

                if(tgroup!=null&&tgroup.GroupPhoto!=null) {
                    imageLoader.displayImage(imgwebaddr+tgroup.GroupPhoto, img,
                            options, imageListener);
                }else
                {
                    img.setImageResource(R.drawable.ic_form_people);
                }
            }
        };
        handler.postDelayed(r, 500);

        // Stays visible until MyTask.onPostExecute hides it.
        pbGroupInfo.setVisibility(View.VISIBLE);
        new MyTask().execute("my string parameter");


    }

    /**
     * Called once from MyTask.onPostExecute. It relies on PrepareAll having filled me, IsAdmin,
     * sprivacy and the layout fields. It sets the settings toggles, works out ownership, labels
     * the cash and member buttons, runs the mode setup and finally restores the privacy controls.
     */
    public void DrawUI()
    {
        logger.info("DrawUI...");
        //********* SETTINGS ************//
        if(tgroup.EnableFeaSecurity.equals("YES"))
        {
            tbFeaSec.setChecked(true);
        }else
        {
            tbFeaSec.setChecked(false);
        }

        if(tgroup.IsMuteBriker==0) {
            tbMuteBriker.setChecked(false);
        }
        else {
            tbMuteBriker.setChecked(true);
        }
        // Mute is written only to the local database, as 1 or 0, and takes effect at once with no
        // server request.
        tbMuteBriker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Dbase db = new Dbase(ActivityGroupInfo.this);
                if(b)
                {
                    db.UpdateGroupMuteBriker(tgroup.GroupId,1);
                }else
                    db.UpdateGroupMuteBriker(tgroup.GroupId,0);
            }
        });

        tbPrivacy = findViewById(R.id.tobuPrivacySetting);

        radiog_privacy = findViewById(R.id.radiog_privacy);

        // The security flag is only flagged here. ModeEdit's Save copies the toggle into
        // EnableFeaSecurity as "YES" or "NO" and sends it to the server.
        tbFeaSec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isFeaSecChanged = true;
                ShowToast("Please press Save to take effect.");
            }
        });

        butSOSAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestSOSLink();
            }
        });
        butSOSLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the service for this group's SOS links. The REQUEST_GET_LIST_GROUPSOSLINK
                // reply then opens DialogShowSOSLink.
                MyService.SvcGetListSOSGroupLink(tgroup.GroupId);
            }
        });

        // Ownership is decided by comparing the group's PIC email with my profile email. Only the
        // owner sees the passive user controls, and IsGroupOwner must be set here before the
        // MANAGE labels below read it.
        if(!tgroup.PICEmail.equals(me.Email))
        {
            butPassiveUsersAdd.setVisibility(View.GONE);
            butPassiveUsersView.setVisibility(View.GONE);
            tvPassiveUsers.setVisibility(View.GONE);
        }
        else {
            IsGroupOwner=true;
            butPassiveUsersAdd.setVisibility(View.VISIBLE);
            butPassiveUsersView.setVisibility(View.VISIBLE);
            tvPassiveUsers.setVisibility(View.VISIBLE);
        }
        butPassiveUsersAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInputName();
            }
        });
        butPassiveUsersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogViewPassiveUsers();
            }
        });


        // The feed-only setting is written to the local database as soon as it changes, in the
        // same way as mute.
        if(tgroup.IsFeedOnly ==0)
            tbFeedOnly.setChecked(false);
        else
            tbFeedOnly.setChecked(true);
        tbFeedOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                isFeaSecChanged = true;
                Dbase db = new Dbase(ActivityGroupInfo.this);
                if(b)
                {
                    db.UpdateGroupFeedOnly(tgroup.GroupId,1);
                }else
                    db.UpdateGroupFeedOnly(tgroup.GroupId,0);
            }
        });


        //***********************************//

        tvKasInfo = findViewById(R.id.tvKasInfo);
        tvMemberCount = findViewById(R.id.tvMemberCount);
        // For example, 2 accounts gives "2" followed by the agi_cashacc string.
        numkas = GetKasCount();
        String snumkas = numkas + getString(R.string.agi_cashacc);
        tvKasInfo.setText(snumkas);

        imgPhone = findViewById(R.id.imgPhone);
        imgIcePhone = findViewById(R.id.imgIcePhone);
        imgPhone2 = findViewById(R.id.imgPhone2);
        imgIcePhone2 = findViewById(R.id.imgIcePhone2);

        tvMemberCount.setText(snummembe);
        butKas = findViewById(R.id.bt_view_kas);
        // Only the label differs between MANAGE and VIEW. The click handler is the same either
        // way.
        if (IsAdmin || IsGroupOwner)
        {
            butKas.setText("MANAGE");
        }else
            butKas.setText("VIEW");
        butKas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no accounts, CreateKas checks admin rights itself before offering the name
                // dialog.
                if(numkas>0)
                {
                    ViewKas();
                }else
                    CreateKas();
            }
        });
        butMembers = findViewById(R.id.bt_view_gallery);
        if (IsAdmin || IsGroupOwner)
        {
            butMembers.setText("MANAGE");
        }else
            butMembers.setText("VIEW");
        butMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowMembers();
            }
        });
        butCP = findViewById(R.id.bt_view_cp);
        butCP.setText(getString(R.string.agi_cpmanage));

        LinearLayout llGCheckPoint =findViewById(R.id.llGCheckPoint);

        // Checkpoints and SOS linking are offered only to admins and the owner.
        if (!IsAdmin && !IsGroupOwner)
        {
            llGCheckPoint.setVisibility(View.GONE);
            butSOSAdd.setVisibility(View.GONE);
        }else
        {
            llGCheckPoint.setVisibility(View.VISIBLE);
            butSOSAdd.setVisibility(View.VISIBLE);
        }
        butCP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The snackbar is shown first, then the tag writer opens in CREATE_CP mode with
                // this group.
                Snackbar.make(parent_view, getString(R.string.agi_activatecp), Snackbar.LENGTH_SHORT).show();
                StartWriteTagCPActivity();
            }
        });


        //Set up the views for the current mode.
        if (mode == MODE_READ || mode==MODE_READ_PASSIVE) {
            ModeReadOrPassive();
        }else if (mode == MODE_EDIT) {
            ModeEdit();
        }else if (mode == MODE_NEW) {
            ModeNew();
        }
        else if(mode==MODE_SUBSCRIBE)
            ModeSubscribe();
        else if(mode==MODE_SUBSCRIBE_PASSIVE)
            ModeSubscribePassive();

        // Only "PUBLIC" checks the toggle. Any other stored value, including an empty one, shows
        // it unchecked.
        if(sprivacy.equals("PUBLIC"))
        {
            tbPrivacy.setChecked(true);
        }else
            tbPrivacy.setChecked(false);

        if(tgroup!=null)
        {
            // The listener is removed so that restoring the stored choice does not open the
            // confirm dialog. An empty or unknown sprivacy leaves no radio checked.
            radiog_privacy.setOnCheckedChangeListener(null);
            if (sprivacy.equals("PRIVATE"))
                radiog_privacy.check(R.id.radio_private);
            else if (sprivacy.equals("PUBLIC"))
                radiog_privacy.check(R.id.radio_public);
            else if (sprivacy.equals("CARETAKER"))
                radiog_privacy.check(R.id.radio_care);

            isRadioEditing=true;
            radiog_privacy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {

                    // The visible text of the chosen button is what DialogConfirmPrivacy sends as
                    // the new privacy. isRadioEditing is cleared so that a second change event
                    // does not open another dialog before this one is answered.
                    int selectedId = radiog_privacy.getCheckedRadioButtonId();

                    // find the radiobutton by returned id
                    RadioButton radioButton = findViewById(selectedId);

                    if(isRadioEditing)
                    {
                        DialogConfirmPrivacy(radioButton.getText().toString());
                        isRadioEditing=false;
                    }
                }
            });

            tbPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle offers only two values: checked sends "PUBLIC" and unchecked
                    // sends "PRIVATE", each after confirmation.
                    if(tbPrivacy.isChecked()) {

                        DialogConfirmPrivacy("PUBLIC");

                    }
                    else
                    {

                        DialogConfirmPrivacy("PRIVATE");

                    }
                }
            });
        }

        logger.info("DrawUI...Done.");
    }

    /**
     * Edit layout for a member who may change the group. The edit fields are filled from tgroup,
     * Cancel becomes a leave button, and Save copies the fields and security toggle into tgroup
     * and sends SvcUpdateGroupInfo, whose reply arrives as REQUEST_UPDATEGROUPINFO.
     */
    private void ModeEdit() {
        logger.info("MODE.EDIT...");
        llr.setVisibility(View.GONE);
        llw.setVisibility(View.VISIBLE);
        cvMySet.setVisibility(View.VISIBLE);
        butSOSAdd.setEnabled(true);
        butSOSLink.setEnabled(true);
        llsc.setVisibility(View.VISIBLE);
        butSave.setVisibility(View.VISIBLE);
        butCancel.setVisibility(View.VISIBLE);
        butCancel.setText(getString(R.string.agi_leave));
        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dbase db = new Dbase(ActivityGroupInfo.this);
                // A group that is not in the local database cannot be left, so the user gets a
                // "not joined" message instead.
                if(db.IsGroupExist(tgroup))
                {
                    ConfirmLeaveGroup(tgroup);
                }else
                {
                    AlertBox(getString(R.string.agi_leaveg), getString(R.string.agi_notjoin), false);
                }
            }
        });
        butUnsubscr.setVisibility(View.GONE);
        tvGroupDesc.setVisibility(View.GONE);
        edGroupDesc.setVisibility(View.VISIBLE);
        cvStat.setVisibility(View.VISIBLE);
        edGroupAddr.setText(tgroup.GroupAddress);
        edGroupPhone.setText(tgroup.GroupPhone);
        edGroupIce.setText(tgroup.GroupIceIdentity);
        edGroupName.setText(tgroup.GroupName);
        edGroupDesc.setText(tgroup.GroupDescription);
        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressShow(getString(R.string.agi_updatingg));
                tgroup.GroupName = edGroupName.getText().toString();
                tgroup.GroupAddress = edGroupAddr.getText().toString();
                tgroup.GroupPhone = edGroupPhone.getText().toString();
                tgroup.GroupIceIdentity = edGroupIce.getText().toString();
                tgroup.GroupDescription = edGroupDesc.getText().toString();

                if (tbFeaSec.isChecked()) {
                    tgroup.EnableFeaSecurity = "YES";
                } else
                    tgroup.EnableFeaSecurity = "NO";
                MyService.SvcUpdateGroupInfo(tgroup);
            }
        });
        // The "touch here" hint hides only when GroupPhoto has more than 7 characters. A photo
        // name such as "a.jpg", at 5 characters, still shows the hint.
        if (tgroup.GroupPhoto != null && tgroup.GroupPhoto.length() > 7) {
            tvTouchere.setVisibility(View.GONE);
        } else
            tvTouchere.setVisibility(View.VISIBLE);
        // Picking an image leads to an upload. When the upload reply is OK, Save sends the group
        // with the new photo name.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoSelectImage();
            }
        });
        tvGroupAdmins.setText(ladmin);
        butCP.setVisibility(View.VISIBLE);
        butMembers.setVisibility(View.VISIBLE);
        butKas.setVisibility(View.VISIBLE);
        imgPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchCall(tgroup.GroupPhone);
            }
        });
        imgIcePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the edit box, so any unsaved change to the ICE identity is used for the
                // call.
                LaunchIcePhone(edGroupIce.getText().toString());
            }
        });
        logger.info("MODE.EDIT...Done.");
    }

    /**
     * Read-only layout shared by MODE_READ and MODE_READ_PASSIVE. The security toggle and SOS
     * buttons are disabled, and the unsubscribe button is offered as the way to leave.
     */
    private void ModeReadOrPassive() {
        tbFeaSec.setEnabled(false);
        butSOSAdd.setEnabled(false);
        butSOSLink.setEnabled(false);
        cvMySet.setVisibility(View.VISIBLE);
        llr.setVisibility(View.VISIBLE);
        llw.setVisibility(View.GONE);
        llsc.setVisibility(View.VISIBLE);
        butSave.setVisibility(View.GONE);
        butCancel.setVisibility(View.GONE);
        butUnsubscr.setVisibility(View.VISIBLE);
        tvGroupDesc.setVisibility(View.VISIBLE);
        edGroupDesc.setVisibility(View.GONE);
        cvStat.setVisibility(View.VISIBLE);
        tvGroupAddr.setText(tgroup.GroupAddress);
        tvGroupPhone.setText(tgroup.GroupPhone);
        tvGroupIce.setText(tgroup.GroupIceIdentity);
        // Opens a fixed intent with a hard-coded action, a store data URI and fixed extension and
        // domain extras. A view holds only one click listener, so the imgIcePhone2 handler set
        // further down replaces the one set just after this.
        imgIcePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("invision.com.icephone.ActivityMain");
                i.setData(Uri.parse("market://details?id=invision.com.icephone"));
                i.putExtra("Extention",  "demo.sampleuser");
                i.putExtra("IpDomain",  "voip.example");
                startActivity(i);
            }
        });

        imgIcePhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("invision.com.icephone.ActivityMain");
                i.setData(Uri.parse("market://details?id=invision.com.icephone"));
                i.putExtra("Extention",  "demo.sampleuser");
                i.putExtra("IpDomain",  "voip.example");
                startActivity(i);
            }
        });
        tvGroupDesc.setText(tgroup.GroupDescription);
        tvGroupAdmins.setText(ladmin);
        butUnsubscr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dbase db = new Dbase(ActivityGroupInfo.this);
                // In passive read mode leaving is allowed even when the group is not stored
                // locally, because the leave request then acts for passivew.
                if (db.IsGroupExist(tgroup) || mode==MODE_READ_PASSIVE) {
                    ConfirmLeaveGroup(tgroup);
                } else {
                    AlertBox(getString(R.string.agi_leaveg), getString(R.string.agi_notjoin), false);
                }
            }
        });

        butCP.setEnabled(false);
        Dbase db = new Dbase(this);
        // Members and cash accounts are reachable only for groups stored in the local database.
        if(db.IsGroupExist(tgroup))              //Is joining my group
        {
            butMembers.setVisibility(View.VISIBLE);
            butKas.setVisibility(View.VISIBLE);
        }else
        {
            butMembers.setVisibility(View.GONE);
            butKas.setVisibility(View.GONE);
        }


        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-screen viewer gets the remote photo address built from the base address
                // and GroupPhoto.
                StartActivityFullImage(imgwebaddr + tgroup.GroupPhoto, false);
            }
        });
        imgPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchCall(tgroup.GroupPhone);
            }
        });
        imgIcePhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchIcePhone(tvGroupIce.getText().toString());
            }
        });
    }

    /**
     * Join layout for a user who is not a member. The unsubscribe button is relabelled as
     * subscribe, and it asks for confirmation only when the group is not already stored locally.
     */
    private void ModeSubscribe() {
        tbFeaSec.setVisibility(View.GONE);
        butSOSLink.setVisibility(View.GONE);
        llr.setVisibility(View.VISIBLE);
        llw.setVisibility(View.GONE);
        cvMySet.setVisibility(View.GONE);
        cvStat.setVisibility(View.GONE);
        butSOSAdd.setVisibility(View.GONE);
        butSOSLink.setVisibility(View.GONE);
        llsc.setVisibility(View.VISIBLE);
        butSave.setVisibility(View.GONE);
        butCancel.setVisibility(View.GONE);
        butUnsubscr.setText(getString(R.string.agi_subscribe));
        butUnsubscr.setVisibility(View.VISIBLE);
        tvGroupDesc.setVisibility(View.VISIBLE);
        edGroupDesc.setVisibility(View.GONE);
        tvGroupAddr.setText(tgroup.GroupAddress);
        tvGroupPhone.setText(tgroup.GroupPhone);
        tvGroupIce.setText(tgroup.GroupIceIdentity);
        tvGroupDesc.setText(tgroup.GroupDescription);
        tvGroupAdmins.setText(ladmin);
        butUnsubscr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dbase db = new Dbase(ActivityGroupInfo.this);
                if(db.IsGroupExist(tgroup))
                {
                    AlertBox(getString(R.string.agi_joing), getString(R.string.agi_alreadyjoing), false);

                }else {
                    ConfirmJoinGroup(tgroup);
                }
            }
        });
        tvGroupAdmins.setText(ladmin);
        butCP.setVisibility(View.GONE);
        butMembers.setVisibility(View.GONE);
        butKas.setVisibility(View.GONE);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartActivityFullImage(imgwebaddr + tgroup.GroupPhoto, false);
            }
        });
        imgPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchCall(tgroup.GroupPhone);
            }
        });
        imgIcePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchIcePhone(tvGroupIce.getText().toString());
            }
        });

    }

    /**
     * Same layout as ModeSubscribe, but the join goes through ConfirmJoinGroupPassive, which sends
     * the join request for passivew without adding the group to the local database.
     */
    private void ModeSubscribePassive() {
        tbFeaSec.setVisibility(View.GONE);
        butSOSLink.setVisibility(View.GONE);
        llr.setVisibility(View.VISIBLE);
        llw.setVisibility(View.GONE);
        cvMySet.setVisibility(View.GONE);
        cvStat.setVisibility(View.GONE);
        butSOSAdd.setVisibility(View.GONE);
        butSOSLink.setVisibility(View.GONE);
        llsc.setVisibility(View.VISIBLE);
        butSave.setVisibility(View.GONE);
        butCancel.setVisibility(View.GONE);
        butUnsubscr.setText(getString(R.string.agi_subscribe));
        butUnsubscr.setVisibility(View.VISIBLE);
        tvGroupDesc.setVisibility(View.VISIBLE);
        edGroupDesc.setVisibility(View.GONE);
        tvGroupAddr.setText(tgroup.GroupAddress);
        tvGroupPhone.setText(tgroup.GroupPhone);
        tvGroupIce.setText(tgroup.GroupIceIdentity);
        tvGroupDesc.setText(tgroup.GroupDescription);
        tvGroupAdmins.setText(ladmin);
        butUnsubscr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dbase db = new Dbase(ActivityGroupInfo.this);
                if(db.IsGroupExist(tgroup))
                {
                    AlertBox(getString(R.string.agi_joing), getString(R.string.agi_alreadyjoing), false);

                }else {
                    ConfirmJoinGroupPassive(tgroup);
                }
            }
        });
        tvGroupAdmins.setText(ladmin);
        butCP.setVisibility(View.GONE);
        butMembers.setVisibility(View.GONE);
        butKas.setVisibility(View.GONE);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartActivityFullImage(imgwebaddr + tgroup.GroupPhoto, false);
            }
        });
        imgPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchCall(tgroup.GroupPhone);
            }
        });
        imgIcePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchIcePhone(tvGroupIce.getText().toString());
            }
        });

    }

    /**
     * Create layout. Save fills tgroup from the edit fields and my profile, sets GroupType to
     * "PUBLIC", takes the photo name from imagefilenameonserver (empty if no upload set it), and
     * sends SvcAddGroup. The REQUEST_ADD_GROUP reply then supplies the GroupId.
     */
    private void ModeNew() {
        llFeedOnly.setVisibility(View.GONE);
        butSOSLink.setVisibility(View.GONE);
        tvGroupAdmins.setText(getString(R.string.agi_onlyu));
        butSOSAdd.setVisibility(View.GONE);
        butSOSLink.setVisibility(View.GONE);
        llr.setVisibility(View.GONE);
        llw.setVisibility(View.VISIBLE);
        cvMySet.setVisibility(View.GONE);
        llsc.setVisibility(View.VISIBLE);
        butSave.setVisibility(View.VISIBLE);
        butCancel.setVisibility(View.VISIBLE);
        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        butUnsubscr.setVisibility(View.GONE);
        tvGroupDesc.setVisibility(View.GONE);
        edGroupDesc.setVisibility(View.VISIBLE);
        cvStat.setVisibility(View.GONE);
        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressShow(getString(R.string.agi_creatingnewg));
                tgroup.GroupName = edGroupName.getText().toString();
                tgroup.GroupAddress = edGroupAddr.getText().toString();
                tgroup.GroupPhone = edGroupPhone.getText().toString();
                tgroup.GroupPhoto = imagefilenameonserver;
                tgroup.GroupIceIdentity = edGroupIce.getText().toString();
                tgroup.GroupDescription = edGroupDesc.getText().toString();
                ConfigStorage cfg = new ConfigStorage(ActivityGroupInfo.this);
                Warga w = cfg.GetMyProfile();
                tgroup.PICEmail = w.Email;
                tgroup.PICName =  w.Name;
                tgroup.Creator =  w.Name;
                tgroup.GroupType = "PUBLIC";
                MyService.SvcAddGroup(tgroup);
            }
        });
        if (tgroup.GroupPhoto != null && tgroup.GroupPhoto.length() > 7) {
            tvTouchere.setVisibility(View.GONE);
        } else
            tvTouchere.setVisibility(View.VISIBLE);

        // In this mode tapping the image shows a hint instead of starting the image picker.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowToast(getString(R.string.agi_createnewgimage));
            }
        });
        butCP.setVisibility(View.GONE);
        butMembers.setVisibility(View.GONE);
        butKas.setVisibility(View.GONE);
    }

    /**
     * Runs from MyTask and again from the delayed runnable in onCreate. It copies the feed-only
     * and mute flags from ConfigStorage into tgroup, loads my profile, counts members, reads my
     * admin flag and privacy from Dbase, and binds the layout views that the Mode* methods use.
     */
    private void PrepareAll() {
        ConfigStorage cfg = new ConfigStorage(this);

        int x = cfg.IsGroupFeedOnly(tgroup.GroupId);
        tgroup.IsFeedOnly = x;

        x = cfg.IsGroupMuteBriker(tgroup.GroupId);
        tgroup.IsMuteBriker = x;
        me = cfg.GetMyProfile();

        Dbase db = new Dbase(this);
        // The boolean argument is passed through to Dbase. Its effect on the count is decided
        // there.
        int dbcount = db.GetCountWargaInGroup(true,tgroup.GroupId);
        snummembe = Integer.toString(dbcount) + getString(R.string.agi_members);

        IsAdmin = db.IsMySelfAdminForThisGroup(tgroup.GroupId);


        llFeedOnly = findViewById(R.id.llFeedOnly);
        llr = findViewById(R.id.llGroupInfoReadOnly);
        llw = findViewById(R.id.llGroupInfoWrite);
        llsc = findViewById(R.id.llGroupInfoSaveCancel);
        tvGroupDesc = findViewById(R.id.tvGroupInfoDesc);
        tvGroupAddr = findViewById(R.id.tvGrpAddr);
        tvGroupPhone = findViewById(R.id.tvGrpPhone);
        tvGroupIce = findViewById(R.id.tvGrpIce);
        edGroupDesc = findViewById(R.id.edGroupinfoDesc);
        edGroupAddr = findViewById(R.id.edGrpAddress);
        edGroupPhone = findViewById(R.id.edGrpPhone);
        edGroupIce = findViewById(R.id.edGrpIce);
        edGroupName = findViewById(R.id.edGroupName);
        cvStat = findViewById(R.id.cvGroupInfoStat);
        cvMySet = findViewById(R.id.cvMySet);
        butSave = findViewById(R.id.butGroupInfoSave);
        butCancel = findViewById(R.id.butGroupInfoCancel);
        butUnsubscr = findViewById(R.id.butGroupInfoUnsubscribe);
        if(tgroup!=null) {
            sprivacy = db.GetMySelfPrivacyForThisGroup(tgroup.GroupId);
        }

    }

    /**
     * Yes stores the choice in currPrivacy and newprivacy, sends SvcUpdateWPGPrivacy with my WarId
     * and shows progress. The reply then writes the value locally. No re-checks the stored value
     * with isRadioEditing cleared, so that check() does not reopen this dialog, and then re-arms
     * it.
     */
    private void DialogConfirmPrivacy(final String mprivacy) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.agi_changeprivacy));
        builder.setMessage(getString(R.string.agi_surechangeprivacy));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        currPrivacy = mprivacy;
                        ConfigStorage cfg = new ConfigStorage(ActivityGroupInfo.this);
                        long mywargaid =  cfg.GetMyProfile().WarId;
                        MyService.SvcUpdateWPGPrivacy(mywargaid,tgroup.GroupId,currPrivacy);
                        ProgressShow("Updating...\nPlease wait.");
                        isRadioEditing=true;
                        newprivacy = mprivacy;

                    }
                });
        builder.setNegativeButton(getString(R.string.sno),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isRadioEditing = false;
                        if (sprivacy.equals("PRIVATE"))
                            radiog_privacy.check(R.id.radio_private);
                        else if (sprivacy.equals("PUBLIC"))
                            radiog_privacy.check(R.id.radio_public);
                        else if (sprivacy.equals("CARETAKER"))
                            radiog_privacy.check(R.id.radio_care);
                        isRadioEditing = true;
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Passes the image source, whether it is a local file, the group, and FORCE_ROTATE false to
     * the viewer.
     */
    private void StartActivityFullImage(String data, boolean isLocal) {
        Intent intent = new Intent(this, ActivityShowFullImage.class);
        intent.putExtra("Data", data);
        intent.putExtra("IsLocal", isLocal);
        intent.putExtra("TGROUP",tgroup);
        intent.putExtra("FORCE_ROTATE", false);
        startActivity(intent);
    }

    /**
     * Tries the store app's market URI first. Any exception, such as no app handling that scheme,
     * falls back to the web store page.
     */
    private void OpenStoreIntent() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "invision.com.icephone"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(i);
        } catch (Exception anfe) {
            Intent i = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + "invision.com.icephone"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(i);
        }
    }


    /**
     * Returns true when the external calling app was launched with extension ext and the fixed
     * domain, and false when it was not found and its store page was opened instead. A null launch
     * intent is turned into NameNotFoundException so that both cases share the catch path.
     */
    private boolean LaunchIcePhone(String ext) {

        logger.info("Launching.Icephone.");
        final PackageManager pm = getPackageManager();
        try {
            Intent launchIntent = pm.getLaunchIntentForPackage("invision.com.icephone");
            if (launchIntent == null) {
                throw new PackageManager.NameNotFoundException();
            }
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            launchIntent.putExtra("Extention", ext);
            launchIntent.putExtra("IpDomain", "voip.example");

            startActivity(launchIntent);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            // Not installed: open its store page instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=invision.com.icephone"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);

            return false;

        }
    }

    /**
     * On Android M and above, a missing CALL_PHONE grant triggers a permission request and no call
     * is placed, so the user has to tap again after granting. Older versions grant the permission
     * at install time, so the call is placed directly.
     */
    private void LaunchCall(String phone) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                //Asking request Permissions
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }else {
                startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phone)));
            }
        }else
        {
            startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phone)));
        }
    }

    /**
     * Only this screen's call-permission code is handled here. Any other code goes to the
     * superclass. An empty grantResults array counts as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:

                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Call Permission Granted..Please dial again.", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(this, "Call permission not granted", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    /**
     * Opens the tag writer in CREATE_CP mode with this group, using the application context.
     */
    private void StartWriteTagCPActivity() {

        Intent int_activitymain = new Intent(getApplicationContext(), ActivityWriteTag.class);
        int_activitymain.putExtra("MODE","CREATE_CP");
        int_activitymain.putExtra("TGROUP", tgroup);

        startActivity(int_activitymain);
    }

    /**
     * Admin rights are read fresh from the database rather than from the IsAdmin field.
     */
    private void CreateKas() {
        Dbase db = new Dbase(this);
        if(db.IsMySelfAdminForThisGroup(tgroup.GroupId))
            InputDlgEnterKasName();
        else {
            Snackbar.make(parent_view, getString(R.string.agi_nocash), Snackbar.LENGTH_SHORT).show();
        }

    }
    private Integer GetKasCount()
    {
        Dbase db = new Dbase(this);
        return db.GetKasCountByGroupId(tgroup.GroupId);
    }
    private void ViewKas() {
        ViewSelectKas();
    }
    private void ViewSelectKas() {
        ConfigStorage cfg = new ConfigStorage(this);
        final Warga me = cfg.GetMyProfile();
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGroupInfo.this);
        builder.setTitle(getString(R.string.agi_selectcash));
        final List<String> kasNames = new ArrayList<>();
        final Dbase db = new Dbase(this);
        boolean ifoundown = false;
        final List<Kas> kasList = db.GetListKasByGroupId(tgroup.GroupId);
        if(kasList!=null)
        {
            for(int i=0;i<kasList.size();i++)
            {
                kasNames.add(kasList.get(i).KasName);
                // KasWargaId is a string, so my numeric WarId is converted before comparing.
                if(kasList.get(i).KasWargaId.equals(Long.toString(me.WarId)))
                {
                    ifoundown = true;
                }
            }
        }

        final boolean finalIsabletocreatekas = db.IsMySelfAdminForThisGroup(tgroup.GroupId);
        if(finalIsabletocreatekas && !ifoundown)
            kasNames.add(getString(R.string.agi_createcash));

        builder.setItems(kasNames.toArray(new String[kasNames.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The create entry is recognised by its label text, not by its position.
                if(finalIsabletocreatekas && kasNames.get(which).equals(getString(R.string.agi_createcash))) {
                    InputDlgEnterKasName();
                    return;
                }


                if(kasList!=null)
                {
                    Kas k = kasList.get(which);
                    StartActivityKas(k);

                }
            }
        });

        AlertDialog levelDialog = builder.create();
        levelDialog.show();
    }

    /**
     * The account screen is opened through ActivityKas.navigate, which receives the account and
     * this group.
     */
    private void StartActivityKas(Kas a_k) {
        Intent intent = new Intent(this, ActivityKas.class);
        intent.putExtra("MODE", "ADD_TO_GROUP");
        ActivityKas.navigate(this, parent_view, a_k, tgroup);
    }

    public void ShowToast(String s)
    {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a join-approval group message whose sender is passivew in passive-subscribe mode and
     * me otherwise. The sender's Status is set to WAIT_GROUP_APPROVAL on that object. The message
     * is stored locally, the chat snippet refresh is flagged, and the message is sent to the group
     * through the service.
     */
    private void SendJoinChat() {

        ConfigStorage cfg = new ConfigStorage(this);
        Dbase dbm = new Dbase(this);

        //Create MessageDetails/Chat with this Folks.
        Warga myprof = cfg.GetMyProfile();
        MessageDetails msgDetails = new MessageDetails("MEMBER_JOIN_REQUEST_APPROVAL", "YES", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        String sReply = myprof.Name + getString(R.string.agi_needapproval);
        msgDetails.MsgText = sReply;

        if(mode==MODE_SUBSCRIBE_PASSIVE)
            msgDetails.WFrom = passivew;
        else
            msgDetails.WFrom = cfg.GetMyProfile();
        msgDetails.WFrom.Status = Constant.WAIT_GROUP_APPROVAL;

        msgDetails.WTo = null;
        msgDetails.IsOutgoing = "YES";
        msgDetails.XGroup = tgroup;
        msgDetails.GroupId = tgroup.GroupId;
        msgDetails.IsGroupMsg = "YES";

        // The timestamp is formatted as year-month-day 24-hour time in the device's default time
        // zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        String mydate = formatter.format(new Date());
        msgDetails.MsgDate = mydate;
        msgDetails.IsFile = "NO";
        msgDetails.FileStatus = MessageDetails.STATUS_DELIVERED;

        // The message is serialized before Json is assigned, so the stored JSON string does not
        // contain itself.
        Gson gson = new Gson();
        String json = gson.toJson(msgDetails);
        msgDetails.Json = json;

        logger.info("BuildMessage.json="+msgDetails.Json);

        dbm.AddChatMsg(msgDetails);

        cfg.SetRefreshSnippetNeeded(true);

        MyService.SvcFcmSendToGroup(msgDetails);
    }
    /**
     * Works like SendJoinChat but sends a MEMBER_WPG_CHANGE message from me naming the changed
     * member. It carries ssql, the UPDATE text built by HandleBroadcast for the member's new
     * properties.
     */
    private void SendPropertyChangeChat(Warga currw, String ssql) {

        ConfigStorage cfg = new ConfigStorage(this);
        Dbase dbm = new Dbase(this);

        //Create MessageDetails/Chat with this Folks.
        Warga myprof = cfg.GetMyProfile();
        MessageDetails msgDetails = new MessageDetails("MEMBER_WPG_CHANGE", "YES", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        String sReply = getString(R.string.agi_changedgp) + currw.Name;
        msgDetails.MsgText = sReply;

        msgDetails.WFrom = myprof;

        msgDetails.WTo = null;
        msgDetails.IsOutgoing = "YES";
        msgDetails.XGroup = tgroup;
        msgDetails.GroupId = tgroup.GroupId;
        msgDetails.IsGroupMsg = "YES";

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        String mydate = formatter.format(new Date());
        msgDetails.MsgDate = mydate;
        msgDetails.IsFile = "NO";
        msgDetails.FileStatus = MessageDetails.STATUS_DELIVERED;
        msgDetails.sSql = ssql;

        Gson gson = new Gson();
        String json = gson.toJson(msgDetails);
        msgDetails.Json = json;

        logger.info("BuildMessage.json="+msgDetails.Json);

        dbm.AddChatMsg(msgDetails);

        cfg.SetRefreshSnippetNeeded(true);

        MyService.SvcFcmSendToGroup(msgDetails);
    }

    /**
     * Walks every member of the group, including me, and appends the name of each whose property
     * record for a group with this group's name has IsAdmin "YES". A member with no property list
     * resets ladmin to "Owner", dropping any names appended so far.
     */
    private void GetAdmins()
    {
        Dbase db = new Dbase(this);
        List<Warga> childList = db.GetListWargaInGroupWithMe(tgroup.GroupId);
        if(childList!=null) {
            for (int i = 0; i < childList.size(); i++) {
                if (childList.get(i).ListWpg == null)
                    ladmin = "Owner";
                else {
                    for (int j = 0; j < childList.get(i).ListWpg.size(); ++j) {
                        // Records are matched by GroupName, not GroupId, so another group with the
                        // same name would also match.
                        if (childList.get(i).ListWpg.get(j).GroupName.equals(tgroup.GroupName)) {
                            if (childList.get(i).ListWpg.get(j).IsAdmin.equals("YES")) {
                                ladmin = ladmin + childList.get(i).Name + ", ";
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (NullPointerException e) {
            // Swallow the touch event if the view hierarchy is not ready.
        }
        // Returning false reports the swallowed event as not handled.
        return false;
    }

    /**
     * Below KitKat the generic content chooser is used, and from KitKat on the document picker for
     * openable images. Both report back under AFR_PICKIMAGE.
     */
    public void DoSelectImage() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.agi_selectimagep)), AFR_PICKIMAGE);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, AFR_PICKIMAGE);
        }

    }
    /**
     * Only RESULT_OK results are processed. Cancelled pickers and dialogs are ignored. Every
     * branch reads data, so each launched screen is expected to return an intent on success.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        File currFile;

        if (resultCode == RESULT_OK)
        {
            if (reqCode==AFR_PICKIMAGE){
                currImageURI=null;
                String display = "";
                currImageURI = data.getData();
                currMime = getContentResolver().getType(currImageURI);
                currImageUriString = currImageURI.toString();
                logger.info("Selected Current URI="+currImageURI.toString());
                logger.info("mime:type="+currMime);
                logger.info("currImageUriString="+currImageUriString);
                currFile = new File(currImageURI.toString());
                String path = currFile.getAbsolutePath();
                logger.info("path="+path);

                ConfigStorage cfg = new ConfigStorage(this);
                Warga grupsaya = cfg.GetMyProfile();

                if(currImageUriString.toString().startsWith("content://")){
                    logger.info("currImageUriString=content://");
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(currImageURI, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            display = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }else if(currImageUriString.toString().startsWith("file://")){
                    logger.info("currImageUriString=file:/");
                    display=currFile.getName();

                    Integer rndx = new Random().nextInt(100000000);
                    imagefilenameonserver = rndx.toString() + "_" + display;
                    currImageUriString = currFile.getPath();
                    logger.info("imagefilenameonserver="+imagefilenameonserver);
                    logger.info("currImageUriString="+currImageUriString);
                }

                logger.info("display="+display);


                // A null MIME type becomes "file/", which fails the image check, so nothing is
                // displayed or uploaded.
                if(currMime==null)
                    currMime="file/";
                if(currMime.contains("image/"))
                {
                    Bitmap bm = LoadPhoto(currImageUriString);
                    img.setImageBitmap(bm);


                    //Upload the image to the server.
                    String gprefix = "groupinfo";
                    String mygprefixemail = cfg.GetMyProfile().Email;
                    if(tgroup!=null&&tgroup.PICEmail!=null)
                    {
                        mygprefixemail = tgroup.PICEmail;
                    }
                    mygprefixemail = gprefix + "_" + mygprefixemail.replace('@', '_');
                    mygprefixemail = mygprefixemail.replace('.','-');
                    Integer rndx = new Random().nextInt(100000000);
                    imagefilenameonserver = mygprefixemail + rndx.toString() + ".jpg";
                    logger.info("[RESULT] imagefilenameonserver="+imagefilenameonserver);
                    logger.info("[RESULT] currImageUriString="+currImageUriString);

                    if(mode!=MODE_NEW) {
                        ProgressShow(getString(R.string.agi_updatingg));
                    }else
                    {
                        ProgressShow(getString(R.string.agi_updategprofilepic));
                    }
                    // Passes the local source, the name without extension, the server path under
                    // group_photo/ and the MIME type. The REQUEST_UPLOAD_FILE reply continues the
                    // flow.
                    MyService.SvcUploadFile(currImageUriString, mygprefixemail + rndx.toString(), "group_photo/" + imagefilenameonserver, currMime);

                }

            }
            else if (reqCode == AFR_SELECT_FRIEND)
            {
                ProgressShow(getString(R.string.agi_invitingw));
                currW = data.getExtras().getParcelable("WARGA");
                AddInviteWarga();

            }else if (reqCode==ARESULT_DLGINPUT_EMAILORNAME){
                String s = data.getStringExtra(ActivityInputDialog.RESULT_INPUT1);
                // Fewer than 3 characters, e.g. "ab", only shows a hint. A valid keyword starts a
                // search whose REQUEST_GET_LIST_WARGA_SEARCH reply opens the picker under
                // AFR_ADDSELECT_FRIEND.
                if(s!=null&&s.length()>=3)
                {
                    ProgressShow(getString(R.string.agi_searchw));
                    MyService.SvcGetListWargaByKeyword(Constant.RECEIVER_ACTIVITYID_GROUPINFO, s);
                }else
                    ShowToast(getString(R.string.agi_plsenterthreekeywd));

            }else if(reqCode==AFR_ADDSELECT_FRIEND)
            {
                ProgressShow(getString(R.string.agi_invitingw));
                currW = data.getExtras().getParcelable("WARGA");
                AddInviteWarga();

            }else if(reqCode==ARESULT_DLGINPUT_KASNAME)
            {
                // The new account is owned by me and belongs to this group. currKas keeps it until
                // the REQUEST_ADD_KAS reply supplies its KasId.
                ProgressShow(getString(R.string.agi_creatingcash));
                Kas k = new Kas();
                ConfigStorage cfg = new ConfigStorage(this);
                k.KasWargaId = Long.toString(cfg.GetMyProfile().WarId);
                k.KasGroupId = tgroup.GroupId;
                k.KasName = data.getExtras().getString(RESULT_INPUT1);
                currKas = k;
                MyService.SvcAddKas(k);
            }else if(reqCode==ARESULT_DLGINPUT_MEMBER)
            {
                // currWpg is updated whenever a record comes back, but the update is sent only
                // when both the record and the member are present. The member's WarId is written
                // into the record's WargaId first.
                WargaPropGroup wpg = data.getExtras().getParcelable(RESULT_WPG);
                if(wpg!=null)
                    currWpg =wpg;
                currW = data.getExtras().getParcelable("WARGA");
                if(currW!=null&&wpg!=null)
                {
                    wpg.WargaId = Long.toString(currW.WarId);
                    SetWPGWarga(currW,wpg);
                }

            }else if(reqCode==ARESULT_DLGINPUT_GROUP)
            {
                // Group search needs at least 3 characters. The term is kept in sSearchGroupName
                // for the not-found message.
                String s = data.getStringExtra(ActivityInputDialog.RESULT_INPUT1);
                if(s!=null&&s.length()>=3) {
                    sSearchGroupName = s;
                    SearchGroup(sSearchGroupName);

                }else
                    ShowToast(getString(R.string.m_plsenterchars));
            }else if(reqCode==AFR_SOSLINKRESULT)
            {
                // The local variable hides the field: it is the group picked in the search screen,
                // while this.tgroup is the group shown here. The two are linked by one request,
                // and pd stays up until the REQUEST_SOSLINK reply.
                TGroup tgroup = data.getExtras().getParcelable("TGROUP");
                MyService.SvcSOSLinkGroup(this.tgroup,tgroup);
                if (pd == null) {
                    pd = new ProgressDialog(this);
                }
                pd.setMessage("Processing...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }
        }
    }

    public void SearchGroup(String s) {
        if (pd == null) {
            pd = new ProgressDialog(this);
        }
        pd.setMessage(getString(R.string.m_searchingg));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
        sSearchGroupName = s;
        // The search term is put inside a LIKE pattern with each single quote doubled, so a'b
        // becomes WHERE GroupName LIKE '%a''b%'. The REQUEST_GET_LIST_GROUP_SEARCH reply opens the
        // result list.
        MyService.SvcGetListTGroupSearchEx("WHERE GroupName LIKE '%"+s.replace("'", "''")+"%'");
    }

    /**
     * Sends the member's property record to the server. On an OK reply HandleBroadcast announces
     * the change to the group.
     */
    private void SetWPGWarga(Warga currw, WargaPropGroup currwpg) {
        ProgressShow(getString(R.string.agi_updating));
        MyService.SvcUpdateWPG(currwpg);
    }

    /**
     * Stores an outgoing invite record (me, the chosen member, this group and the group-invite
     * message code) in ConfigStorage and queues it for sending. A delivered reply removes the
     * stored record by the UID returned in Data1.
     */
    private void AddInviteWarga()
    {
        ConfigStorage cfg = new ConfigStorage(this);
        Wfromto wfromto = new Wfromto();
        wfromto.WFrom = cfg.GetMyProfile();
        wfromto.WTo = currW;
        wfromto.WGroup = tgroup;
        wfromto.MessageCode = FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE_GROUP;
        cfg.AddFL(wfromto, "OUT");
        MyService.QueueToFcmManager(wfromto);
    }

    private Bitmap LoadPhoto(String a_photUrl)
    {

        // "NOTHING" is a sentinel for no photo. The result is null for it, for an undecodable
        // image, or after a logged IOException.
        if (!a_photUrl.equals("NOTHING")) {
            Uri photo = Uri.parse(a_photUrl);

            try {
                Bitmap bm = MyUtils.GetCorrectlyOrientedImage(this, photo, "URI");
                if (bm != null)
                    return bm;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    @Override
    public void onBackPressed()
    {
        // The progress dialog is dismissed before leaving so that it does not outlive this window.
        if(progress!=null)
        {
            progress.dismiss();
            progress=null;
        }
        super.onBackPressed();
    }

    /**
     * Home goes back. Send-message shows a snackbar in subscribe mode and otherwise only consumes
     * the click. Add-member is refused in subscribe mode, offers the invite choice to admins and
     * shows a refusal to others, then falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        } else if (item.getItemId() == R.id.action_grpinfo_sendmessage) {
            if (mode == MODE_SUBSCRIBE) {
                Snackbar.make(parent_view, getString(R.string.agi_chatdisabled), Snackbar.LENGTH_SHORT).show();
            }
            return true;

        } else if (item.getItemId() == R.id.action_grpinfo_addmember) {
            if (mode == MODE_SUBSCRIBE) {
                Snackbar.make(parent_view, getString(R.string.agi_cannotaddmember), Snackbar.LENGTH_SHORT).show();
                return true;
            }
            if (new Dbase(this).IsMySelfAdminForThisGroup(tgroup.GroupId))
                SelectFriendOrEnterEmail();
            else
                AlertBox(getString(R.string.agi_addgmember), getString(R.string.agi_sorrynotadmin), false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_group_info, menu);
        // Both group actions are hidden for non-members in subscribe mode and for a group that has
        // not been created yet.
        if (mode == MODE_SUBSCRIBE || mode == MODE_NEW) {
            menu.findItem(R.id.action_grpinfo_sendmessage).setVisible(false);
            menu.findItem(R.id.action_grpinfo_addmember).setVisible(false);
        }
        return true;
    }

    /**
     * The chosen member comes back under AFR_SELECT_FRIEND and is invited through AddInviteWarga.
     */
    private void StartSelectFriend() {

        Intent intent = new Intent(this, ActivitySelectFriend.class);
        intent.putExtra("MODE","ADD_TO_GROUP");
        intent.putExtra("TGROUP",tgroup);
        startActivityForResult(intent,AFR_SELECT_FRIEND);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering and unbinding here pairs with the register and bind in onResume. Replies
        // that arrive while the screen is paused are not handled by this screen.
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        registerReceiver(MySvcReceiver,svcfilter);

        Intent intent =new Intent(this, NetService.class);
        bindService(intent, mConnection,Context.BIND_AUTO_CREATE);
    }

    private void Prepare()
    {
        MySvcReceiver = new MyServiceBroadcastReceiver();
        svcfilter = new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    /**
     * Does nothing until the service is bound. The start intent tells the service not to run its
     * start routine and names this screen as the originator.
     */
    public void StartMyService(boolean isflaginservice)
    {
        if(MyService!=null) {
            Intent myIntent = new Intent(this, NetService.class);
            myIntent.putExtra("STARTROUTINE", false);
            myIntent.putExtra(Constant.EXTRA_ORIGINATOR,Constant.RECEIVER_ACTIVITYID_GROUPINFO);
            startService(myIntent);
        }
    }

    private void HandleBroadcast(BroadcastData bd)
    {
        // pd is dismissed for any incoming reply, before the null checks, so a search or SOS
        // spinner closes even on a reply meant for another request.
        if(pd!=null)
        {
            pd.dismiss();
        }
        BroadcastData brr = bd;
        if(brr==null) {
            return;
        }
        ReqResp rr = brr.rr;
        // Null replies and the service-ready notice are ignored. Each reply is then checked
        // against every request code below in turn.
        if(rr==null||rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY))
            return;

        logger.info("BCAST.rr.ReqCode=" + rr.ReqCode);
        Dbase db = new Dbase(this);

        if(rr.ReqCode.equals(Constant.REQUEST_REMOVE_FROMGROUP))
        {
            ProgressHide();
            if(rr.RespCode.equals("OK"))
            {
                AlertBox(getString(R.string.passive_removeok), getString(R.string.ssuccess), false);
                // The local link is deleted using the ids carried in the reply, and the member
                // lists are flagged for refresh.
                db.DeleteLinkGroup(rr.NewInsertId,rr.Data1,true);

                ConfigStorage cfg = new ConfigStorage(this);
                cfg.SetRefreshWargaNeeded(true);
            }else
            {
                AlertBox(getString(R.string.m_removew), getString(R.string.agi_failtry), false);
            }
        }

        if(rr.ReqCode.equals(Constant.REQUEST_ADD_PASSIVEUSERS))
        {
            ProgressHide();
            if(rr.RespCode.equals("OK"))
            {
                ConfigStorage cfg = new ConfigStorage(this);
                cfg.SetRefreshWargaNeeded(true);
                Warga x = new Warga();
                // NewInsertId must be a decimal number, since Long.parseLong throws otherwise. The
                // local row uses the held name and generated email, "EMPTY" as the photo and my
                // email in FCMID, and it is linked to the group as MEMBER_PSV.
                x.WarId = Long.parseLong(rr.NewInsertId);
                x.Name = sNewPassiveName;
                x.Email = sNewPassiveEmail;
                x.Photo = "EMPTY";
                x.FCMID = cfg.GetMyProfile().Email;
                db.AddWarga(x);

                db.AddLinkGroup(Long.toString(x.WarId), tgroup.GroupId, "MEMBER_PSV", false, "NO", "NO");
                AlertBox(getString(R.string.but_createpassiveusers) , getString(R.string.ssuccess), true);
            }else
                AlertBox(getString(R.string.but_createpassiveusers),getString(R.string.sfail),false);
        }

        if(rr.ReqCode.equals(Constant.REQUEST_LEAVE_GROUP))
        {
            ProgressHide();
            if(rr.RespCode.equals("OK"))
            {
                // In passive read mode it is passivew who left, so my local group entry is kept. A
                // non-OK leave reply only hides the progress dialog.
                if(mode==MODE_READ_PASSIVE)
                {
                    AlertBox(getString(R.string.agi_leaveg), getString(R.string.ssuccess), true);
                    return;
                }
                if(db.IsGroupExist(tgroup))
                {
                    ConfigStorage sto = new ConfigStorage(this);
                    db.RemoveGroup(tgroup, sto.GetMyProfile());
                    sto.SetRefreshGroupNeeded(true);
                    sto.SetRefreshWargaNeeded(true);
                }
                AlertBox(getString(R.string.agi_leaveg), getString(R.string.ssuccess), true);

            }
        }
        if(rr.ReqCode.equals(Constant.REQUEST_UPDATEGROUPINFO))
        {
            ProgressHide();
            if(rr.RespCode.equals("OK"))
            {
                AlertBox(getString(R.string.agi_updateg), getString(R.string.ssuccess), true);
                // tgroup already holds the edited values from Save, so the local copy is updated
                // with what was sent. The success dialog closes the screen.
                db.UpdateGroup(tgroup);
                IsDataChanged=true;

                ConfigStorage cfg = new ConfigStorage(this);
                cfg.SetRefreshGroupNeeded(true);

            }else
                AlertBox(getString(R.string.agi_updateg), getString(R.string.afd_updfail), false);
        }

        if(rr.ReqCode.equals(Constant.REQUEST_UPLOAD_FILE))
        {
            //Image upload finished
            if (rr.RespCode.equals("OK"))
            {
                // Outside new mode, the main thread waits 500 ms and then Save sends the group
                // with the new photo name, and that reply comes back as REQUEST_UPDATEGROUPINFO.
                // In new mode the photo name is only kept for the later create request.
                tgroup.GroupPhoto = imagefilenameonserver;
                if(mode!=MODE_NEW) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Save(tgroup);
                }else
                {
                    ProgressHide();

                    AlertBox(getString(R.string.afd_profpic), getString(R.string.agi_plsenteraddi), false);

                }

            }else
            {
                ProgressHide();
                AlertBox(getString(R.string.agi_grouppp), getString(R.string.afd_updfail), false);
            }
        }

        if(rr.ReqCode.equals(Constant.REQUEST_ADD_GROUP))
        {
            ProgressHide();
            if(rr.RespCode.equals("OK"))
            {
                AlertBox(getString(R.string.agi_createnewg) , getString(R.string.ssuccess), true);
                // The server's new id becomes the GroupId, and the group is added locally only if
                // it is not stored already.
                tgroup.GroupId = rr.NewInsertId;
                if(!db.IsGroupExist(tgroup))
                    db.AddGroup(tgroup,false);
                IsDataChanged=true;
                ConfigStorage cfg = new ConfigStorage(this);
                cfg.SetRefreshGroupNeeded(true);

            }else
                AlertBox(getString(R.string.agi_createnewg) ,getString(R.string.agi_failtry), false);
        }

        // Opens the friend picker in ADD_FRIEND mode whatever the response code is.
        if (rr.ReqCode.equals(Constant.REQUEST_GET_LIST_WARGA_SEARCH)) {
            ProgressHide();
            Intent intent = new Intent(this, ActivitySelectFriend.class);
            intent.putExtra("MODE","ADD_FRIEND");
            startActivityForResult(intent,AFR_ADDSELECT_FRIEND);

        }

        if(rr.ReqCode.equals(Constant.EVENT_INCOMING_FRIEND_INVITE_GROUP))
        {
            //ignore
        }

        if(rr.ReqCode.equals(Constant.REQUEST_UPDATEWPG))
        {
            ProgressHide();

            if(!rr.RespCode.equals("OK"))
            {
                AlertBox(getString(R.string.agi_memberpropupd),getString(R.string.agi_failtry),false);
                return;
            }
            AlertBox(getString(R.string.agi_memberpropupd),getString(R.string.ssuccess),false);
            //Build MessageDetails and Send it to this GROUP.
            String ssql = "UPDATE LinkGroup SET WargaId="+currW.WarId+",GroupId="+currWpg.GroupId;
            ssql += ",Position='"+sqlText(currWpg.Position)+"',IsAdmin='"+sqlText(currWpg.IsAdmin)+"',IsCanAddGuest='"+sqlText(currWpg.IsCanAddGuest)+"',IsCanPatrol='"+sqlText(currWpg.IsCanPatrol)+"'";
            ssql += " WHERE WargaId=" + currW.WarId +" AND GroupId="+currWpg.GroupId;
            SendPropertyChangeChat(currW,ssql);
        }

        if(rr.ReqCode.equals(Constant.REQUEST_SEND_FCM_WFROMTO_INVITE_GROUP))
        {
            ProgressHide();

            // This reply is judged by STATUS_DELIVERED rather than "OK". Only a delivered invite
            // removes the stored outgoing record.
            if(rr.RespCode.equals(MessageDetails.STATUS_DELIVERED))
            {
                ConfigStorage cfg = new ConfigStorage(this);
                cfg.RemoveFLByUID(rr.Data1);
                AlertBox(
                        getString(R.string.agi_invitetog)
                        , getString(R.string.ssuccess), false);

            } else {
                AlertBox(
                        getString(R.string.agi_invitetog)
                        ,
                        getString(R.string.agi_failtry)
                        , false);
            }
        }

        if(rr.ReqCode.equals(Constant.REQUEST_ADD_KAS))
        {
            ProgressHide();
            if(rr.RespCode.equals("OK"))
            {
                // The new account gets its server id before being stored. The count is then
                // re-read, and the local string here holds the cash text and hides the
                // member-count field of the same name.
                currKas.KasId = rr.NewInsertId;
                db.AddKas(currKas);

                AlertBox(getString(R.string.agi_createcash), getString(R.string.ssuccess), false);
                numkas = db.GetKasCountByGroupId(tgroup.GroupId);
                String snummembe = numkas + getString(R.string.agi_cashacc);
                tvKasInfo.setText(snummembe);
            }else
            {
                AlertBox(getString(R.string.agi_createcash), getString(R.string.agi_failtry), false);
            }
        }

        if(rr.ReqCode.equals(Constant.REQUEST_UPDATEWPG_PRIVACY))
        {
            ProgressHide();
            if(rr.RespCode.equals("OK"))
            {
                ConfigStorage cfg = new ConfigStorage(this);
                // On OK the value sent (currPrivacy) is written locally and becomes sprivacy. On
                // failure the radio goes back to the stored value with isRadioEditing cleared, so
                // the rollback does not ask again.
                db.UpdateLinkGroupPrivacy(Long.toString(cfg.GetMyProfile().WarId),tgroup.GroupId,currPrivacy);
                AlertBox(getString(R.string.agi_changeprivacy), getString(R.string.ssuccess), false);
                sprivacy = newprivacy;
            }
            else
            {
                AlertBox(getString(R.string.agi_changeprivacy),getString(R.string.agi_failtry),false);
                isRadioEditing = false;
                if (sprivacy.equals("PRIVATE"))
                    radiog_privacy.check(R.id.radio_private);
                else if (sprivacy.equals("PUBLIC"))
                    radiog_privacy.check(R.id.radio_public);
                else if (sprivacy.equals("CARETAKER"))
                    radiog_privacy.check(R.id.radio_care);
                isRadioEditing = true;
            }
        }

        if(rr.ReqCode.equals(Constant.REQUEST_GET_LIST_GROUP_SEARCH))
        {
            // On OK the search screen opens in mode 2 and its choice returns under
            // AFR_SOSLINKRESULT. An ErrorCode of NO_DATA shows the not-found message with the
            // search term, and anything else a busy-network message.
            if(rr.RespCode.equals("OK"))
            {
                logger.info("Got Group Search Result.");
                Intent intent = new Intent(getApplicationContext(), ActivityGroupSearch.class);
                intent.putExtra("MODE",2);
                startActivityForResult(intent,AFR_SOSLINKRESULT);

            }else if(rr.ErrorCode.equals("NO_DATA")) {

                AlertBox(getString(R.string.m_gnotfound) ,
                        getString(R.string.m_couldnot) + sSearchGroupName+getString(R.string.m_onrepo)
                        , false);
            }else
            {
                AlertBox(getString(R.string.ssysfail), getString(R.string.snetbusy), false);
            }
        }


        if(rr.ReqCode.equals(Constant.REQUEST_SOSLINK))
        {

            if(rr.RespCode.equals("OK"))
            {
                AlertBox(getString(R.string.agi_soslinkok) ,
                        getString(R.string.agi_soslinkok_desc), false);
            }else if(rr.RespCode.equals("ERROR") && rr.ErrorCode.equals("EXIST_DATA")) {
                AlertBox(getString(R.string.agi_soslinkexist) ,
                        getString(R.string.agi_soslinkexistdesc), false);
            }else
            {
                AlertBox(getString(R.string.ssysfail), getString(R.string.snetbusy), false);
            }
        }

        if(rr.ReqCode.equals(Constant.REQUEST_GET_LIST_GROUPSOSLINK))
        {

            // On OK the dialog reads the links from the local database.
            if(rr.RespCode.equals("OK"))
            {
                DialogShowSOSLink();
            }else if(rr.ErrorCode.equals("NO_DATA")) {
                ShowToast("No Data Found");
            }else
            {
                AlertBox(getString(R.string.ssysfail), getString(R.string.snetbusy), false);
            }
        }

        if(rr.ReqCode.equals(Constant.REQUEST_APPROVESOSLINK))
        {

            if(rr.RespCode.equals("OK"))
            {
                AlertBox(getString(R.string.agi_soslinkapprove) ,
                        getString(R.string.agi_soslinkapprovedesc), false);
            }else if(rr.RespCode.equals("NO_DATA")) {
                ShowToast("No Data Found");
            }else
            {
                AlertBox(getString(R.string.ssysfail), getString(R.string.snetbusy), false);
            }
        }

    }


    /**
     * String.valueOf turns null into the text "null", and each single quote is doubled, e.g. a'b
     * becomes a''b.
     */
    private static String sqlText(Object value)
    {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * IsDataChanged is cleared before the request. The OK reply for REQUEST_UPDATEGROUPINFO sets
     * it again and closes the screen.
     */
    public void Save(TGroup grup)
    {
        ProgressShow(getString(R.string.agi_updating));
        IsDataChanged=false;
        MyService.SvcUpdateGroupInfo(grup);
    }

    private void SelectFriendOrEnterEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.agi_invitetog));

        final String[] items = {getString(R.string.agi_selfromwarga), getString(R.string.agi_wargbyemail)};

        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item) {
                // Item 0 opens the friend picker and item 1 the email or name input dialog.
                switch(item) {
                    case 0: {
                        StartSelectFriend();
                        break;
                    }
                    case 1: {
                        InputDlgEnterWarga();
                        break;
                    }
                }
            }//end onclick()

        }); //end setitems

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * The typed keyword comes back under ARESULT_DLGINPUT_EMAILORNAME and starts a member search.
     */
    private void InputDlgEnterWarga() {
        Intent int_activityinput = new Intent(this, ActivityInputDialog.class);
        int_activityinput.putExtra("TITLE", getString(R.string.agi_invitewtog));
        int_activityinput.putExtra("BUTSAVE_TEXT", "OK");
        int_activityinput.putExtra("EDTXT1_HINT", getString(R.string.pff_enteremailorname));
        int_activityinput.putExtra("CB_ISADMIN", true);
        startActivityForResult(int_activityinput, ARESULT_DLGINPUT_EMAILORNAME);
    }

    /**
     * The typed name comes back in RESULT_INPUT1 under ARESULT_DLGINPUT_KASNAME.
     */
    private void InputDlgEnterKasName() {
        Intent int_activityinput = new Intent(this, ActivityInputDialog.class);
        int_activityinput.putExtra("TITLE", getString(R.string.agi_createcash));
        int_activityinput.putExtra("BUTSAVE_TEXT", "OK");
        int_activityinput.putExtra("EDTXT1_HINT", getString(R.string.agi_enteraccname));
        int_activityinput.putExtra("CB_ISADMIN", false);
        startActivityForResult(int_activityinput, ARESULT_DLGINPUT_KASNAME);
    }

    /**
     * Changes to a member's properties come back under ARESULT_DLGINPUT_MEMBER.
     */
    private void ShowMembers() {
        Intent intent = new Intent(this, ActivitySelectFriend.class);
        intent.putExtra("MODE","SHOW_MEMBERS");
        intent.putExtra("TGROUP",tgroup);
        startActivityForResult(intent,ARESULT_DLGINPUT_MEMBER);
    }

    private void RequestSOSLink() {

        GroupSelect();

    }

    /**
     * The typed keyword comes back under ARESULT_DLGINPUT_GROUP and starts the group search that
     * leads to an SOS link request.
     */
    public void GroupSelect() {
        Intent int_activityinput = new Intent(getApplicationContext(), ActivityInputDialog.class);
        int_activityinput.putExtra("TITLE", "Search Group");
        int_activityinput.putExtra("BUTSAVE_TEXT", "OK");
        int_activityinput.putExtra("EDTXT1_HINT", "Enter keywords");
        int_activityinput.putExtra("CB_ISADMIN", false);
        startActivityForResult(int_activityinput, ARESULT_DLGINPUT_GROUP);
    }

    private void CreatePassiveUsers(String a_newname) {
        //The generated address is stored locally once the server accepts the passive user.
        sNewPassiveName = a_newname;
        String simgname = tgroup.GroupName.trim();
        if(simgname.length()>5)
            simgname = simgname.substring(0,4);
        Integer rnd = new Random().nextInt(5000);
        sNewPassiveEmail = "uPSV" + new SimpleDateFormat("HHmmss", Locale.getDefault()).format(new Date()) + rnd.toString() + "@" + simgname + ".com";
        // The random part is below 5000 and is added after the time. Spaces are removed, so a
        // short name such as "Rt 5" becomes "Rt5" in the domain.
        sNewPassiveEmail = sNewPassiveEmail.replace(" ","");                                                                     //Format: uPSVHHMMSS@...

        ProgressShow(getString(R.string.ssaving));
        MyService.SvcAddPassiveUsers(a_newname,sNewPassiveEmail,tgroup.GroupId);
    }


    /**
     * Lists the group's passive users by name in the same order as allwarga, so a tap's index
     * picks the matching WarId. A null list shows a toast and no dialog.
     */
    private void DialogViewPassiveUsers() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGroupInfo.this,R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.passive_removedlg));
        final List<String> kasNames = new ArrayList<>();
        final Dbase db = new Dbase(this);

        final List<Warga> allwarga = db.GetListPassiveWargaInGroup(tgroup.GroupId);
        if(allwarga==null)
        {
            ShowToast("No Data");
            return;
        }
        for (int i = 0; i < allwarga.size(); i++) {
                kasNames.add(allwarga.get(i).Name);
        }

        builder.setItems(kasNames.toArray(new String[kasNames.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ConfirmRemovePassive(kasNames.get(which),allwarga.get(which).WarId);

            }
        });

        AlertDialog levelDialog = builder.create();
        levelDialog.show();
    }

    /**
     * Yes sends the removal request, and the REQUEST_REMOVE_FROMGROUP reply updates the local
     * link.
     */
    private void ConfirmRemovePassive(String a_name, final long a_warid) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

        builder.setTitle("Confirm Remove Passive User");
        builder.setMessage(getString(R.string.passive_removeconfirm)+"'"+a_name+"' ?");
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ProgressShow(getString(R.string.ssaving));
                        MyService.SvcRemovePassiveUserFromGroup(tgroup.GroupId,a_warid);
                    }
                });
        builder.setNegativeButton(getString(R.string.sno),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        android.app.AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Refuses up front when the group's passive user quota is full. Otherwise it asks for a name
     * in an EditText wrapped in a FrameLayout, whose 40-pixel margins pad it inside the dialog.
     * Names shorter than 3 characters are rejected.
     */
    private void DialogInputName() {
        Dbase db = new Dbase(this);
        if(db.IsPassiveUsersFull(tgroup.GroupId))
        {
            AlertBox("Passive Users Full","Sorry Passive Users for this group is full.",false);
            return;
        }
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);

        alert.setTitle("Enter Name of the Passive User");
        alert.setMessage(getString(R.string.passiveusage));

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 40;
        params.rightMargin = 40;
        params.topMargin = 40;
        params.bottomMargin = 40;
        input.setLayoutParams(params);
        container.addView(input);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        alert.setView(container);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if(value.length()>=3)
                CreatePassiveUsers(value);
                else
                    AlertBox("Name Not Valid","Should at least 3 characters",false);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }


    /**
     * Ignores intents without extras, missing broadcast data, an empty recipient, and replies
     * addressed to another screen.
     */
    public class MyServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if(bd!=null) {
                    if (bd.to.isEmpty())
                        return;

                    if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_GROUPINFO)) {
                        HandleBroadcast(bd);
                    }
                } else
                    logger.info("BCAST.bd.NULL");
            }
        }
    }

    /**
     * With isgoback true, OK also dismisses the progress dialog and goes back, which closes this
     * screen.
     */
    private void AlertBox(String title, String message, final boolean isgoback) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if(isgoback)
                        {
                            if(progress!=null)
                            {
                                progress.dismiss();
                                progress=null;
                            }
                            onBackPressed();
                        }

                    }
                });

        android.app.AlertDialog alert11 = builder.create();
        alert11.show();

    }


    /**
     * The dialog text uses agrup, but the leave request sends the tgroup field, together with
     * passivew in passive read mode or null otherwise.
     */
    private void ConfirmLeaveGroup(final TGroup agrup) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.agi_leaveg));
        builder.setMessage(getString(R.string.agi_sureleaveg) + agrup.GroupName + "' ?");
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if(mode==MODE_READ_PASSIVE)
                            MyService.SvcLeaveGroup(Constant.RECEIVER_ACTIVITYID_GROUPINFO, tgroup, passivew);
                        else
                            MyService.SvcLeaveGroup(Constant.RECEIVER_ACTIVITYID_GROUPINFO, tgroup, null);

                    }
                });

        builder.setNegativeButton(getString(R.string.sno),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        android.app.AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * If the group is not stored locally, it is saved with the pending-outgoing join type, the
     * group list is flagged for refresh, and the join request is sent as a group message. A
     * RESTRICTED join mode shows the must-wait message, and other modes show success. Both
     * messages close the screen.
     */
    private void ConfirmJoinGroup(final TGroup aGrup) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.agi_joing));
        builder.setMessage(getString(R.string.agi_surejoing) + aGrup.GroupName + "' ?");
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        Dbase db = new Dbase(ActivityGroupInfo.this);
                        if (!db.IsGroupExist(tgroup)) {
                            tgroup.GroupType = Constant.GROUP_JOIN_PENDING_OUTGOING;
                            db.AddGroup(tgroup, true);
                            ConfigStorage config = new ConfigStorage(ActivityGroupInfo.this);
                            config.SetRefreshGroupNeeded(true);
                            SendJoinChat();
                        }

                        if(tgroup.GroupJoinMode.equals("RESTRICTED"))
                            AlertBox(getString(R.string.agi_joing), getString(R.string.agi_mustwait), true);
                        else
                            AlertBox(getString(R.string.agi_joing), getString(R.string.ssuccess), true);
                    }
                });

        builder.setNegativeButton(getString(R.string.sno),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        android.app.AlertDialog alert11 = builder.create();
        alert11.show();
    }


    /**
     * Sends only the join message for passivew. Unlike ConfirmJoinGroup, it leaves the local group
     * table unchanged.
     */
    private void ConfirmJoinGroupPassive(final TGroup aGrup) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.agi_joing));
        builder.setMessage(getString(R.string.agi_surejoing) + aGrup.GroupName + "' ?");
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SendJoinChat();
                        if(tgroup.GroupJoinMode.equals("RESTRICTED"))
                            AlertBox(getString(R.string.agi_joing), getString(R.string.agi_mustwait), true);
                        else
                            AlertBox(getString(R.string.agi_joing), getString(R.string.ssuccess), true);
                    }
                });

        builder.setNegativeButton(getString(R.string.sno),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        android.app.AlertDialog alert11 = builder.create();
        alert11.show();
    }


    /**
     * Reuses one dialog: it is created on first use, and later calls only change the message and
     * show it again.
     */
    private void ProgressShow(String a_caption)
    {
        if(progress==null) {
            progress = new ProgressDialog(this);
            progress.setMessage(a_caption);
            progress.show();
        }
        else
        {
            progress.setMessage(a_caption);
            progress.show();
        }

    }

    /**
     * Hides rather than dismisses, so ProgressShow can show the same dialog again. onDestroy
     * dismisses it for good.
     */
    private void ProgressHide()
    {
        if(progress!=null)
            progress.hide();
    }

    @Override
    protected void onDestroy() {
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    /**
     * The displayed-URI list is static and synchronized, so it is shared by every instance in the
     * process. The 500 ms fade-in plays only the first time each URI finishes loading.
     */
    private static class ImageDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                if (!displayedImages.contains(imageUri)) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);

                }

            }
        }
    }

    /**
     * Reads every SOS link stored locally. Links for other groups are shown as "___" so that list
     * positions stay equal to indices into links, and taps on those placeholders are ignored. A
     * null list shows a toast and an empty dialog.
     */
    private void DialogShowSOSLink() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.m_sosgrouplist) );

        final List<String> names = new ArrayList<>();
        final Dbase db = new Dbase(this);
        final List<SOSGroupLink> links = db.GetListSOSLinkGroup();

        if(links!=null)
        {
            for(int i=0;i<links.size();i++)
            {
                if(links.get(i).EGroupId.equals(tgroup.GroupId))
                    names.add(links.get(i).GroupName + " - " + links.get(i).Status);
                else     //Placeholder keeps list positions aligned with links.
                    names.add("___");
            }
        }else
            ShowToast("NO DATA");

        builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if(!names.get(which).equals("___"))
                {
                    ProcessSOSLink(links.get(which));
                }
            }
        });

        AlertDialog levelDialog = builder.create();
        levelDialog.show();
    }

    private void ProcessSOSLink(SOSGroupLink sosGroupLink) {

        // Only "NEED APPROVAL" leads to an action, the approval dialog. "PENDING" and any other
        // status only show a toast.
        if(sosGroupLink.Status.equals("NEED APPROVAL"))
        {
            DialogConfirmSOSLink(sosGroupLink.ELinkedGroupId, sosGroupLink.GroupName);
        }else if(sosGroupLink.Status.equals("PENDING"))
        {
            ShowToast("Still waiting for approval");
        }else
            ShowToast("No Action");

    }

    /**
     * Yes shows pd and sends the approval for the linked group id. The REQUEST_APPROVESOSLINK
     * reply closes pd and reports the result. No just closes the dialog.
     */
    private void DialogConfirmSOSLink(final String a_grupid, final String a_grupname) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.m_soslinkconfirm));
        builder.setMessage("for group : "+ a_grupname);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        if (pd == null) {
                            pd = new ProgressDialog(ActivityGroupInfo.this);
                        }
                        pd.setMessage("Processing...");
                        pd.setCancelable(false);
                        pd.setIndeterminate(true);
                        pd.show();
                        MyService.SvcSOSLinkGroupApprove(tgroup,a_grupid);
                    }
                });
        builder.setNegativeButton(getString(R.string.sno),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }



}
