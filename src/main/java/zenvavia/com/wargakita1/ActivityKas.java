/*
 * Shows one cash account (Kas) of a group, with its balance, data date, holder and transaction
 * list read from the local Dbase, and lets the account holder post transactions and manage dues
 * sets (IuranSet). Requests go to the bound NetService, which is bound in onResume and unbound in
 * onPause. Results come back as broadcasts on Constant.BCASTACTION_WARGAKITA;
 * MyServiceBroadcastReceiver passes on only those addressed to RECEIVER_ACTIVITYID_KAS, and
 * HandleBroadcast hides the progress dialog and reacts to each ReqCode. The fields kas, group,
 * sMode, kx and the curr* values carry data from a menu choice or sub-dialog, through its result,
 * to the later broadcast. MyService stays null until the service connection completes, so every
 * service call here depends on that having happened.
 */
package zenvavia.com.wargakita1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.IdRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import zenvavia.com.wargakita1.adapter.KasTrxListAdapter;
import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.IuranSet;
import zenvavia.com.wargakita1.model.Kas;
import zenvavia.com.wargakita1.model.KasTrx;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Every service reply reaches this screen through the receiver, never as a return value, so the
 * fields below must hold whatever a reply handler needs.
 */
public class ActivityKas extends AppCompatActivity {
    /**
     * Created in Prepare during onCreate, registered in onResume and unregistered in onPause, so
     * replies are only handled while the screen is in the foreground.
     */
    private MyServiceBroadcastReceiver MySvcReceiver;
    private Logger logger = null;
    /**
     * ReloadTrx replaces this adapter with a new one; isrefresh is set true while a balance check
     * runs and false again in onCreate and SetBalance.
     */
    KasTrxListAdapter adapter;
    IntentFilter svcfilter;
    ProgressDialog progress;
    /**
     * Holds the cached transactions of kas from Dbase; it stays an empty list when kas is null.
     */
    private List<KasTrx> items = new ArrayList<KasTrx>();

    TextView tvBalance;
    TextView tvAsOfDT;

    /**
     * Written only by SetBalance, which also stores it in Dbase.
     */
    public String sBalance;
    /**
     * Set to the current time when a transaction-list load succeeds, and null before that;
     * SetBalance writes it to Dbase and shows it as the data date.
     */
    public String sAsOfDT;

    /**
     * Chooses which request the check button sends: the latest transactions when true and all of
     * them when false. The radio group switches it.
     */
    boolean islastten = true;
    /**
     * Request code for ActivityInputDialog; onActivityResult matches on it.
     */
    int ARESULT_DLGINPUT_TRX = 30;
    /**
     * CreateTrx resets these three values, onActivityResult fills them from the dialog result, and
     * the REQUEST_ADD_KASTRX reply reads them for the photo upload and the feed text. A currDT of
     * "EMPTY" makes the feed use the current time.
     */
    String currPhotoUri = "";
    String currPhoto = "";
    String currDT = "EMPTY";

    // for creating feed:
    KasTrx kx = null;

    /**
     * Serves both as the extra key for the Kas parcel and as the shared-element transition name.
     */
    public static String KEY_KAS = "com.app.sample.social.KAS";

    private ListView listview;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    public NetService MyService = null;

    /**
     * Opens this screen with the Kas and TGroup as parcelable extras, animating transitionImage as
     * a shared element named KEY_KAS.
     */
    public static void navigate(
            AppCompatActivity activity,
            View transitionImage,
            Kas kas,
            TGroup group) {
        Intent intent = new Intent(activity, ActivityKas.class);
        intent.putExtra(ActivityKas.KEY_KAS, kas);
        intent.putExtra("TGROUP", group);

        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(
                        activity,
                        transitionImage,
                        ActivityKas.KEY_KAS
                );
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * Both come from the launch extras; onCreate reads kas.KasName, KasAsOfDT and KasWargaId
     * directly, so a launch needs the KEY_KAS extra.
     */
    Kas kas;
    TGroup group;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kas);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setFitsSystemWindows(true);

        if (logger == null) {
            logger = ALogger.getLogger(ActivityKas.class);
        }

        // Builds the receiver and filter before onResume registers them; onCreate always runs
        // first.
        Prepare();

        listview = findViewById(R.id.kaslistview);
        Button butCheck = findViewById(R.id.butCheckBalance);
        tvBalance = findViewById(R.id.tvKasBalance);
        tvAsOfDT = findViewById(R.id.tvKasName);
        TextView tvKasHolder = findViewById(R.id.tvKasHolder);

        final RadioGroup rg = this.findViewById(R.id.rbgTrx);
        kas = this.getIntent().getExtras().getParcelable(ActivityKas.KEY_KAS);
        group = getIntent().getExtras().getParcelable("TGROUP");

        // Fills the list from the local cache at once, without waiting for the service.
        Dbase d = new Dbase(this);
        if (kas != null) {
            items = d.GetListKasTrxByKasId(kas.KasId);
        }

        adapter = new KasTrxListAdapter(this, this, items);
        listview.setAdapter(adapter);

        listview.requestFocus();
        registerForContextMenu(listview);

        // The reply arrives as REQUEST_GET_LAST_KASTRX or REQUEST_GET_ALL_KASTRX and is handled in
        // HandleBroadcast, which hides the progress dialog and reloads the list.
        butCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressShow(getString(R.string.ak_loading));
                if (adapter != null) {
                    adapter.isrefresh = true;
                }

                if (islastten) {
                    MyService.SvcGetLastKasTrx(kas);
                } else {
                    MyService.SvcGetAllKasTrx(kas);
                }
            }
        });

        setTitle(kas.KasName);
        if (kas.KasAsOfDT != null) {
            String tmp = getString(R.string.ak_datadate) + kas.KasAsOfDT;
            tvAsOfDT.setText(tmp);
        } else {
            String tmp = getString(R.string.ak_datadate);
            tvAsOfDT.setText(tmp);
        }

        // The holder is found by looking up KasWargaId in the local warga table.
        String s = d.GetWargaNameByWarId(kas.KasWargaId);
        tvKasHolder.setText(getString(R.string.ak_holder) + s);



        // Balance is digit text, and the pattern groups by thousands with the default locale's
        // separator. For example "1500000" shows as "1,500,000" in an English locale.
        if (kas.Balance != null) {
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            String yourFormattedString = formatter.format(Integer.parseInt(kas.Balance));
            String tmp = "Balance : " + yourFormattedString;
            tvBalance.setText(tmp);
        } else {
            String tmp = getString(R.string.ak_balancenodata);
            tvBalance.setText(tmp);
        }

        adapter.isrefresh = false;

        // The holder test compares my profile's WarId with KasWargaId parsed as a long.
        // onCreateOptionsMenu uses the same test to remove the iuran menu group for anyone else.
        ConfigStorage cs = new ConfigStorage(this);
        Warga me = cs.GetMyProfile();
        if (me.WarId == Long.parseLong(kas.KasWargaId)) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, getString(R.string.ak_createtrx), Snackbar.LENGTH_SHORT).setAction("Action", null).show();

                    CreateTrx();
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        // Only updates the flag; nothing is loaded until the check button is pressed.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.rbTrx10:
                        islastten = true;
                        break;
                    case R.id.rbTrxAll:
                        islastten = false;
                        break;
                }
            }
        });
    }

    /**
     * Clears the per-transaction state so that values from an earlier post do not leak into this
     * one. It then opens ActivityInputDialog with a decimal value field, a description prefilled
     * from the last used description (saved by CreateKasTrxFeed), the credit box ticked, a date
     * picker and a photo option.
     */
    private void CreateTrx() {
        ConfigStorage cs = new ConfigStorage(this);

        kx = null;
        currPhoto = "";
        currDT = "EMPTY";
        currPhotoUri = "NOHING";
        Intent i = new Intent(this, ActivityInputDialog.class);
        i.putExtra("TITLE", "New Transaction");
        i.putExtra("BUTSAVE_TEXT", "OK");
        i.putExtra("EDTXT1_HINT", getString(R.string.ak_entertrxval));
        i.putExtra("EDTXT1_DECIMAL", "YES");
        i.putExtra("EDTXT2_HINT", getString(R.string.ak_entertrxdesc));
        String htd = cs.GetHistoKasTrxDesc();
        i.putExtra("EDTXT2_TEXT", htd);
        i.putExtra("CB_ISADMIN", false);
        i.putExtra("CB_ISCREDIT", true);
        i.putExtra("DTPICKER", "DTPICKER");
        i.putExtra("USEPHOTO", "USEPHOTO");
        i.putExtra("NEWKASTRX", "NEWKASTRX");

        startActivityForResult(i, ARESULT_DLGINPUT_TRX);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK){
            if (requestCode == ARESULT_DLGINPUT_TRX) {
                ProgressShow(getString(R.string.ak_posting));

                // Dropping commas and dots turns grouped input into plain digits, for example
                // "1,500,000" or "1.500.000" into "1500000", which is the form the service and the
                // feed's Integer.parseInt expect.
                String input1 = data.getExtras().getString(ActivityInputDialog.RESULT_INPUT1);
                input1 = input1.replace(",", "");
                input1 = input1.replace(".", "");

                currPhotoUri = data.getExtras().getString(ActivityInputDialog.RESULT_PHOTO_URI);
                currPhoto = data.getExtras().getString(ActivityInputDialog.RESULT_PHOTO);
                currDT = data.getExtras().getString(ActivityInputDialog.RESULT_DT);

                // kx keeps a local copy of the posted transaction so that the feed can be built
                // once the server confirms it. Only the credit or the debit field is set,
                // depending on the checkbox.
                kx = new KasTrx();
                kx.KasPhoto = currPhoto;
                if (data.getExtras().getBoolean(ActivityInputDialog.RESULT_CBCREDIT)) {
                    kx.KasTrxCredit = input1;
                } else {
                    kx.KasTrxDebit = input1;
                }
                kx.KasPhoto = data.getExtras().getString(ActivityInputDialog.RESULT_PHOTO);
                kx.KasTrxDT = currDT;
                kx.KasTrxDesc = data.getExtras().getString(ActivityInputDialog.RESULT_INPUT2);

                // The server's answer comes back as a REQUEST_ADD_KASTRX broadcast; nothing is
                // stored locally here.
                MyService.SvcAddKasTrx(
                        kas, input1,
                        data.getExtras().getBoolean(ActivityInputDialog.RESULT_CBCREDIT),
                        data.getExtras().getString(ActivityInputDialog.RESULT_INPUT2),
                        data.getExtras().getString(ActivityInputDialog.RESULT_PHOTO),
                        currDT
                        );
            }

            // sMode was set by the menu item that started this flow. ASSIGN and UNASSIGN send the
            // selected warga ids, EDIT sends the SQL built by the dialog, and ADD or DELETE go to
            // DoIuranSet, which passes sMode on so the service can tell them apart.
            if (requestCode == SET_IURAN) {
                if (sMode.equals("ASSIGN") || sMode.equals("UNASSIGN")) {
                    IuranSet gis = data.getExtras().getParcelable("IURANSET");
                    String wids = data.getExtras().getString("LISTWARGA");
                    logger.info("WIDS=" + wids);
                    DoAssigntIuranSet(gis, wids);
                } else if (sMode.equals("EDIT")) {
                    String sql = data.getExtras().getString("SQL");
                    IuranSet gis = data.getExtras().getParcelable("IURANSET");
                    logger.info("Edit.SQL=" + sql);
                    DoEditIuranSet(sql, gis);
                } else {
                    IuranSet p = data.getExtras().getParcelable("IURANSET");
                    DoIuranSet(p);
                }
            }
        }
    }

    /**
     * Reads the list again from Dbase after a successful load reply and swaps in a fresh adapter
     * marked as refreshing. One second later it selects the last row so the newest entries are in
     * view.
     */
    private void ReloadTrx() {
        Dbase d = new Dbase(this);

        if (kas != null) {
            items = d.GetListKasTrxByKasId(kas.KasId);
        }

        adapter = new KasTrxListAdapter(this, this, items);
        adapter.isrefresh = true;
        listview.setAdapter(adapter);

        listview.requestFocus();
        registerForContextMenu(listview);
        listview.postDelayed(new Runnable() {
            @Override
            public void run() {
                listview.setItemChecked(adapter.getCount() - 1, true);
                listview.setSelection(adapter.getCount() - 1);
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter lets in only the app's own action, and the receiver then checks the addressee
        // as well.
        registerReceiver(MySvcReceiver, svcfilter);

        Intent if1 = new Intent(this, NetService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback then sets
        // MyService.
        bindService(if1, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void Prepare() {
        MySvcReceiver = new MyServiceBroadcastReceiver();
        svcfilter = new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    /**
     * Once bound, it also starts the service with startService, which keeps it running apart from
     * this binding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyService = ((NetService.MyBinder)service).getService();

            if (MyService != null) {
                logger.info("Service Starting...");
                StartMyService(true);
            }
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            MyService = null;
            logger.info("Service Disconnected.");
        }
    };

    /**
     * Sends a start intent tagged with this screen's originator id, and does so only when the
     * binding has already supplied MyService.
     */
    public void StartMyService(boolean realstart) {
        if (MyService != null) {
            Intent ix = new Intent(this, NetService.class);
            // the startup routine is never requested from this screen
            ix.putExtra("STARTROUTINE", false);
            ix.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_KAS);
            startService(ix);
        }
    }

    /**
     * Builds a group feed entry announcing the transaction, stores it locally as an outgoing entry
     * in progress and queues it to the FCM manager through the service. For example, debit "0" and
     * credit "250000" gives a credit title ending in "250,000" with FeedType "KasTrxCredit".
     */
    public void CreateKasTrxFeed(KasTrx k) {
        logger.info("CreateKasTrxFeed()...");
        Dbase d = new Dbase(this);
        ConfigStorage ctx = new ConfigStorage(this);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        Date myDate = new Date();
        Feed f = new Feed(0, dateFormat.format(myDate));

        f.WFrom = ctx.GetMyProfile();

        TGroup g = group;
        String sval = "";
        // A debit of "0" marks a credit transaction, so the credit value is used instead.
        if (k.KasTrxDebit.equals("0")) {
            sval = k.KasTrxCredit;
        } else {
            sval = k.KasTrxDebit;
        }
        // A zero amount produces no feed at all, so no history description is saved either.
        if (sval.equals("0")) {
            return;
        }

        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String sval1 = formatter.format(Integer.parseInt(sval));

        if (k.KasTrxDebit.equals("0")) {
            f.FeedTitle = getString(R.string.m_accounttrx_credit) + "\n" + getString(R.string.m_account) + kas.KasName + "\n" + sval1;
            f.FeedType = "KasTrxCredit";
        } else {
            f.FeedTitle = getString(R.string.m_accounttrx_debit) + "\n" + getString(R.string.m_account) + kas.KasName + "\n" + sval1;
            f.FeedType = "KasTrxDebit";
        }
        // The date line shows the date picked in the dialog, or the current time when none was
        // picked.
        if (currDT.equals("EMPTY")) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String s1 = sdf1.format(new Date());
            f.FeedText = k.KasTrxDesc + "\n" +"\n" + getString(R.string.m_accounttrx_dt) + " " + s1;
        } else {
            f.FeedText = k.KasTrxDesc + "\n" +"\n" + getString(R.string.m_accounttrx_dt) + " " + currDT;
        }


        f.FeedGroupName = g.GroupName;
        f.FeedGroupId = g.GroupId;
        f.GroupPhoto = g.GroupPhoto;
        f.IsOutgoing = "YES";
        f.FeedStatus = MessageDetails.STATUS_INPROGRESS;
        if (!currPhotoUri.equals("EMPTY")) {
            f.FeedPhoto = k.KasPhoto;
            f.FeedFileType = "image/jpg";
        }

        // The feed is serialized to JSON before it is stored and queued, so the stored copy
        // carries its own JSON text.
        Gson gson = new Gson();
        f.Json = gson.toJson(f);
        logger.info("Feed.json=" + f.Json);

        d.AddFeed(f);
        MyService.QueueToFcmManager(f);

        // Marks the feed list as needing a refresh and saves the description that CreateTrx will
        // prefill next time.
        ctx.SetRefreshFeedNeeded(true);
        ctx.SetHistoKasTrxDesc(k.KasTrxDesc);
    }

    /**
     * Each ReqCode branch is a separate test and hides the progress dialog first. A
     * BROADCAST_SERVICE_READY notice is ignored.
     */
    private void HandleBroadcast(BroadcastData bd) {
        if (bd == null) {
            return;
        }

        ReqResp r = bd.rr;
        if (r == null) {
            return;
        }

        if (!r.ReqCode.equals(Constant.BROADCAST_SERVICE_READY)) {
            logger.info("BCAST.rr.ReqCode=" + r.ReqCode);

            // A reply to the collect request opens ActivityKolektor on success. NO_DATA shows an
            // alert, and any other error only hides the progress dialog.
            if (r.ReqCode.equals(Constant.REQUEST_GET_LISTKOLEKTEJOB)) {
                ProgressHide();
                if (r.RespCode.equals("OK")) {
                    StartActivityKolektor();
                } else {
                    if (r.ErrorCode.equals("NO_DATA")) {
                        AlertBox(getString(R.string.iuran_collect), getString(R.string.ak_nodata), false);
                    }
                }
            }

            if (r.ReqCode.equals(Constant.REQUEST_EDIT_IURANSET)) {
                ProgressHide();
                if (r.RespCode.equals("OK")) {
                    String s = getString(R.string.ssuccess);
                    AlertBox(getString(R.string.iuran_set), s, false);
                } else {
                    String s = getString(R.string.agi_failtry);
                    AlertBox(getString(R.string.iuran_set), s, false);
                }
            }

            if (r.ReqCode.equals(Constant.REQUEST_ASSIGNIURANSTATUS)) {
                ProgressHide();
                if (r.RespCode.equals("OK")) {
                    AlertBox(getString(R.string.iuran_infoassign), getString(R.string.iuran_infoassigndesc), false);
                } else {
                    String s = getString(R.string.agi_failtry);
                    AlertBox(getString(R.string.iuran_set), s, false);
                }
            }

            // On success the set list has been delivered, so a picker is built from Dbase. In EDIT
            // mode an extra hint is shown above it. A failure only hides the progress dialog.
            if (r.ReqCode.equals(Constant.REQUEST_GET_LISTIURANSET)) {
                ProgressHide();
                if (r.RespCode.equals("OK")) {
                    SelectFromIuranSet();
                    if (sMode.equals("EDIT")) {
                        AlertBox(getString(R.string.iuran_mnueditset), getString(R.string.iuran_editinfo), false);
                    }
                }
            }

            if (r.ReqCode.equals(Constant.REQUEST_GET_LAST_KASTRX) || r.ReqCode.equals(Constant.REQUEST_GET_ALL_KASTRX)){
                ProgressHide();

                if (r.RespCode.equals("OK"))  {
                    // Records the refresh time that SetBalance later stores and shows as the data
                    // date.
                    Date myDate = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    sAsOfDT = dateFormat.format(myDate);

                    ReloadTrx();
                } else {
                    if (r.ErrorCode.equals("NO_DATA")) {
                        AlertBox(getString(R.string.ak_loadtrx), getString(R.string.ak_notrx), false);
                    } else {
                        AlertBox(getString(R.string.ak_loadtrx), getString(R.string.agi_failtry), false);
                    }
                }
            }

            if (r.ReqCode.equals(Constant.REQUEST_ADD_KASTRX)) {
                ProgressHide();
                if (r.RespCode.equals("OK"))  {
                    String s = getString(R.string.ak_successtrx);
                    AlertBox(getString(R.string.ak_createtrx), s, false);

                    // Uploads the chosen photo under a generated name and the "group_file/" path,
                    // then creates the feed from kx, which onActivityResult built before the
                    // request was sent.
                    if (!currPhotoUri.equals("EMPTY")) {
                        String fn = BuildUID();
                        MyService.SvcUploadFile(currPhotoUri, fn, "group_file/" + currPhoto, "image/jpeg");
                    }
                    CreateKasTrxFeed(kx);
                } else {
                    String s = getString(R.string.agi_failtry);
                    AlertBox(getString(R.string.ak_createtrx), s, false);
                }
            }

            if (r.ReqCode.equals(Constant.REQUEST_ADD_IURANSET)) {
                ProgressHide();
                if (r.RespCode.equals("OK")) {
                    String s = getString(R.string.ssuccess);
                    AlertBox(getString(R.string.iuran_set), s, false);
                } else {
                    String s = getString(R.string.agi_failtry);
                    AlertBox(getString(R.string.iuran_set), s, false);
                }
            }
        }
    }

    /**
     * Returns "KASTRX", then the local time as yyyyMMdd:HH:mm:ss, then a random number from 0 to
     * 999 without padding; a draw of 7 adds "7" and 42 adds "42".
     */
    private String BuildUID() {
        Random r = new Random();
        Integer i1 = r.nextInt(1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd:HH:mm:ss", Locale.getDefault());
        String fn = "KASTRX" +dateFormat.format(new Date()) + i1.toString();

        return fn;
    }

    /**
     * Expects a BroadcastData parcel under Constant.EXTRA_BROADCASTDATA. It ignores intents with
     * no extras, an empty addressee or another screen's id, and logs a missing parcel.
     */
    public class MyServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bx = intent.getExtras();
            if (bx != null) {

                BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd != null) {
                    if (bd.to.isEmpty()) {
                        return;
                    }

                    if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_KAS)) {
                        HandleBroadcast(bd);
                    }
                } else {
                    logger.info("BCAST.bd.NULL");
                }
            }
        }
    }

    /**
     * Parses the balance with Integer.parseInt, so it must be plain digits. It saves the balance
     * and sAsOfDT in Dbase, updates both labels and clears the adapter's refreshing flag.
     */
    public void SetBalance(String balance) {
        Log.i("zenvavia", "SET BALANCE=" + balance);
        sBalance = balance;

        Dbase d = new Dbase(this);
        d.UpdateKasAsOfDT(kas.KasId, sAsOfDT, sBalance);

        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String yourFormattedString = formatter.format(Integer.parseInt(balance));

        String tmp = getString(R.string.ak_balance) + yourFormattedString;
        tvBalance.setText(tmp);

        tmp = getString(R.string.ak_datadate) + sAsOfDT;
        tvAsOfDT.setText(tmp);

        if (adapter != null) {
            adapter.isrefresh = false;
        }
    }

    /**
     * With bexit true, confirming also dismisses the progress dialog and leaves the screen; every
     * call in this class passes false.
     */
    private void AlertBox( String title, String message, final boolean bexit ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        if (bexit) {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                            onBackPressed();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A single dialog is reused. ProgressHide only hides it, and it is dismissed on back, when an
     * exit alert is confirmed, or when the screen is destroyed.
     */
    private void ProgressShow(String msg) {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage(msg);

            progress.show();
        } else {
            // The same dialog gets the new message and is shown again.
            progress.setMessage(msg);
            progress.show();
        }
    }

    private void ProgressHide() {
        if (progress != null) {
            // hide keeps the dialog so that ProgressShow can reuse it.
            progress.hide();
        }
    }

    @Override
    public void onBackPressed() {
        // Dismissing before leaving keeps the dialog from outliving this window.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Non-holders lose the whole iuran group, so they have no way into the create, edit or
        // assign flows.
        getMenuInflater().inflate(R.menu.menu_kas, menu);

        ConfigStorage cs = new ConfigStorage(this);
        Warga me = cs.GetMyProfile();
        if (me.WarId != Long.parseLong(kas.KasWargaId)) {
            menu.removeGroup(R.id.menu_group_iuran);
        }

        return true;
    }

    /**
     * The current iuran action. The menu sets it, and onActivityResult and the
     * REQUEST_GET_LISTIURANSET reply read it; StartActivityCreateIuranSet sets it back to ADD.
     */
    String sMode = "ADD";
    int SET_IURAN = 1190;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_kas_createiuranset:
                StartActivityCreateIuranSet();
                return true;

            case R.id.action_kas_editiuranset:
                sMode = "EDIT";
                GetListIuranSet();
                return true;

            case R.id.action_kas_deleteiuranset:
                sMode = "DELETE";
                GetListIuranSet();
                return true;

            case R.id.action_kas_asiignsettowarga:
                sMode = "ASSIGN";
                GetListIuranSet();
                return true;

            case R.id.action_kas_unaasignsetfromwarga:
                sMode = "UNASSIGN";
                GetListIuranSet();
                return true;

            case R.id.action_kas_showiuranstatus:
                // The report page address carries the group and kas ids, and the names are encoded
                // with Uri.encode so spaces and symbols survive in the query.
                String weburl = "http://kas-report.example/website/iuran_report.php?groupid=" + group.GroupId + "&kasid=" + kas.KasId +
                        "&groupname=" + Uri.encode(group.GroupName) + "&kasname=" + Uri.encode(kas.KasName);
                StartWeb(weburl, getString(R.string.iuran_set) + " - " + kas.KasName);
                return true;

            case R.id.action_kas_startcollect:
                // The progress dialog stays up until the REQUEST_GET_LISTKOLEKTEJOB reply arrives.
                ProgressShow(getString(R.string.ak_loading));
                IsMyselfHasCollectIuranJob();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Always returns true; the real answer arrives later as a REQUEST_GET_LISTKOLEKTEJOB
     * broadcast.
     */
    public boolean IsMyselfHasCollectIuranJob() {
        ConfigStorage cs = new ConfigStorage(this);
        cs.GetMyProfile();

        MyService.SvcGetKolekteForMe(Constant.RECEIVER_ACTIVITYID_KAS, group.GroupId, kas.KasId);

        return true;
    }

    private void StartWeb(String url, String title) {
        Intent i = new Intent(getApplicationContext(), WebActivity.class);
        i.putExtra("URL", url);
        i.putExtra("TITLE", title);
        // No branch of onActivityResult checks request code 6666, so a result from the web page is
        // not handled.
        startActivityForResult(i, 6666);
    }

    /**
     * Does nothing, and shows no progress, when group is null; otherwise it asks the service for
     * the sets visible to my warga id.
     */
    public void GetListIuranSet() {
        if (group != null) {
            ProgressShow(getString(R.string.ak_loading));

            ConfigStorage cs = new ConfigStorage(this);
            Warga wme = cs.GetMyProfile();

            MyService.SvcGetListIuranSet(Constant.RECEIVER_ACTIVITYID_KAS, group.GroupId, Long.toString(wme.WarId));
        }
    }

    /**
     * Each of these three calls returns through a broadcast that hides the progress dialog and
     * shows the outcome.
     */
    public void DoEditIuranSet(String sql, IuranSet gis) {
        if (group != null) {
            ProgressShow(getString(R.string.ssaving));
            MyService.SvcEditIuranSet(sql, gis);
        }
    }

    public void DoIuranSet(IuranSet gis) {
        if (group != null) {
            ProgressShow(getString(R.string.ssaving));
            MyService.SvcAddIuranSet(gis, sMode);
        }
    }

    public void DoAssigntIuranSet(IuranSet gis, String wids) {
        if (group != null) {
            ProgressShow(getString(R.string.ssaving));
            MyService.SvcSetStatusIuranByIuranSet(wids, gis, sMode);
        }
    }

    /**
     * Opens the collector screen with the group only.
     */
    private void StartActivityKolektor() {
        Intent i = new Intent(this, ActivityKolektor.class);
        i.putExtra("TGROUP", group);
        startActivity(i);
    }

    /**
     * Resets sMode so that the SET_IURAN result is treated as a new set.
     */
    private void StartActivityCreateIuranSet() {
        sMode = "ADD";
        Intent i = new Intent(this, ActivityDlgIuranSet.class);
        i.putExtra("MODE", "ADD");
        i.putExtra("TGROUP", group);
        i.putExtra("KAS", kas);

        startActivityForResult(i, SET_IURAN);
    }

    /**
     * Passes the current sMode so the dialog opens in edit, delete, assign or unassign form for
     * the chosen set.
     */
    private void StartActivityEditIuranSet(IuranSet gis) {
        Intent i = new Intent(this, ActivityDlgIuranSet.class);
        i.putExtra("MODE", sMode);
        i.putExtra("TGROUP", group);
        i.putExtra("KAS", kas);
        i.putExtra("IURANSET", gis);

        startActivityForResult(i, SET_IURAN);
    }

    /**
     * Reads the sets from Dbase, where the preceding list request is expected to have stored them.
     * The names are added in list order, so the tapped index maps straight back to infos; a null
     * list shows a not-found toast instead.
     */
    private void SelectFromIuranSet() {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.iuran_selectset));

        List<String> sals = new ArrayList<String>();
        Dbase d = new Dbase(this);
        final List<IuranSet> infos = d.GetListIuranSet();

        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                IuranSet gi = infos.get(i);
                sals.add(gi.Name);
            }

            CharSequence[] items1 = new CharSequence[sals.size()];
            items1 = sals.toArray(items1);

            builder.setItems(items1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            IuranSet gi1 = infos.get(which);
                            dialog.cancel();

                            StartActivityEditIuranSet(gi1);
                        }
                    });

            android.support.v7.app.AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(this, getString(R.string.iuran_setnotfound), Toast.LENGTH_LONG).show();
        }
    }
}
