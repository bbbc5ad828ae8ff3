/*
 * Screen that writes encrypted text payloads to NFC tags and reads them back, in a mode taken from
 * the launch extras or picked from a menu. onCreate reads MODE, USERID and TGROUP, shows the views
 * for that mode and readies the NFC adapter. onResume then registers the service receiver, binds
 * NetService and turns on foreground dispatch so tapped tags arrive in onNewIntent; onPause undoes
 * each of these steps. A tapped tag is kept in mytag and wrapped in a MyNFC helper, which the
 * write button uses to store a payload built from the two text fields. Zone and CPMaster changes
 * go out through NetService calls and come back as broadcasts that HandleBroadcast matches by
 * request code, using currCPZ, currCPM and the text fields set before the call to update the local
 * Dbase.
 */
package zenvavia.com.wargakita1;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.nfc.FormatException;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.CPMaster;
import zenvavia.com.wargakita1.model.CPZone;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.MyEncrDecr;
import zenvavia.com.wargakita1.utils.MyNFC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ActivityWriteTag extends AppCompatActivity
{
    /**
     * Action name that the read path listens for: PrepareNFC puts it into nfcFilter, and in
     * CHECK_CP mode onResume registers nfcReceiver with that filter, so only broadcasts with this
     * exact action reach nfcBroadcastReceiver.
     */
    private static final String broadcastNFC = "zenvavia.com.NFCTag.Action";
    /**
     * Receives NetService broadcasts. Prepare creates it in onCreate, onResume registers it and
     * onPause unregisters it, so it must exist before the first onResume.
     */
    private MyServiceBroadcastReceiver MySvcReceiver;
    private ActionBar actionbar;
    Button butWrite;
    Button butWriteSelected;
    EditText edtCPTitle;
    EditText edtCPDesc;
    TextView tvHead;
    TextView tvReadInstruction;
    TextView tvCategory;
    TextView tvInfo;

    Button butListCPMaster;

    ImageView imgSelectZone;
    ImageView imgSelectCPMaster;
    ImageView imgSelectTagMode;
    List<CPZone> zoneList=null;
    LinearLayout llWriteInstruction;
    LinearLayout llZoneSetup;

    LinearLayout llWriteTag;

    String sTagUniqueId;
    String sDisplayName;

    /**
     * Current mode. It decides which views are shown, how the write payload is built and which NFC
     * dispatch onResume turns on. It stays CREATE_CP when the activity starts without extras, and
     * DialogSelectTagMode can change it to CREATE_CP, CREATE_GUEST or CREATE_ANY later; onResume
     * and onPause read it again each time, so dispatch follows the current value.
     */
    String sMode="CREATE_CP";
    String sUserId="";
    TGroup group;
    /**
     * Group id appended as the last field of every written payload and used for zone queries. It
     * stays "0" when no TGROUP extra is given.
     */
    String sGroupId = "0";

    private Logger logger=null;
    IntentFilter nfcFilter = null;
    NfcAdapter nfcAdapter = null;
    nfcBroadcastReceiver nfcReceiver=null;
    PendingIntent nfcPendingIntent = null;
    /**
     * Set to true by NFCWriteModeOn and to false by NFCWriteModeOff, alongside enabling and
     * disabling foreground dispatch.
     */
    boolean writeMode = false;
    /**
     * Last tag delivered through onNewIntent. It is null until a tag is tapped, and the write
     * button shows an error instead of writing while it is null.
     */
    Tag mytag;
    IntentFilter[] writeTagFilters;
    IntentFilter[] readTagFilters;
    MyNFC nfcHelper;
    /**
     * Stays true until HandleBroadcast has counted a REQUEST_GET_LIST_ZONE response for every
     * group. While it is true, the zone buttons fetch from the server instead of opening the local
     * list.
     */
    boolean loadzonefromserver = true ;
    /**
     * Stays true until a REQUEST_GET_LIST_CPMASTER response comes back OK. After that, the
     * CPMaster buttons read Dbase directly.
     */
    boolean cpmasterloadfromserver = true ;
    /**
     * Zone of the zone request in flight. HandleBroadcast writes it to Dbase when the
     * REQUEST_MOD_CPZONE reply is OK, so every SvcModCPZone call must set it first.
     */
    CPZone currCPZ ;
    /**
     * CPMaster entry whose deletion is in flight. It is removed from Dbase only after an OK
     * REQUEST_DELETE_CPMASTER reply.
     */
    CPMaster currCPM ;
    /**
     * Number of zone list requests sent by ReloadZoneFromServer; the progress dialog stays up
     * until gplus reaches this count.
     */
    int gcount=0;
    /**
     * Counts REQUEST_GET_LIST_ZONE replies. When it equals gcount, the zone load is treated as
     * finished.
     */
    int gplus=0;
    IntentFilter svcfilter;
    ProgressDialog progress;
    /**
     * Null until the service binds and again after it disconnects. The click handlers call it
     * directly, so they depend on the binding made in onResume.
     */
    public NetService MyService=null;

    /**
     * Binding callback for NetService. A connection stores the service and starts it through
     * StartMyService; a disconnect clears the reference.
     */
    private ServiceConnection mConnection=new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,IBinder binder)
        {
            // The binder returned for NetService is its own MyBinder type, which hands back the
            // service instance.
            MyService= ((NetService.MyBinder)binder).getService();
            if (MyService!=null)
            {
                logger.info("Service Starting...");
                // Starting the service as well as binding it is done only once the binder is in
                // hand, because StartMyService does nothing while MyService is null.
                StartMyService(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            MyService=null;
            logger.info("Service Disconnected.");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Everything below looks up views in this layout, so setContentView must come first.
        setContentView(R.layout.activity_write_tag);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("NFC Tag Operation");

        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        butWrite = findViewById(R.id.butCPWrite);
        butWriteSelected = findViewById(R.id.butWriteSelected);
        edtCPTitle = findViewById(R.id.edtCPName);
        edtCPDesc = findViewById(R.id.edtCPDesc);
        tvHead = findViewById(R.id.tvCPCreateHead);
        tvCategory = findViewById(R.id.tvCategory);
        tvReadInstruction = findViewById(R.id.tvReadInstructions);
        llWriteInstruction = findViewById(R.id.llWriteInstruction);
        llZoneSetup = findViewById(R.id.llCPZoneSetup);
        llWriteTag = findViewById(R.id.llWriteTag);
        imgSelectZone = findViewById(R.id.imgSelectZone);
        imgSelectTagMode = findViewById(R.id.imgTagMode);
        imgSelectCPMaster= findViewById(R.id.imgSelectCPMaster);
        // Prepare creates the logger and the service receiver. It runs before any lifecycle
        // callback that uses them, such as onServiceConnected and onResume.
        Prepare();

        Bundle extras = getIntent().getExtras();
        // Both text fields start read-only. They are filled from dialogs, extras or a tag read,
        // and only the guest and any-tag modes enable them again.
        edtCPDesc.setEnabled(false);
        edtCPTitle.setEnabled(false);
        imgSelectZone.setVisibility(View.GONE);

        if (extras!=null)
        {
            // MODE and USERID are read whenever extras exist. The mode checks below call equals on
            // sMode, so a launch with extras needs a MODE value.
            sMode = extras.getString("MODE");
            sUserId = extras.getString("USERID");
            if (sMode.equals("CREATE_CP"))
            {
                // Only CREATE_CP takes a TGROUP. Its GroupId becomes sGroupId for payloads and
                // zone queries, and the zone and CPMaster handlers read group.GroupId directly.
                group = extras.getParcelable("TGROUP");
                if (group!=null)sGroupId = group.GroupId;
            }
            else if (sMode.equals("CREATE_CARD"))
            {
                edtCPTitle.setHint(getString(R.string.awt_entermembername));
                // TAGLINE1 and TAGLINE2 prefill the name and address fields for the card being
                // written. The fields stay disabled, so the card carries exactly what the caller
                // passed.
                if (extras.getString("TAGLINE1")!=null)edtCPTitle.setText(extras.getString("TAGLINE1"));
                if (extras.getString("TAGLINE2")!=null)edtCPDesc.setText(extras.getString("TAGLINE2"));
                edtCPDesc.setHint(getString(R.string.awt_entermemberaddr));
                edtCPTitle.setEnabled(false);
                edtCPDesc.setEnabled(false);
                butWriteSelected.setVisibility(View.GONE);
                imgSelectZone.setVisibility(View.GONE);
                imgSelectCPMaster.setVisibility(View.GONE);
                llZoneSetup.setVisibility(View.GONE);
                imgSelectTagMode.setVisibility(View.GONE);
                tvCategory.setText(getString(R.string.awt_creatagid));
                // On this path group is still unset, so sGroupId becomes "0" and the card payload
                // ends in ";0".
                if (group!=null)sGroupId = group.GroupId ; else sGroupId="0";
            }
            else
            {
                group = null;
            }
        }

        // Second pass over the mode to set headings, instructions and NFC. For CREATE_CP this also
        // runs when no extras were given, because CREATE_CP is the default.
        if (sMode.equals("CREATE_CP"))
        {
            butWriteSelected.setVisibility(View.VISIBLE);
            llZoneSetup.setVisibility(View.VISIBLE);
            imgSelectCPMaster.setVisibility(View.VISIBLE);
            tvHead.setText(getString(R.string.awt_createcp));
            tvReadInstruction.setVisibility(View.GONE);
            llWriteInstruction.setVisibility(View.VISIBLE);
            // StartNFCWriteMode returns false when the device has no adapter or NFC is switched
            // off. The screen then closes, and the NFC fields are cleared so nothing below uses a
            // half-set adapter.
            if(!StartNFCWriteMode())
            {
                nfcReceiver=null;
                nfcAdapter=null;
                finish();
            }
        }
        else if (sMode.equals("CREATE_CARD"))
        {
            llZoneSetup.setVisibility(View.GONE);
            tvHead.setText(getString(R.string.awt_creatagid));
            llWriteInstruction.setVisibility(View.VISIBLE);
            if(!StartNFCWriteMode())
            {
                nfcReceiver=null;
                nfcAdapter=null;
                finish();
            }
        }
        else if (sMode.equals("CHECK_CP"))
        {
            imgSelectZone.setVisibility(View.GONE);
            imgSelectCPMaster.setVisibility(View.GONE);
            llZoneSetup.setVisibility(View.GONE);
            // Read mode uses PrepareNFC, which also builds the receiver and filter for MyNFC
            // result broadcasts and the NDEF text/plain dispatch filter.
            if (!PrepareNFC())
            {
                nfcReceiver=null;
                nfcAdapter=null;
                finish();
            }
            tvHead.setText(getString(R.string.awt_readcptag));
            butWrite.setVisibility(View.GONE);
            tvReadInstruction.setVisibility(View.VISIBLE);
            llWriteInstruction.setVisibility(View.GONE);
            imgSelectTagMode.setVisibility(View.GONE);
            tvCategory.setText(R.string.awt_readcptagmode);
        }

        final Dbase db = new Dbase(this);
        // Zone count for the group is read once here. The write button's stricter CREATE_CP check
        // uses this fixed value, so zones added while the screen is open do not change it.
        final int zonecount = db.GetCountZoneByGroupId(sGroupId);

        // Local zone list for the group. An empty list keeps the zone buttons loading from the
        // server.
        zoneList = db.GetListZoneByGroupId(sGroupId);
        if (zoneList.size()<=0)loadzonefromserver=true;

        imgSelectTagMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogSelectTagMode();
            }
        });

        // Kept so the anonymous listeners below can pass the activity as the Toast context.
        final ActivityWriteTag ctx = this ;
        butWrite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (sMode.equals("CREATE_CP"))
                {
                    // In CREATE_CP mode with two or more zones, both the CP name and the zone must
                    // have at least 3 characters before a write, so the tag names a specific zone.
                    if (zonecount >=2)
                    {
                        if (edtCPTitle.getText().toString().length() < 3 || edtCPDesc.getText().toString().length() < 3) {
                            Toast.makeText(ctx, getString(R.string.awt_plscpnamezone), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }

                // Without an adapter nothing can be written, so the screen closes.
                if (nfcAdapter==null)
                {
                    Toast.makeText(ctx,getString(R.string.awt_nfcnoton),Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // General check: the write is refused only when both fields are shorter than 3
                // characters. For example, title "Gate" (4) with an empty description passes,
                // while "AB" and "" is refused.
                if (edtCPTitle.getText().toString().length() < 3 && edtCPDesc.getText().toString().length() < 3)
                {
                    Toast.makeText(ctx,getString(R.string.awt_datashort),Toast.LENGTH_LONG).show();
                    return;
                }
                try
                {
                    // A tag must have been tapped first; handleIntent stores it in mytag and
                    // creates nfcHelper.
                    if (mytag == null)
                    {
                        Toast.makeText(ctx, getString(R.string.m_nfcnotrecog), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        String data="";
                        // Payload is title, a mode-specific marker, description and group id,
                        // separated by semicolons. For example, CREATE_CARD with "Gate A", "North"
                        // and group "12" gives "Gate A;Card:North;12". The read side tells the
                        // types apart by the "Card:", "Tany:" and "Tguest:" markers, and a payload
                        // with none of them counts as a patrol tag.
                        if (sMode.equals("CREATE_CARD"))
                        {
                            data = edtCPTitle.getText().toString() + ";Card:"+edtCPDesc.getText().toString()+";"+sGroupId;
                        }
                        else if (sMode.equals("CREATE_CP"))
                        {
                            // CP payloads carry no marker. For example, "Gate A", "Lobby" and
                            // group "12" give "Gate A;Lobby;12", which the reader classes as a
                            // patrol tag.
                            data = edtCPTitle.getText().toString() + ";" + edtCPDesc.getText().toString()+";"+sGroupId;
                        }
                        else if (sMode.equals("CREATE_GUEST"))
                        {
                            // Guest payloads get a "KWG:" prefix and the "Tguest:" marker. For
                            // example, "Visitor" with the generated GTAG description and group
                            // "12" gives "KWG:Visitor;Tguest:GTAG:…;12".
                            data = "KWG:"+edtCPTitle.getText().toString()+";Tguest:"+edtCPDesc.getText().toString()+";"+sGroupId;
                        }
                        else
                        {
                            data =  edtCPTitle.getText().toString() + ";Tany:"+edtCPDesc.getText().toString()+";"+sGroupId;
                        }
                        // The payload is encrypted with MyNFC.sKey before writing. Exceptions from
                        // encrypt are caught and printed here, so they do not reach the
                        // IOException and FormatException handlers below.
                        MyEncrDecr crypto = new MyEncrDecr();
                        String encrData=null;
                        try
                        {
                            encrData = crypto.encrypt(data,MyNFC.sKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // WriteNFC writes through the MyNFC wrapper of the current tag. An
                        // IOException or FormatException from it jumps to the matching handler,
                        // which skips the success toast.
                        nfcHelper.WriteNFC(encrData);
                        if (sMode.equals("CREATE_CP"))
                        {
                            // After a CP write, currCPZ is set to the zone just written, with its
                            // description and group.
                            CPZone cpz = new CPZone();
                            cpz.ZoneDesc = edtCPDesc.getText().toString();
                            cpz.GroupId = sGroupId;
                            currCPZ = cpz;
                        }
                        Toast.makeText(ctx, getString(R.string.awt_writesucc), Toast.LENGTH_LONG).show();
                        // For card writes the tag's hex id is returned to the caller as
                        // RESULT_CREATECARD and the screen closes. sTagUniqueId comes from
                        // handleIntent when the tag was tapped.
                        if (sMode.equals("CREATE_CARD"))
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("RESULT_CREATECARD",sTagUniqueId);
                            setResult(RESULT_OK,resultIntent);
                            finish();
                        }
                    }
                }catch(IOException e){
                    Toast.makeText(ctx, getString(R.string.awt_writeioerr), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }catch(FormatException e){
                    Toast.makeText(ctx,getString(R.string.awt_writefmterr),Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        butWriteSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the write section only when the CP name field is filled, which normally
                // happens through the CPMaster or zone selection dialogs.
                if (edtCPTitle.getText().toString().isEmpty() && edtCPTitle.getText().toString().length()< 3)
                {
                    Toast.makeText(ctx,"Please select Check Point",Toast.LENGTH_LONG).show();
                    return;
                }
                llWriteTag.setVisibility(View.VISIBLE);
                llWriteInstruction.setVisibility(View.VISIBLE);
            }
        });

        imgSelectCPMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap starts a server fetch, which only reports back "try again". Later
                // taps, after the fetch succeeded, list the entries saved in Dbase for assignment.
                if (cpmasterloadfromserver)
                {
                    ProgressShow(getString(R.string.ak_loading));
                    // Uses group.GroupId, so this button works only when a TGROUP was supplied at
                    // launch.
                    MyService.SvcGetListCPMaster(Constant.RECEIVER_ACTIVITYID_WRITETAG,group.GroupId);
                }
                else
                {
                    // Local path: picking an entry copies its name and zone into the two text
                    // fields; see ShowCPMaster with ASSIGN.
                    List<CPMaster> mlm = new Dbase(ActivityWriteTag.this).GetListCPMaster();
                    if (mlm!=null && mlm.size() >0)
                    {
                        ShowCPMaster(mlm,"ASSIGN");
                    }
                    else
                    {
                        AlertBox("List Created Check Point","No data found.",false);
                    }
                }
            }
        });

        ImageView imgAddCPMaster = findViewById(R.id.imgAddCPMaster);
        imgAddCPMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoadZone first fetches zones if needed, then lets the user pick a zone and name
                // a new CP in it.
                LoadZone();
            }
        });

        ImageView imgDeleteCPMaster = findViewById(R.id.imgDeleteCPMaster);
        imgDeleteCPMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same fetch-first flow as the select button, but a picked entry leads to a delete
                // confirmation.
                if (cpmasterloadfromserver)
                {
                    ProgressShow(getString(R.string.ak_loading));
                    MyService.SvcGetListCPMaster(Constant.RECEIVER_ACTIVITYID_WRITETAG,group.GroupId);
                }
                else
                {
                    List<CPMaster> mlm = new Dbase(ActivityWriteTag.this).GetListCPMaster();
                    if (mlm!=null && mlm.size() >0)
                    {
                        ShowCPMaster(mlm,"DELETE");
                    }
                    else
                    {
                        AlertBox("List Created Check Point","No data found.",false);
                    }
                }
            }
        });

        ImageView imgAddZone = findViewById(R.id.imgAddZone);
        imgAddZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null opens the add-zone form; DialogInputZoneDesc refuses it once the
                // group already has its maximum number of zones.
                DialogInputZoneDesc(null,"ADD");
            }
        });

        ImageView imgEditZone = findViewById(R.id.imgEditZone);
        imgEditZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing a zone's target needs the local list, so a fetch is started first while
                // zones have not been loaded yet.
                if (loadzonefromserver)
                {
                    ReloadZoneFromServer();
                }
                else
                {
                    zoneList = db.GetListZoneByGroupId(sGroupId);
                    DialogSelectZone(zoneList,"UPDATE_TARGETCP");
                }
            }
        });

        ImageView imgDeleteZone = findViewById(R.id.imgDeleteZone);
        imgDeleteZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same fetch-first rule as the edit button; a picked zone goes to
                // ConfirmRemoveZone.
                if (loadzonefromserver)
                {
                    ReloadZoneFromServer();
                }
                else
                {
                    zoneList = db.GetListZoneByGroupId(sGroupId);
                    DialogSelectZone(zoneList,"DELETE");
                }
            }
        });

        butListCPMaster = findViewById(R.id.butListCPMaster);

    }//oncreate

    /**
     * Replaces the local zone table with fresh server data for every group in Dbase. Each
     * request's reply is counted in HandleBroadcast, and the load counts as done after gcount
     * replies.
     */
    private void ReloadZoneFromServer()
    {
        if (loadzonefromserver)
        {
            ProgressShow(getString(R.string.ak_loading));
            Dbase dbase = new Dbase(this);
            List<TGroup> list = dbase.GetListGroup();
            if (list != null && list.size() > 0)
            {
                // All local zones are deleted before the requests go out, so the table ends up
                // holding only what the server sends back.
                dbase.ExecuteSQL("DELETE FROM CPZone");
                // Example: with 3 groups, gcount is 3 and the progress dialog closes on the third
                // REQUEST_GET_LIST_ZONE reply.
                gcount = list.size();
                for (int i = 0; i < list.size(); i++)
                {
                    // The first request passes true and the others pass false as the third
                    // argument.
                    if (i==0)
                        MyService.SvcGetListZone(Constant.RECEIVER_ACTIVITYID_WRITETAG, list.get(i).GroupId, true);
                    else
                        MyService.SvcGetListZone(Constant.RECEIVER_ACTIVITYID_WRITETAG, list.get(i).GroupId, false);
                }
            }
            else
            {
                // With no groups stored, no requests are sent, so the progress dialog is hidden at
                // once.
                ProgressHide();
            }
        }
    }

    /**
     * Opens zone selection for assigning a new CP, or fetches zones first when they have not been
     * loaded yet.
     */
    private void LoadZone()
    {
        Dbase db = new Dbase(this);
        if (loadzonefromserver)
        {
            ReloadZoneFromServer();
        }
        else
        {
            zoneList = db.GetListZoneByGroupId(sGroupId);
            // At least one zone is needed before a CP can be named; otherwise the user is told to
            // create a zone.
            if (zoneList.size()>=1)
                DialogSelectZone(zoneList,"ASSIGN");
            else
                AlertBox("Zone Data Empty.", "Please create one.", false);
        }
    }

    /**
     * Lets the user switch between patrol, guest and any-tag writing. Each choice rewrites sMode,
     * the field states and the visible sections, so the write button then builds that mode's
     * payload.
     */
    private void DialogSelectTagMode()
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.awt_selwritemode));
        final List<String> ls = new ArrayList<String>();
        ls.add(getString(R.string.awt_patroltag));
        ls.add(getString(R.string.awt_guesttag));
        ls.add(getString(R.string.awt_anytag));
        // The list position decides the mode in the handler below: 0 patrol, 1 guest, 2 any.
        CharSequence cs[] = (CharSequence[])ls.toArray(new CharSequence[ls.size()]);
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                tvCategory.setText(ls.get(which));
                if (which==0) //Patrol CP
                {
                    butWriteSelected.setVisibility(View.VISIBLE);
                    llZoneSetup.setVisibility(View.VISIBLE);
                    tvHead.setText(getString(R.string.awt_createcp));
                    sMode = "CREATE_CP";
                    edtCPTitle.setEnabled(false);
                    edtCPTitle.setText("");
                    edtCPDesc.setEnabled(false);
                    edtCPDesc.setText("");
                    edtCPTitle.setHint(getString(R.string.awt_entercpname));
                    edtCPDesc.setHint(getString(R.string.awt_entercpzone));
                    imgSelectCPMaster.setVisibility(View.VISIBLE);
                }
                if (which==1) //Guest
                {
                    llZoneSetup.setVisibility(View.GONE);
                    llWriteInstruction.setVisibility(View.VISIBLE);
                    llWriteTag.setVisibility(View.VISIBLE);
                    tvHead.setText(getString(R.string.awt_createcpguest));
                    // The guest description is built from the group and the stored profile and
                    // cannot be edited. For example, group name "Block C", profile name "Admin"
                    // and id "12" give "GTAG:Block C:BY:Admin:12". This needs group to be set.
                    ConfigStorage cs = new ConfigStorage(ActivityWriteTag.this);
                    sMode = "CREATE_GUEST";
                    edtCPTitle.setEnabled(true);
                    String gtagdesc = "GTAG:"+group.GroupName+":BY:"+cs.GetMyProfile().Name+":"+group.GroupId;
                    edtCPDesc.setText(gtagdesc);
                    edtCPDesc.setEnabled(false);
                    edtCPTitle.setHint(getString(R.string.awt_enterguestdesc));
                    imgSelectZone.setVisibility(View.GONE);
                    imgSelectCPMaster.setVisibility(View.GONE);
                    butWriteSelected.setVisibility(View.GONE);
                }
                if (which==2) //Any
                {
                    butWriteSelected.setVisibility(View.GONE);
                    llZoneSetup.setVisibility(View.GONE);
                    llWriteInstruction.setVisibility(View.VISIBLE);
                    llWriteTag.setVisibility(View.VISIBLE);

                    tvHead.setText(getString(R.string.awt_createcpany));
                    // The any-tag mode leaves both fields editable and empty, so the writer
                    // supplies both parts of the payload.
                    sMode = "CREATE_ANY";
                    edtCPTitle.setEnabled(true);
                    edtCPTitle.setText("");
                    edtCPDesc.setEnabled(true);
                    edtCPDesc.setText("");
                    edtCPTitle.setHint(getString(R.string.awt_entertagtitle));
                    edtCPDesc.setHint(getString(R.string.awt_entertagdesc));
                    imgSelectZone.setVisibility(View.GONE);
                }
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists zones and sends the picked one to an action chosen by op: ASSIGN starts naming a CP,
     * UPDATE_TARGETCP edits its target and DELETE asks to remove it. Any other op only closes the
     * dialog.
     */
    private void DialogSelectZone(final List<CPZone> mlz, final String op)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.awt_selectzone));
        List<String> list = new ArrayList<String>();
        if (mlz!=null)
        {
            for (int i=0;i<mlz.size();i++)
            {
                // Each row shows the zone with its CP count and target. For example, a zone
                // "Lobby" with NumOfCP 2 and TargetCP 5 reads "Lobby [N=2,T=5]".
                list.add(mlz.get(i).ZoneDesc+" [N="+mlz.get(i).NumOfCP+",T="+mlz.get(i).TargetCP+"]");
            }
        }
        CharSequence cs[] = (CharSequence[])list.toArray(new CharSequence[list.size()]);
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                if (op.equals("ASSIGN"))
                {
                    edtCPDesc.setText(mlz.get(which).ZoneDesc);
                    edtCPDesc.setTextColor(Color.BLACK);
                    // The zone is written into the description field before the CP name dialog
                    // opens, because DialogInputCPTitle reads that field when it builds the
                    // request.
                    DialogInputCPTitle(mlz.get(which).ZoneDesc);
                }
                else if (op.equals("UPDATE_TARGETCP"))
                {
                    DialogInputZoneDesc(mlz.get(which),op);
                }
                else if (op.equals("DELETE"))
                {
                    ConfirmRemoveZone(mlz.get(which).ZoneDesc);
                }
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists the stored CPMaster entries. With DELETE a pick asks for confirmation; with ASSIGN it
     * fills the name and zone fields that the write button will encode.
     */
    private void ShowCPMaster(final List<CPMaster> mlz, final String ops)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("List Created Check Point");
        List<String> list = new ArrayList<String>();
        if (mlz!=null)
        {
            for (int i=0;i<mlz.size();i++)
            {
                // Each row shows the CP name and its zone in brackets, for example "Gate A
                // [Lobby]".
                list.add(mlz.get(i).CPName+" ["+mlz.get(i).CPZone+"]");
            }
        }
        CharSequence cs[] = (CharSequence[])list.toArray(new CharSequence[list.size()]);
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                if (ops.equals("DELETE"))
                {
                    ConfirmRemoveCPM(mlz.get(which));
                }
                else if (ops.equals("ASSIGN"))
                {
                    edtCPTitle.setText(mlz.get(which).CPName);
                    edtCPDesc.setText(mlz.get(which).CPZone);
                }
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirms removal of one CPMaster entry. The local copy is removed only when the server reply
     * comes back OK.
     */
    private void ConfirmRemoveCPM(final CPMaster cpm)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.agi_removecpm));
        builder.setMessage(getString(R.string.agi_sureremovecpm)+cpm.CPName+"' ?");
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                ProgressShow(getString(R.string.ssaving));
                // Stored before the request so HandleBroadcast knows which entry to remove from
                // Dbase.
                currCPM = cpm;
                MyService.SvcDeleteCPMaster(Constant.RECEIVER_ACTIVITYID_WRITETAG, cpm);
            }
        });
        builder.setNegativeButton(getString(R.string.sno),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Confirms deleting a zone by name. The message adds awt_zonedelwarn, and the local zone is
     * removed only after an OK reply.
     */
    private void ConfirmRemoveZone(final String zonename)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.agi_removezone));
        builder.setMessage(getString(R.string.agi_sureremovezone)+zonename+"' ?\n\n"+getString(R.string.awt_zonedelwarn));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                ProgressShow(getString(R.string.ssaving));
                CPZone cpz = new CPZone();
                // Only group and description are set, which is all the DELETE branch in
                // HandleBroadcast uses when it removes the zone locally.
                cpz.GroupId = group.GroupId;
                cpz.ZoneDesc = zonename;
                currCPZ = cpz;
                // The fourth argument is "NOT_USED" for zone add, edit and delete; only the CP
                // naming request passes a real value there.
                MyService.SvcModCPZone(Constant.RECEIVER_ACTIVITYID_WRITETAG,cpz,"DELETE","NOT_USED");
            }
        });
        builder.setNegativeButton(getString(R.string.sno),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    //----------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        logger.info("onResume()");
        super.onResume();
        // Receiver and binding are set up on every resume and torn down on every pause, so they
        // stay paired with the calls in onPause.
        registerReceiver(MySvcReceiver,svcfilter);
        bindService(new Intent(ActivityWriteTag.this,NetService.class),mConnection,Context.BIND_AUTO_CREATE);
        // All four write modes enable dispatch for any discovered tag. The adapter check matters
        // because onCreate clears nfcAdapter when NFC setup fails.
        if (nfcAdapter != null && (sMode.equals("CREATE_CP")||sMode.equals("CREATE_CARD")||sMode.equals("CREATE_GUEST")||sMode.equals("CREATE_ANY")))
        {
            logger.info("resume.write.setup");
            NFCWriteModeOn();
        }
        if (sMode.equals("CHECK_CP"))
        {
            logger.info("resume.nfcread.setup");
            // The MyNFC result receiver is registered only when every NFC piece from PrepareNFC
            // exists. onPause unregisters it whenever nfcReceiver is non-null.
            if(nfcReceiver!=null&&nfcFilter!=null&&nfcPendingIntent!=null&&readTagFilters!=null&&nfcAdapter!=null)
                registerReceiver(nfcReceiver, nfcFilter);
            // Read mode dispatches only NDEF text/plain tags to this activity while it is in the
            // foreground.
            if(nfcAdapter!=null)nfcAdapter.enableForegroundDispatch(ActivityWriteTag.this, nfcPendingIntent, readTagFilters,  null);
            logger.info("resume.nfcread.setup.OK");
        }
    }

    @Override
    protected void onPause()
    {
        logger.info("onPause");
        super.onPause();
        // Mirrors onResume: unregistering and unbinding here keep each resume-pause pair balanced.
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
        // Write dispatch is turned off in the same modes it was turned on, using the current
        // sMode.
        if (nfcAdapter != null && (sMode.equals("CREATE_CP")||sMode.equals("CREATE_CARD")||sMode.equals("CREATE_GUEST")||sMode.equals("CREATE_ANY")))
        {
            logger.info("resume.write.setup");
            NFCWriteModeOff();
        }
        if (sMode.equals("CHECK_CP"))
        {
            logger.info("pause.read.unsetup");
            // Read mode stops both the result receiver and NDEF dispatch.
            if(nfcReceiver!=null)unregisterReceiver(nfcReceiver);
            if(nfcAdapter!=null)nfcAdapter.disableForegroundDispatch(ActivityWriteTag.this);
            logger.info("pause.read.unsetup.OK");
        }
    }

    //------------------------------------------------------------------------------------------------
    private boolean StartNFCWriteMode()
    {
        // Returns true only when an adapter exists and NFC is on. A disabled adapter opens the
        // wireless settings and returns false, so onCreate closes the screen.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null)
        {
            // FLAG_ACTIVITY_SINGLE_TOP makes a tapped tag come back to this running instance
            // through onNewIntent instead of starting a new screen.
            nfcPendingIntent = PendingIntent.getActivity(ActivityWriteTag.this, 0, new Intent(ActivityWriteTag.this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // ACTION_TAG_DISCOVERED catches any tag, whatever its content, so blank tags can be
            // written too.
            IntentFilter fNDEF = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            fNDEF.addCategory(Intent.CATEGORY_DEFAULT);
            writeTagFilters = new IntentFilter[] {fNDEF };
            if (!nfcAdapter.isEnabled())
            {
                Toast.makeText(this, getString(R.string.awt_nfcdisabled), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                return false;
            }
            else
            {
                Toast.makeText(this, "NFC Ready", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        else
        {
            Toast.makeText(this,getString(R.string.awt_nonfcdev),Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Sets up the read path: the receiver and filter for MyNFC result broadcasts, plus dispatch
     * limited to NDEF text/plain. Returns false when there is no adapter or NFC is off.
     */
    public boolean PrepareNFC()
    {
        nfcReceiver=new nfcBroadcastReceiver();
        nfcFilter=new IntentFilter();
        nfcFilter.addAction(broadcastNFC);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter!=null)
        {
            nfcPendingIntent = PendingIntent.getActivity(ActivityWriteTag.this, 0, new Intent(ActivityWriteTag.this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter fNDEF = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            fNDEF.addCategory(Intent.CATEGORY_DEFAULT);
            try
            {
                // The exception is only printed, so readTagFilters is still built from this
                // filter.
                fNDEF.addDataType("text/plain");
            }
            catch (IntentFilter.MalformedMimeTypeException e)
            {
                e.printStackTrace();
            }
            readTagFilters=new IntentFilter[] {fNDEF};

            // A switched-off adapter sends the user to wireless settings and returns false, so
            // onCreate closes the screen.
            if (!nfcAdapter.isEnabled())
            {
                Toast.makeText(this,getString(R.string.awt_nfcdisabled),Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                return false;
            }
            else
            {
                Toast.makeText(this,"NFC Ready",Toast.LENGTH_LONG).show();
                return true ;
            }
        }
        else
        {
            Toast.makeText(this,getString(R.string.awt_nonfcdev),Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Both methods need nfcAdapter and the write filters from StartNFCWriteMode; onResume and
     * onPause call them only when nfcAdapter is non-null.
     */
    private void NFCWriteModeOn()
    {
        logger.info("NFCWriteMode.ON");
        writeMode = true;
        nfcAdapter.enableForegroundDispatch(ActivityWriteTag.this, nfcPendingIntent, writeTagFilters,  null);
    }
    private void NFCWriteModeOff()
    {
        logger.info("NFCWriteMode.OFF");
        writeMode = false;
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // With SINGLE_TOP dispatch, tag discoveries arrive here while the screen is open.
        handleIntent(intent);
    }

    /**
     * Stores the tapped tag, wraps it in MyNFC and appends its hex id to the heading. An NDEF
     * text/plain discovery also starts reading, and MyNFC's result comes back later through
     * nfcBroadcastReceiver.
     */
    private void handleIntent(Intent intent)
    {
        if (intent!=null)
        {
            logger.info("handleIntent.intent.NOTNULL.");
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
            {
                logger.info("handleIntent.ACTION_TAG_DISCOVERED.");
                // The same mytag and nfcHelper serve every later write until another tag is
                // tapped.
                mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (sMode.equals("CREATE_CARD"))
                    Toast.makeText(this, getString(R.string.awt_tagdetect_nowwrite), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, "TAG Discovered", Toast.LENGTH_LONG).show();
                nfcHelper = new MyNFC(this, mytag);
                if (sMode.equals("CREATE_CP")||sMode.equals("CREATE_CARD")||sMode.equals("CREATE_GUEST")||sMode.equals("CREATE_ANY"))
                    tvHead.setText(getString(R.string.awt_writenfcdata));
                else
                    tvHead.setText(getString(R.string.awt_readcptag));
                // The heading gets the tag id on a new line, for example "…\nID: 0x04a1". The same
                // hex string is kept as the card id returned by the CREATE_CARD write.
                String sHead = tvHead.getText().toString()+"\nID: "+bytesToHexString(mytag.getId());
                sTagUniqueId = bytesToHexString(mytag.getId());
                tvHead.setText(sHead);
            }
            if (nfcAdapter!=null)
            {
                String intent_action = intent.getAction();
                // Only NDEF discoveries are read; TECH discoveries only show a toast.
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent_action))
                {
                    logger.info("handleIntent.ACTION_NDEF_DISCOVERED.");
                    mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    nfcHelper = new MyNFC(this, mytag);
                    if (sMode.equals("CREATE_CP")||sMode.equals("CREATE_CARD")||sMode.equals("CREATE_GUEST")||sMode.equals("CREATE_ANY"))
                        tvHead.setText(getString(R.string.awt_writenfcdata));
                    else
                        tvHead.setText(getString(R.string.awt_readcptag));
                    String sHead = tvHead.getText().toString()+"\nID: "+bytesToHexString(mytag.getId());
                    tvHead.setText(sHead);
                    String intent_type = intent.getType();
                    // Only text/plain records are handed to MyNFC; any other MIME type is shown as
                    // a read error.
                    if (intent_type.equals("text/plain"))
                    {
                        nfcHelper.StartReading();
                    }
                    else
                    {
                        Toast.makeText(this, "Tag Read Error : " + intent_type, Toast.LENGTH_LONG).show();
                    }
                }
                else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent_action))
                {
                    Toast.makeText(this,"TECH DISCOVERED",Toast.LENGTH_LONG).show();
                }

            }
        }
        else
        {
            logger.info("handleIntent.intent.NULL.");
        }
    }

    /**
     * Turns bytes into lowercase hex after a "0x" prefix. Null or empty input returns null.
     */
    private String bytesToHexString(byte[] src)
    {
        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0)
        {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++)
        {
            // The shift promotes the byte to an int with sign extension, and the 0x0F mask keeps
            // only the high nibble. For example, byte 0xA1 becomes int 0xFFFFFFA1, shifts to
            // 0x0FFFFFFA and masks to 0xA, so the pair is "a1".
            buffer[0] = Character.forDigit((src[i]>>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }
    //------------------------------------------------------------------------------------------------
    private void Prepare()
    {
        // The logger is created once and the service receiver filter matches
        // Constant.BCASTACTION_WARGAKITA. onResume registers the receiver with this filter.
        if (logger==null)logger=ALogger.getLogger(ActivityWriteTag.class);
        MySvcReceiver = new MyServiceBroadcastReceiver();
        svcfilter = new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    /**
     * One progress dialog is reused for every call, and a new message replaces the old one.
     * ProgressHide only hides it, and it is dismissed in onDestroy, AlertBox with exit, or
     * onBackPressed.
     */
    private void ProgressShow(String msg)
    {
        if (progress == null)
        {
            progress = new ProgressDialog(this);
            progress.setMessage(msg);
            progress.show();
        }
        else
        {
            progress.setMessage(msg);
            progress.show();
        }
    }
    private void ProgressHide()
    {
        if (progress != null)progress.hide();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here detaches the reused dialog from the window before the activity goes
        // away.
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    /**
     * Starts NetService with STARTROUTINE false and this screen named as the originator. It does
     * nothing until the binding has set MyService.
     */
    public  void StartMyService(boolean forcestart)
    {
        if (MyService!=null)
        {
            Intent i = new Intent(ActivityWriteTag.this,NetService.class);
            i.putExtra("STARTROUTINE",false);
            i.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_WRITETAG);
            startService(i);
        }
    }

    //BROADCAST FROM SERVICE
    public class MyServiceBroadcastReceiver extends BroadcastReceiver
    {
        public MyServiceBroadcastReceiver(){}
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only broadcasts carrying BroadcastData addressed to this screen's receiver id are
            // handled; others are ignored.
            Bundle ext=intent.getExtras();
            if (ext!=null)
            {
                BroadcastData bd=intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd!=null)
                {
                    // An empty recipient ends handling at once.
                    if (bd.to.isEmpty())return;
                    if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_WRITETAG))
                    {
                        HandleBroadcast(bd);
                    }
                }
                else
                {
                    logger.info("BCAST.bd.NULL");
                }
            }
        }
    }

    /**
     * Dispatches service replies by request code. Replies that change data apply currCPZ or
     * currCPM to Dbase only when RespCode is OK. Otherwise an alert is shown, except zone-list
     * replies, which are only counted.
     */
    private void HandleBroadcast(BroadcastData bd)
    {
        if (bd==null)return;
        ReqResp rr = bd.rr;
        // The service-ready broadcast carries no result for this screen, so it is skipped.
        if (rr!=null&&!rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY))
        {
            if (rr.ReqCode.equals(Constant.REQUEST_SEND_FCM))
            {
                ProgressHide();
                logger.info("BCAST.rr.reqcode=" + rr.ReqCode);
                // Passing true closes the screen once the user confirms the alert.
                AlertBox("Feed","Feed successfully posted.",true);
            }
            if (rr.ReqCode.equals(Constant.REQUEST_DELETE_CPMASTER))
            {
                ProgressHide();
                if (rr.RespCode.equals("OK"))
                {
                    Dbase db = new Dbase(this);
                    // The stored currCPM is removed locally only after the server confirmed the
                    // deletion.
                    db.RemoveCPMaster(currCPM);
                }
                else
                {
                    AlertBox("Remove Check Point",getString(R.string.agi_failtry),false);
                }
            }
            if (rr.ReqCode.equals(Constant.REQUEST_GET_LIST_CPMASTER))
            {
                ProgressHide();
                if (rr.RespCode.equals("OK"))
                {
                    // After a successful fetch the user is asked to tap again, and the next tap
                    // goes through the local Dbase branch.
                    cpmasterloadfromserver = false;
                    Dbase db = new Dbase(this);
                    List<CPMaster> mlm = db.GetListCPMaster();
                    if (mlm!=null && mlm.size() >0)
                    {
                        Toast.makeText(this,"Check Point data retrieved. Try again.",Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AlertBox("List Created Check Point","No data found.",false);
                    }
                }
                else
                {
                    // A NO_DATA error is reported as an empty list rather than a failure.
                    if (rr.ErrorCode.equals("NO_DATA"))
                    {
                        AlertBox("List Created Check Point","No data found.",false);
                    }
                    else
                    {
                        AlertBox("List Created Check Point", getString(R.string.agi_failtry), false);
                    }
                }
            }
            if (rr.ReqCode.equals(Constant.REQUEST_GET_LIST_ZONE))
            {
                // Counted per reply, success or not. Example: with gcount 3, the third reply hides
                // progress and switches the zone buttons to local data.
                gplus = gplus + 1;
                if (gplus == gcount)
                {
                    ProgressHide();
                    loadzonefromserver = false;
                    Toast.makeText(this,"Zone data retrieved. Try again.",Toast.LENGTH_LONG).show();
                }
            }
            if (rr.ReqCode.equals(Constant.REQUEST_MOD_CPZONE))
            {
                ProgressHide();
                if (rr.RespCode.equals("OK"))
                {
                    AlertBox("Data Operation",getString(R.string.ssuccess),false);
                    Dbase db = new Dbase(this);
                    // Data1 echoes the operation of the request. Each branch repeats that
                    // operation on the local database using currCPZ.
                    if (rr.Data1.equals("ADD"))
                    {
                        db.AddZone(currCPZ);
                        // Once a zone exists, zone selection can be offered.
                        imgSelectZone.setVisibility(View.VISIBLE);
                    }
                    if (rr.Data1.equals("DELETE"))
                    {
                        db.RemoveZone(currCPZ.ZoneDesc,group.GroupId);
                    }
                    // Naming a CP raises the zone's CP count and saves a CPMaster entry from the
                    // current text fields, so those fields must still hold the submitted name and
                    // zone when the reply arrives.
                    if (rr.Data1.equals("UPDATE_NUMCP"))
                    {
                        db.UpdateCPZoneNumCP(currCPZ.ZoneDesc);
                        CPMaster cpm = new CPMaster();
                        cpm.CPName = edtCPTitle.getText().toString();
                        cpm.CPZone = edtCPDesc.getText().toString();
                        cpm.GroupId = group.GroupId;
                        db.AddCPMaster(cpm);
                    }
                    if (rr.Data1.equals("UPDATE_TARGETCP"))
                    {
                        db.UpdateCPZoneTargetCP(currCPZ);
                    }
                }
                else
                {
                    AlertBox(getString(R.string.awt_createcp),getString(R.string.agi_failtryordataexist),false);
                }
            }
        }
    }

    /**
     * Shows a one-button alert. When bexit is true, confirming also dismisses the progress dialog
     * and closes the screen.
     */
    private void AlertBox(String title,String msg, final boolean bexit)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                if (bexit)
                {
                    if (progress != null)
                    {
                        progress.dismiss();
                        progress = null;
                    }
                    finish();
                }
            }
        });
        builder.create().show();
    }
    //---------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // The result is set to cancelled and the progress dialog is dropped so it does not outlive
        // the activity.
        super.onBackPressed();
        if (progress != null)
        {
            progress.dismiss();
            progress = null;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    //READ NFC
    public class nfcBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Fills the fields and the type label from MyNFC's decoded result. NFC_RESULT must
            // contain NFCDATAOK for the data to be shown.
            logger.info("got.Broadcast from MyNFC");
            Bundle b = intent.getExtras();
            if (b!=null)
            {
                String res= b.getString("NFC_RESULT");
                String cpname= b.getString("NFC_CPNAME");
                String cpzone= b.getString("NFC_CPDESC");
                tvCategory.setText("Reading...");
                // On success, the CP name and description extras go into the text fields.
                if (res.contains("NFCDATAOK"))
                {
                    String plain = b.getString("NFC_PLAIN_DATA");
                    logger.info("got.NFCDATA="+b.getString("NFC_PLAIN_DATA"));
                    edtCPTitle.setText(cpname);
                    edtCPDesc.setText(cpzone);
                    // The type is taken from the marker the write button put into the plain
                    // payload, checked in the order Card, Tany, Tguest. A payload with none of
                    // them is a patrol tag.
                    if (plain.contains("Card:"))
                    {
                        tvCategory.setText("NFC Type : Card");
                    }
                    else if (plain.contains("Tany:"))
                    {
                        tvCategory.setText("NFC Type : Custom");
                    }
                    else if (plain.contains("Tguest:"))
                    {
                        tvCategory.setText("NFC Type : Guest");
                    }
                    else
                    {
                        tvCategory.setText("NFC Type : Patrol Tag");
                    }
                }
                else
                {
                    tvCategory.setText("NFC Type : UNRECOGNIZED");
                    logger.info("got.NFCDATAERROR");
                }
            }
        }
    }

    /**
     * One form for adding a zone (cpz null, name plus numeric target) and for editing a zone's
     * target (only the target field). Both send SvcModCPZone with the given mode and set currCPZ
     * first. Needs group to be set.
     */
    private void DialogInputZoneDesc(final CPZone cpz, final String mode)
    {
        Dbase db = new Dbase(this);
        final int mcount = db.GetCountZoneByGroupId(group.GroupId);
        // At most 5 zones per group. The count is checked only before adding a zone, so with 5
        // zones the add dialog does not open.
        if (cpz==null && mcount>=5)
        {
            AlertBox(getString(R.string.awt_maxzone),getString(R.string.awt_plsselzonemax),false);
            return;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        if (cpz==null)
        {
            builder.setTitle("New Zone");
            String msg = getString(R.string.awt_enterzonetarget);
            builder.setMessage(msg);
        }
        else
        {
            builder.setTitle("Edit Target Zone");
            String msg = getString(R.string.awt_enterzonetarget);
            builder.setMessage("For : "+cpz.ZoneDesc+"\n"+msg);
        }
        final EditText input = new EditText(this);
        input.setHint("enter zone name");
        final EditText inputtarget = new EditText(this);
        inputtarget.setHint("enter Target CP");
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = 40;
        lp.rightMargin = 40;
        lp.topMargin=40;
        lp.bottomMargin=40;
        input.setLayoutParams(lp);
        inputtarget.setLayoutParams(lp);
        // Edit mode hides the name field, because the zone is identified by its existing
        // description.
        if (cpz==null)
        {
            container.addView(input);
            container.addView(inputtarget);
        }
        else
        {
            container.addView(inputtarget);
        }
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // The target field takes digits only, but it is sent as the string typed, which can be
        // empty.
        inputtarget.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(container);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                if (cpz==null)
                {
                    String sname = input.getText().toString();
                    String starget = inputtarget.getText().toString();
                    // Names must be 3 to 32 characters. For example, "Lobby" (5) is accepted,
                    // while "AB" (2) and a 33-character name are rejected before any request is
                    // sent.
                    if (sname.length()<3 || sname.length()>32)
                    {
                        AlertBox("Name Not Valid", "Should at least 3 characters and less than 33 characters.", false);
                        return;
                    }
                    ProgressShow(getString(R.string.ssaving));
                    CPZone newcpz = new CPZone();
                    newcpz.GroupId = group.GroupId;
                    newcpz.ZoneDesc = sname;
                    newcpz.TargetCP = starget;
                    currCPZ = newcpz;
                    // Mode is ADD here, so an OK reply adds currCPZ to Dbase and shows zone
                    // selection.
                    MyService.SvcModCPZone(Constant.RECEIVER_ACTIVITYID_WRITETAG,newcpz,mode,"NOT_USED");
                }
                else
                {
                    String starget = inputtarget.getText().toString();
                    ProgressShow(getString(R.string.ssaving));
                    // The existing zone object is updated in place with the new target and sent
                    // with mode UPDATE_TARGETCP.
                    cpz.GroupId = group.GroupId;
                    cpz.ZoneDesc = cpz.ZoneDesc;
                    cpz.TargetCP = starget;
                    currCPZ = cpz;
                    MyService.SvcModCPZone(Constant.RECEIVER_ACTIVITYID_WRITETAG,cpz,mode,"NOT_USED");
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        }
        );
        builder.show();
    }

    /**
     * Asks for a CP name in the chosen zone and sends an UPDATE_NUMCP request carrying that name.
     * The reply handler then adds the CPMaster entry from the text fields.
     */
    private void DialogInputCPTitle(String zone)
    {
        // Zone names shorter than 3 characters are refused, matching the minimum of the add-zone
        // form.
        if (zone==null || zone.isEmpty() || zone.length()<3)
        {
            Toast.makeText(this,"Invalid Zone",Toast.LENGTH_LONG).show();
            return;
        }

        // Cleared so an earlier name is never left in place if this dialog is cancelled.
        edtCPTitle.setText("");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("New Check Point");
        builder.setMessage("Zone : "+zone);
        final EditText input = new EditText(this);
        input.setHint("enter check point name");
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = 40;
        lp.rightMargin = 40;
        lp.topMargin=40;
        lp.bottomMargin=40;
        input.setLayoutParams(lp);
        container.addView(input);
        builder.setView(container);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                // CP names need at least 3 characters, the same as the write button's field check.
                if (input.getText().toString().isEmpty() || input.getText().toString().length()<3)
                {
                    Toast.makeText(ActivityWriteTag.this,"Invalid check point name",Toast.LENGTH_LONG).show();
                    return;
                }
                ProgressShow(getString(R.string.ssaving));
                edtCPTitle.setText(input.getText().toString());
                // The zone is taken from the description field, which DialogSelectZone filled just
                // before opening this dialog.
                CPZone cpz = new CPZone();
                cpz.ZoneDesc = edtCPDesc.getText().toString();
                cpz.GroupId = sGroupId;
                currCPZ = cpz;
                // The CP name goes in the fourth argument, unlike other zone requests, which pass
                // "NOT_USED".
                MyService.SvcModCPZone(Constant.RECEIVER_ACTIVITYID_WRITETAG,cpz,"UPDATE_NUMCP",edtCPTitle.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        }
        );
        builder.show();
    }

}//class
