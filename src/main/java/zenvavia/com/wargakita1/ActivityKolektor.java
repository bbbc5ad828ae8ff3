/*
 * Lists the members loaded from the local database for the group passed in the launching intent,
 * and lets the user pick one to open the iuran status dialog. It posts the payment returned by
 * that dialog through a bound NetService. The service is bound in onResume and unbound in onPause,
 * so a result that arrives before the connection is up is parked in the pending fields and posted
 * from onServiceConnected. The service replies with broadcasts, and the receiver passes on only
 * those addressed to this activity's id. A successful payment response marks the status paid
 * locally, stores and sends a group chat message, and removes the paying member from the list.
 * Prepare must run in onCreate before onResume registers the receiver.
 */
package zenvavia.com.wargakita1;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import zenvavia.com.wargakita1.adapter.FriendsListAdapterKolektor;
import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.data.Tools;
import zenvavia.com.wargakita1.model.IuranStatus;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

// --------------------------------------------------------------------------------------------------
public class ActivityKolektor extends AppCompatActivity {
// --------------------------------------------------------------------------------------------------

    private RecyclerView recyclerView;
    /**
     * Adapter over listWarga; it is narrowed by the search box and shrunk by RemoveThis once a
     * payment succeeds.
     */
    private FriendsListAdapterKolektor mAdapter;
    private SearchView search;
    private ActionBar actionBar;
    /**
     * Created in Prepare, registered in onResume and unregistered in onPause.
     */
    private MyServiceBroadcastReceiver MySvcReceiver;
    IntentFilter svcfilter;
    TGroup g=null;
    String sTitle="Collector";
    List<Warga> listWarga= new ArrayList<>();
    /**
     * Request code that onActivityResult checks to recognise the iuran dialog's result.
     */
    int AFR_IURAN=19;
    /**
     * Member whose row was clicked. It is kept across recreation and later supplies the WarId for
     * the chat tag and the row to remove.
     */
    Warga wPaying;
    /**
     * Status returned by the dialog, reused for a deferred post and for marking the payment paid
     * after a successful response.
     */
    IuranStatus iuran=null;
    /**
     * Description from the dialog; it becomes the text of the group chat message.
     */
    String sIuranPayDesc="";
    /**
     * A non-null value means a payment is waiting for the service to bind; onServiceConnected
     * posts it and clears it. sPendingDt holds its date.
     */
    String sPendingAmount=null;
    String sPendingDt=null;

    LinearLayout llAssign;
    TextView tvAssignInfo;
    Button butAssignDone;
    ProgressDialog progress;

    // =========================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    // =========================================================
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend);
        // Restored before the list is loaded so the paying member survives recreation while the
        // dialog is open.
        if (savedInstanceState!=null) wPaying=savedInstanceState.getParcelable("WPAYING");

        initComponent();
        llAssign= findViewById(R.id.llAssign);
        llAssign.setVisibility(View.VISIBLE);
        tvAssignInfo= findViewById(R.id.tvAssignInfo);
        butAssignDone= findViewById(R.id.butAssignDone);
        butAssignDone.setVisibility(View.GONE);

        // The intent must carry TGROUP extras, because g is dereferenced at once for the header
        // text.
        g=getIntent().getExtras().getParcelable("TGROUP");

        sTitle=getString(R.string.asf_collecttitle);
        tvAssignInfo.setText(sTitle+" "+g.GroupName);

        listWarga=new Dbase(this).GetListWargaForKolektor();
        // Swaps the restored copy for the list's own object with the same WarId, so later calls
        // such as RemoveThis get the instance the adapter holds.
        if (wPaying!=null) for (Warga w : listWarga) if (w.WarId==wPaying.WarId) wPaying=w;
        mAdapter = new FriendsListAdapterKolektor(this, listWarga);
        // Overwrites the header title used above; this second value is what initToolbar shows as
        // the action bar title.
        sTitle=getString(R.string.iuran_collectlist);
        
        mAdapter.SetGroup(g);
        recyclerView.setAdapter(mAdapter);

        // Must run after the adapter is set, because the subtitle reads mAdapter.getItemCount().
        initToolbar();

        Tools.systemBarLolipop(this);

        mAdapter.setOnItemClickListener(new FriendsListAdapterKolektor.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Warga obj, int position) {
                wPaying=obj;
                StartActivityIuranStatus(wPaying);
            }
        });

        Prepare();

    }

    private void StartActivityIuranStatus(Warga wpaying) {
        Intent iNewStatus=new Intent(this,ActivityDlgIuranStatus.class);
        iNewStatus.putExtra("WARGA",wpaying);
        iNewStatus.putExtra("TGROUP",g);
        startActivityForResult(iNewStatus, AFR_IURAN);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (wPaying!=null) outState.putParcelable("WPAYING", wPaying);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int i=0;

        // Only an OK result for AFR_IURAN is handled. An AMOUNT of 0 or less returns before any
        // progress is shown or anything is posted.
        if (resultCode == RESULT_OK) {
            if (requestCode==AFR_IURAN){
                i=data.getExtras().getInt("AMOUNT");
                if (i<=0) return;
                // the paying member is already kept in wPaying
                iuran=data.getParcelableExtra("IURANSTATUS");
                String dt=data.getExtras().getString("DATETIME");
                sIuranPayDesc=data.getExtras().getString("DESC");
                logger.info("Desc="+sIuranPayDesc+",dt="+dt);
                logger.info("Jan="+iuran.Jan+",Mar="+iuran.Mar);
                // The progress dialog stays up until the payment response broadcast hides it in
                // HandleBroadcast.
                ProgressShow("Posting...");
                // post the iuran payment through the service, or once it is bound
                if (MyService==null){ sPendingAmount=Integer.toString(i); sPendingDt=dt; return; }
                MyService.SvcAddKasTrxIuran(iuran,Integer.toString(i),false,sIuranPayDesc,"",dt);
            }
        }
    }


    // =====================================================
    private void initComponent() {
    // =====================================================
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // The manager set last, llm, is the one in effect: a single vertical LinearLayoutManager.
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        String sSubT= getString(R.string.tab_friend);
        // The count is taken once here, so it does not change after filtering or removing a paid
        // member.
        actionBar.setSubtitle(mAdapter.getItemCount()+ " "+ sSubT);
        actionBar.setTitle(sTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_select_friend, menu);
        search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the adapter; submitting returns false and so leaves
                // the default handling.
                mAdapter.getFilter().filter(newText);
                return true;
            }
        });
        // The view is first made non-iconified and then collapsed, so the menu opens with search
        // closed.
        search.onActionViewCollapsed();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_search:
                // Rebuilds the menu, which runs onCreateOptionsMenu again and recreates the
                // collapsed search view.
                supportInvalidateOptionsMenu();
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume. While paused the receiver is unregistered, so a payment response
        // arriving then is not handled here.
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
        // Dismissed and dropped so the dialog does not outlive the window; ProgressShow builds a
        // new one next time.
        if (progress != null){ progress.dismiss();progress=null; }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(MySvcReceiver, svcfilter);
        Intent i = new Intent(this, NetService.class);
        // Binding is asynchronous, and onActivityResult runs before onResume, so MyService can
        // still be null when a result arrives; hence the pending fields.
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void Prepare() {
        MySvcReceiver = new MyServiceBroadcastReceiver();
        svcfilter = new IntentFilter();
        // Filters by action only; each broadcast's target is checked in the receiver through
        // bd.to.
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);

        // The logger field starts as null, so nothing may log before Prepare runs in onCreate.
        if (logger==null) logger= ALogger.getLogger(ActivityKolektor.class);

    }

    /**
     * Does nothing until bound. The start intent names this activity as originator so that the
     * service can address its replies with the matching id.
     */
    public void StartMyService(boolean bFirstRun){
        if (MyService==null) return;

        Intent msgIntent = new Intent(this, NetService.class);
        msgIntent.putExtra("STARTROUTINE",false);
        msgIntent.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_KOLEKTOR);
        this.startService(msgIntent);
    }

    public NetService MyService = null;
    private Logger logger=null;
    // =====================================================
    private ServiceConnection mConnection = new ServiceConnection() {
    // =====================================================
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            MyService = ((NetService.MyBinder) service).getService();
            if (MyService != null) {
                logger.info("Service Starting...");
                // The pending payment is flushed after the start request and then cleared, so
                // later rebinds from onResume do not post it twice.
                StartMyService(true);
                if (sPendingAmount!=null){
                    MyService.SvcAddKasTrxIuran(iuran,sPendingAmount,false,sIuranPayDesc,"",sPendingDt);
                    sPendingAmount=null;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            MyService = null;
        }
    };

    /**
     * Reuses the existing dialog if there is one and only updates its message.
     */
    public void ProgressShow(String sMsg){
        if (progress == null){
            progress = new ProgressDialog(this);
            progress.setMessage(sMsg);
            progress.show();
        }else{
            progress.setMessage(sMsg);
            progress.show();
        }
    }
    private void ProgressHide(){
        // Hides rather than dismisses, so ProgressShow can show the same dialog again; onPause
        // does the dismissing.
        if (progress != null) progress.hide();
    }

    // Handle broadcast from service
    private void HandleBroadcast(BroadcastData bd){
        if (bd==null) return;

        ReqResp rr=null;
        rr=bd.rr;
        if (rr!=null){
            if (rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY)){
            }
        }

        if (rr!=null) {
            // Service-ready broadcasts are ignored. Every other response is logged, and only the
            // payment response acts.
            if (!rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY)){
                logger.info("BCAST.rr.ReqCode="+rr.ReqCode);
                ConfigStorage st=new ConfigStorage(this);

                logger.info("BCAST.rr.RespCode="+rr.RespCode);
                logger.info("BCAST.rr.ErrorCode="+rr.ErrorCode);
                logger.info("BCAST.rr.ErrorMsg="+rr.ErrorMsg);

                if (rr.ReqCode.equals(Constant.REQUEST_ADD_PAYMENTIURAN)){
                    ProgressHide();
                    // The chat message and list update follow only an "OK" response; any other
                    // code shows a failure alert and leaves the member in the list.
                    if (rr.RespCode.equals("OK")){
                        AlertBox("Success",getString(R.string.iuran_posted),false);
                        SendIuranPaidChat(sIuranPayDesc);

                    }else{
                        AlertBox("Failed","Try again later.",false);
                    }
                }
            }
        }
    }

    /**
     * When bCloseAfr is true, pressing OK also finishes the activity; every call in this class
     * passes false.
     */
    private void AlertBox(String sTitle,String sMsg,boolean bCloseAfr){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setTitle(sTitle);
        builder.setMessage(sMsg);
        builder.setCancelable(true);
        final boolean bCloseAct=bCloseAfr;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
                if (bCloseAct) finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // send iuran paid msg
    private void SendIuranPaidChat(String sDesc){

        ConfigStorage st = new ConfigStorage(this);

        // Without a group, nothing is marked paid, no message is sent and the row stays.
        if (g==null) return;
 
        Dbase dbase=new Dbase(this);
        // mark the iuran status as paid
        if (iuran!=null) dbase.UpdateIuranStatusPaid(iuran);

        Warga wMe = st.GetMyProfile();
        MessageDetails mm = new MessageDetails("GRPCHAT", "YES", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        mm.MsgText=sDesc;
        mm.WFrom = wMe;
        mm.WTo = null;
        // Tags the message with the payer's id, for example WarId 42 gives "NOTI_RETRIBUTION;42;".
        mm.sSql="NOTI_RETRIBUTION;"+wPaying.WarId+";";
        mm.IsOutgoing="YES";
        mm.XGroup=g;
        mm.GroupId = g.GroupId;
        mm.IsGroupMsg ="YES";
        // Uses the device's locale and time zone in a "yyyy-MM-dd HH:mm:ss" pattern.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        mm.MsgDate =simpleDateFormat.format(new Date());
        mm.IsFile="NO";
        mm.FileStatus=MessageDetails.STATUS_DELIVERED;
        // Serialised before Json is assigned, so the stored JSON does not contain a copy of
        // itself.
        String xx=new com.google.gson.Gson().toJson(mm);
        mm.Json=xx;
        logger.info("BuildMessage.json="+xx);
        // add to SqliteDb as outgoing message
        dbase.AddChatMsg(mm);
        // tell Service to refresh
        st.SetRefreshSnippetNeeded(true);

        // Reached only from a service broadcast handled while the receiver is registered, that is,
        // between onResume and onPause, when the service has been bound.
        MyService.SvcFcmSendToGroup(mm);

        // Drops the paid member from the visible list, so the same person cannot be collected
        // twice in this session.
        mAdapter.RemoveThis(wPaying);

    }

    // ===================================================================================
    public class MyServiceBroadcastReceiver extends BroadcastReceiver {
    // ===================================================================================
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Intents without extras are ignored. Missing BroadcastData is only logged, and data
            // with an empty target is dropped before the target is compared with the collector id.
            if (intent.getExtras() != null) {

                BroadcastData bd=intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd!=null) {
                    if (bd.to.isEmpty()) return;
                    if(bd.to.equals(Constant.RECEIVER_ACTIVITYID_KOLEKTOR )){
                        HandleBroadcast(bd);
                    }

                }else{
                    logger.info("BCAST.bd.NULL");
                }

            }
        }
    }

    // ===================================================================
    // END ACTIVITY
}
