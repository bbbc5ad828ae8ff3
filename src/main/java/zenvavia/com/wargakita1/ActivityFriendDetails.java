package zenvavia.com.wargakita1;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.log4j.Logger;

import java.util.Random;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.fragment.FriendAboutFragment;
import zenvavia.com.wargakita1.fragment.FriendPhotosFragment;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaInOut;
import zenvavia.com.wargakita1.utils.ALogger;

/**
 * A person's profile: photo, FriendAboutFragment above FriendPhotosFragment. Saves go through
 * NetService and come back on RECEIVER_ACTIVITYID_MYPROFILE.
 */
public class ActivityFriendDetails extends AppCompatActivity {
    public static String KEY_FRIEND = "com.app.sample.social.FRIEND";
    public static String KEY_GROUP = "com.app.sample.social.GROUP";
    private static String imgwebaddr = "https://files.example/nwargakita/warga_photo/";
    int AFR_PICKIMAGE = 8371;

    private Logger logger = null;
    private MyServiceBroadcastReceiver MySvcReceiver;
    IntentFilter svcfilter;
    private View parent_view;
    private ImageView imgPhoto;
    FriendAboutFragment about;
    Warga warga;
    TGroup group;
    String imagefilenameonserver = "";

    public NetService MyService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            MyService = ((NetService.MyBinder) binder).getService();
            if (MyService != null) {
                Intent svcIntent = new Intent(ActivityFriendDetails.this, NetService.class);
                svcIntent.putExtra("STARTROUTINE", false);
                svcIntent.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_MYPROFILE);
                startService(svcIntent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            MyService = null;
        }
    };

    public static void navigate(AppCompatActivity activity, View transitionImage, Warga obj) {
        navigateEx(activity, transitionImage, obj, null);
    }

    /**
     * group is the group the person was picked from (group members, dues collection).
     */
    public static void navigateEx(AppCompatActivity activity, View transitionImage, Warga obj, TGroup group) {
        Intent intent = new Intent(activity, ActivityFriendDetails.class);
        intent.putExtra(KEY_FRIEND, obj);
        intent.putExtra(KEY_GROUP, group);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionImage, KEY_FRIEND);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_details);
        if (logger == null)
            logger = ALogger.getLogger(ActivityFriendDetails.class);
        parent_view = findViewById(android.R.id.content);

        warga = getIntent().getParcelableExtra(KEY_FRIEND);
        group = getIntent().getParcelableExtra(KEY_GROUP);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(warga.Name);

        imgPhoto = findViewById(R.id.imgFriendPhoto);
        ViewCompat.setTransitionName(imgPhoto, KEY_FRIEND);
        if (warga.Photo != null && warga.Photo.length() > 7)
            ImageLoader.getInstance().displayImage(imgwebaddr + warga.Photo, imgPhoto);
        // Only the owner of the profile changes its photo.
        if (IsMe()) {
            imgPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.afd_selectimg)), AFR_PICKIMAGE);
                }
            });
        }

        // Fragments restored after a configuration change lack the person, so both are made anew.
        about = new FriendAboutFragment();
        about.SetWarga(warga);
        about.SetActivity(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flFriendAbout, about)
                .replace(R.id.flFriendPhotos, new FriendPhotosFragment()).commitNow();

        MySvcReceiver = new MyServiceBroadcastReceiver();
        svcfilter = new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    private boolean IsMe() {
        Warga me = new ConfigStorage(this).GetMyProfile();
        return me != null && me.WarId == warga.WarId;
    }

    /**
     * The dues button shows when the person was opened from a group. It needs the fragment's
     * view, which exists once the activity has started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (group != null && about.getView() != null)
            about.SetIuranEnabled();
    }

    public void Save(Warga w) {
        warga = w;
        if (MyService == null)
            return;
        Snackbar.make(parent_view, getString(R.string.ssaving), Snackbar.LENGTH_SHORT).show();
        MyService.SvcUpdateProfile(w, false, "NO");
    }

    public void SaveRate(Warga w) {
        warga = w;
        if (MyService != null)
            MyService.SvcUpdateProfile(w, false, "YES");
    }

    /**
     * Records w going out (IsOut "YES") or coming in ("NO"), with me as the guard. The chat line
     * carries the phrases that the chat marks in WIO reports.
     */
    public void SaveWargaInOut(Warga w, String IsOut) {
        if (MyService == null)
            return;
        Warga me = new ConfigStorage(this).GetMyProfile();
        WargaInOut wio = new WargaInOut();
        wio.WIOWargaId = Long.toString(w.WarId);
        wio.WIOName = w.Name;
        wio.WIOGuardId = Long.toString(me.WarId);
        wio.WIOGuardName = me.Name;
        wio.WIOGroupId = (group != null) ? group.GroupId : w.ListFamilyId;
        wio.WIOIsOut = IsOut;
        String chatmsg = w.Name + (IsOut.equals("YES") ? " Checked OUT..." : " Checked IN...");
        MyService.SvcAddWargaInOut(wio, chatmsg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment's own requests (8361, 8362, 6666) are handed on to it by super.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AFR_PICKIMAGE && resultCode == RESULT_OK && MyService != null) {
            Uri uri = data.getData();
            String mime = getContentResolver().getType(uri);
            if (mime == null)
                mime = "image/jpeg";

            // The UID holds "profile", by which ThConnection sends the upload result here.
            String mail = new ConfigStorage(this).GetMyProfile().Email.replace('@', '_').replace('.', '-');
            String uid = "profile_" + mail + new Random().nextInt(100000000);
            imagefilenameonserver = uid + ".jpg";
            Snackbar.make(parent_view, getString(R.string.afd_uploading), Snackbar.LENGTH_SHORT).show();
            MyService.SvcUploadPPProfile(uri.toString(), uid, "warga_photo/" + imagefilenameonserver, mime);
        }
    }

    public class MyServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null)
                return;
            BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
            if (bd == null || bd.rr == null)
                return;
            if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_MYPROFILE))
                HandleBroadcast(bd.rr);
        }
    }

    private void HandleBroadcast(ReqResp rr) {
        logger.info("BCAST.rr.ReqCode=" + rr.ReqCode + ",RespCode=" + rr.RespCode);
        if (rr.ReqCode.equals(Constant.REQUEST_UPDATEPROFILE)) {
            if (rr.RespCode.equals("OK")) {
                // The fragment edits this same Warga, so it already shows what was saved.
                StoreLocal();
                Snackbar.make(parent_view, getString(R.string.afd_saved), Snackbar.LENGTH_SHORT).show();
            } else
                Snackbar.make(parent_view, getString(R.string.afd_updfail), Snackbar.LENGTH_LONG).show();
        }
        if (rr.ReqCode.equals(Constant.REQUEST_ADD_WIO)) {
            Snackbar.make(parent_view, getString(rr.RespCode.equals("OK") ? R.string.afd_wiosaved : R.string.afd_wiofail),
                    Snackbar.LENGTH_SHORT).show();
        }
        if (rr.ReqCode.equals(Constant.REQUEST_UPLOAD_FILE)) {
            // The photo is on the server: the profile now names it.
            if (rr.RespCode.equals("OK")) {
                warga.Photo = imagefilenameonserver;
                ImageLoader.getInstance().displayImage(imgwebaddr + warga.Photo, imgPhoto);
                Save(warga);
            } else
                Snackbar.make(parent_view, getString(R.string.afd_profpic) + ": " + getString(R.string.afd_updfail),
                        Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The saved fields go to the Warga table and, for my own profile, to the stored profile,
     * which keeps its password for the next login.
     */
    private void StoreLocal() {
        new Dbase(this).UpdateWarga(warga);
        ConfigStorage cfg = new ConfigStorage(this);
        Warga mine = cfg.GetMyProfile();
        if (mine != null && mine.WarId == warga.WarId) {
            String pass = mine.Password;
            mine.CopyWarga(warga);
            mine.Password = pass;
            cfg.SetMyProfile(mine);
        }
        cfg.SetRefreshWargaNeeded(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(MySvcReceiver, svcfilter);
        bindService(new Intent(this, NetService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
