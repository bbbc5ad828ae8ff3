/*
 * Runs a multi-page setup wizard that collects a family group name, a spouse's name and email and
 * up to three kids' names, shows a summary, and then creates the family through the bound
 * NetService. Pages are tracked in page and lastpage: GotoNextPage and GotoPrevPage copy entries
 * into fields and move between pages, and DrawPage redraws the shared widgets for the current
 * page. After Proceed, ProcessWizard sends the add-group request, and HandleBroadcast chains the
 * rest as each reply broadcast arrives: spouse register-and-join, then each kid as a passive user,
 * one at a time, with results written to Dbase. The receiver is registered and the service bound
 * in onResume and both are undone in onPause, and MyService is set only once the binding connects.
 */
package zenvavia.com.wargakita1;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;

public class WizardActivity extends AppCompatActivity {

    // ui
    Button butDismiss, butNext, butDone;
    TextView tvwTitle, tvWInfo, tvWHint, tvWHint2;
    EditText edWEntry1, edWEntry2;
    LinearLayout llWInfo2;
    ProgressBar pbw;
    ToggleButton tobuEmail;

    // vars
    int page = 0, maxpage=5; // show 0=Groupname,1=Wife, 2=child1, 3=child2, 4=child3,5=done
    String sGroupName = "";
    /**
     * Entries survive page moves so DrawPage can refill the fields on return; a kid name shorter
     * than 3 characters counts as no kid, both in the summary and in ProcessWizard.
     */
    String sWHName = "", sKid1Name = "", sKid2Name = "", sKid3Name = "";
    String sWHEmail = "", sKid1Email = "", sKid2Email = "", sKid3Email = "";
    /**
     * Read back by DrawPage on pages 2 to 4 to restore the toggle and the visibility of the email
     * entry.
     */
    boolean bKid1Mail = false, bKid2Mail = false, bKid3Mail = false;
    /**
     * lastpage is the page Done jumped from, childcount is the number of named kids after
     * compaction, and childcount_svc counts passive-user replies that came back OK.
     */
    int lastpage = 0, childcount = 0, childcount_svc = 0;
    /**
     * Overwritten with a generated address before the first passive-user request; kids 2 and 3
     * reuse it with a digit in front.
     */
    String semail = "uPSV";


    // --- debug + service ---
    private Logger logger=null;
    IntentFilter svcfilter;
    /**
     * ProcessWizard and HandleBroadcast call this without a null check, so they depend on the
     * binding being live.
     */
    public NetService MyService=null;
    private MyServiceBroadcastReceiver MySvcReceiver;
    /**
     * Built in ProcessWizard; its GroupId comes from the server reply and is reused by every later
     * request and local link row.
     */
    TGroup currG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        tvwTitle=findViewById(R.id.tvWizardTitle);
        tvWInfo=findViewById(R.id.tvWizardInfo);
        tvWHint=findViewById(R.id.tvWizardHint);
        edWEntry1=findViewById(R.id.edWizardEntry);
        edWEntry2=findViewById(R.id.edWizardEntry2);
        tvWHint2=findViewById(R.id.tvWizardHint2);
        llWInfo2=findViewById(R.id.llWizardInfo2);
        butDismiss=findViewById(R.id.butWizardDismiss);
        butNext=findViewById(R.id.butWizardNext);
        butDone=findViewById(R.id.butWizardDone);
        tobuEmail=findViewById(R.id.tobuhasemail);
        pbw=findViewById(R.id.pbwizard);
        // Stays hidden until ProcessWizard starts the requests; AlertBox hides it again.
        pbw.setVisibility(View.GONE);

        new ConfigStorage(this);

        // DrawPage is not called here, so these lines give page 0 the same state DrawPage would
        // set for it.
        butDone.setVisibility(View.GONE);
        llWInfo2.setVisibility(View.GONE);
        // The same button is Close on page 0 and Prev elsewhere, matching the label DrawPage gives
        // it.
        butDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // handle close button
                if (page==0) finish();
                else GotoPrevPage();

            }
        });
        butNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On pages 0 to 4 a tap stores the entries and advances one page; DrawPage hides
                // Next on page 5.
                if (page==5) finish();
                else GotoNextPage(false);
            }
        });
        butDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action depends on the label: on the summary DrawPage sets the proceed text,
                // so a tap starts the requests; on pages 1 to 4 it saves the page and jumps to the
                // summary.
                String v=butDone.getText().toString();
                if (v.equals(WizardActivity.this.getString(R.string.wizard_ui_proceed))) ProcessWizard();
                else GotoNextPage(true);
            }
        });

        // Shows or hides the email entry; DrawPage sets the toggle itself GONE on every page.
        tobuEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    edWEntry2.setVisibility(View.VISIBLE);
                    if (page==2) bKid1Mail=true;
                    if (page==3) bKid2Mail=true;
                    if (page==4) bKid2Mail=true;
                }
                else {
                    edWEntry2.setVisibility(View.GONE);
                    if (page==2) bKid1Mail=false;
                    if (page==3) bKid2Mail=false;
                    if (page==4) bKid2Mail=false;
                }
            }
        });


        // Must run before onResume, which registers MySvcReceiver with svcfilter, both created in
        // Prepare; the callbacks also need logger.
        Prepare();
    }


    // --- TOAST ---
    public void ShowToast(String s) {
        Toast.makeText(this,s,Toast.LENGTH_LONG).show();
    }


    /**
     * Copies the visible entries into the fields of the current page, then either jumps to the
     * summary (done true, remembering the page) or advances one page. Only page 0 is checked: "Ab"
     * gives a toast and the wizard stays put, while pages 1 to 4 accept any text, even empty.
     */
    private void GotoNextPage(boolean done) {
        // check entry and set value to data



        if (page==0) {
            sGroupName = edWEntry1.getText().toString();
            // Three characters is the minimum, so "Ali" passes and "Al" does not.
            if (sGroupName.length()<3) {
                ShowToast("Invalid group name");
                return;
            }
        }
        if (page==1) {
            sWHName = edWEntry1.getText().toString();
            // The second entry is read even when hidden; it still holds the text DrawPage last put
            // there, so saved emails are kept.
            sWHEmail = edWEntry2.getText().toString();
        }
        if (page==2) {
            sKid1Name = edWEntry1.getText().toString();
            sKid1Email = edWEntry2.getText().toString();
        }
        if (page==3) {
            sKid2Name = edWEntry1.getText().toString();
            sKid2Email = edWEntry2.getText().toString();
        }
        if (page==4) {
            sKid3Name = edWEntry1.getText().toString();
            sKid3Email = edWEntry2.getText().toString();
        }

        // special condition
        if (done) {
            // Prev from the summary then returns to this page instead of page 4.
            lastpage=page;
            page=5;
            DrawPage();
            return;
        }
        // A normal step clears lastpage so that Prev later steps back one page at a time.
        lastpage=0;
        page++;
        // From page 4, page++ gives 5, the summary; the clamp keeps any further step at 5.
        if (page>maxpage) page=maxpage;
        DrawPage();
    }
    private void GotoPrevPage() {
        // Only the summary labels Done "proceed"; on the other pages it jumps to the summary.
        butDone.setText(R.string.wizard_ui_done);
        // lastpage is non-zero only after a jump to the summary from pages 1-4. Done is hidden on
        // page 0, so that page is never stored. It is used once, so the next Prev steps back a page.
        if (lastpage!=0) {
            page=lastpage;
            lastpage=0;
            DrawPage();
            return;
        }

        page--;
        // Clamp for a Prev on page 0, although the Dismiss handler finishes on that page instead.
        if (page<0) page=0;
        DrawPage();
    }
    /**
     * Every page reuses the same views, so each branch sets the visibility and text of every
     * control it needs. Page 0 shows one entry, pages 1 to 4 show name and email, and page 5 hides
     * the entries and lists the saved fields.
     */
    private void DrawPage() {
        if (page==0) {
            // group name
            tobuEmail.setVisibility(View.GONE);
            butDone.setVisibility(View.GONE);
            butNext.setVisibility(View.VISIBLE);
            edWEntry1.setVisibility(View.VISIBLE);
            // Refills the saved text so returning to a page keeps earlier input.
            edWEntry1.setText(sGroupName);
            butNext.setText(getString(R.string.wizard_ui_next));
            butDismiss.setText(getString(R.string.wizard_ui_close));
            tvwTitle.setText(getString(R.string.wizard_ui_titlewh));
            tvWInfo.setText(getString(R.string.wizard_ui_info));
            tvWHint.setText(getString(R.string.wizard_ui_hintgroupname));
            edWEntry1.setHint(getString(R.string.wizard_ui_hintentergroupname));
            llWInfo2.setVisibility(View.GONE);tvWHint2.setVisibility(View.GONE);
        }
        if (page==1) {
            // husband/wife
            tobuEmail.setVisibility(View.GONE);
            butDone.setVisibility(View.VISIBLE);
            butNext.setVisibility(View.VISIBLE);
            edWEntry1.setVisibility(View.VISIBLE);
            edWEntry1.setText(sWHName);
            edWEntry2.setText(sWHEmail);
            butNext.setText(getString(R.string.wizard_ui_next));
            butDismiss.setText(getString(R.string.wizard_ui_prev));
            tvwTitle.setText(getString(R.string.wizard_ui_titlewh));
            tvWInfo.setText(getString(R.string.wizard_ui_infowh));
            tvWHint.setText(getString(R.string.wizard_ui_hintwh));
            edWEntry1.setHint(getString(R.string.wizard_ui_hintentername));
            llWInfo2.setVisibility(View.VISIBLE);tvWHint2.setVisibility(View.GONE);
            edWEntry2.setHint(getString(R.string.wizard_ui_hintenteremail));

        }
        if (page==2) {
            // child 1
            tobuEmail.setVisibility(View.GONE);
            butDone.setVisibility(View.VISIBLE);
            butNext.setVisibility(View.VISIBLE);
            edWEntry1.setVisibility(View.VISIBLE);
            edWEntry1.setText(sKid1Name);
            edWEntry2.setText(sKid1Email);
            butNext.setText(getString(R.string.wizard_ui_next));
            // The kid number is appended to the shared title, giving the title string followed by
            // " 1".
            String s=getString(R.string.wizard_ui_titlechild1)+" 1";
            butDismiss.setText(R.string.wizard_ui_prev);
            tvwTitle.setText(s);
            tvWInfo.setText(getString(R.string.wizard_ui_infochild1));
            tvWHint.setText(getString(R.string.wizard_ui_hintchild1));
            edWEntry1.setHint(getString(R.string.wizard_ui_hintentername));
            llWInfo2.setVisibility(View.VISIBLE);tvWHint2.setVisibility(View.GONE);
            // setChecked fires the change listener when the state changes, which also sets the
            // email entry visibility; the if below sets it either way.
            tobuEmail.setChecked(bKid1Mail);
            if (bKid1Mail) edWEntry2.setVisibility(View.VISIBLE);
            else edWEntry2.setVisibility(View.GONE);
        }
        if (page==3) {
            // child 2
            tobuEmail.setVisibility(View.GONE);
            butDone.setVisibility(View.VISIBLE);
            butNext.setVisibility(View.VISIBLE);
            edWEntry1.setVisibility(View.VISIBLE);
            edWEntry1.setText(sKid2Name);
            edWEntry2.setText(sKid2Email);
            butNext.setText(getString(R.string.wizard_ui_next));
            String s=getString(R.string.wizard_ui_titlechild1)+" 2";
            butDismiss.setText(R.string.wizard_ui_prev);
            tvwTitle.setText(s);
            tvWInfo.setText(getString(R.string.wizard_ui_infochild1));
            tvWHint.setText(getString(R.string.wizard_ui_hintchild1));
            edWEntry1.setHint(getString(R.string.wizard_ui_hintentername));
            llWInfo2.setVisibility(View.VISIBLE);tvWHint2.setVisibility(View.GONE);
            tobuEmail.setChecked(bKid2Mail);
            if (bKid2Mail) edWEntry2.setVisibility(View.VISIBLE);
            else edWEntry2.setVisibility(View.GONE);
        }
        if (page==4) {
            // child 3
            tobuEmail.setVisibility(View.GONE);
            butDone.setVisibility(View.VISIBLE);
            butNext.setVisibility(View.VISIBLE);
            edWEntry1.setVisibility(View.VISIBLE);
            edWEntry1.setText(sKid3Name);
            edWEntry2.setText(sKid3Email);
            butNext.setText(getString(R.string.wizard_ui_next));
            String s=getString(R.string.wizard_ui_titlechild1)+" 3";
            butDismiss.setText(R.string.wizard_ui_prev);
            tvwTitle.setText(s);
            tvWInfo.setText(getString(R.string.wizard_ui_infochild1));
            tvWHint.setText(getString(R.string.wizard_ui_hintchild1));
            edWEntry1.setHint(getString(R.string.wizard_ui_hintentername));
            llWInfo2.setVisibility(View.VISIBLE);tvWHint2.setVisibility(View.GONE);
            tobuEmail.setChecked(bKid3Mail);
            if (bKid3Mail) edWEntry2.setVisibility(View.VISIBLE);
            else edWEntry2.setVisibility(View.GONE);
        }
        if (page==5) {
            // show summary as confirmation
            tobuEmail.setVisibility(View.GONE);
            butDone.setVisibility(View.VISIBLE);
            // On the summary only Prev and Done (proceed) remain.
            butNext.setVisibility(View.GONE);
            String s=getString(R.string.wizard_ui_titledone);
            butDismiss.setText(R.string.wizard_ui_prev);
            tvwTitle.setText(s);
            tvWInfo.setText(getString(R.string.wizard_ui_infodone));
            tvWHint.setText(getString(R.string.wizard_ui_hintdone));
            llWInfo2.setVisibility(View.VISIBLE);tvWHint2.setVisibility(View.VISIBLE);
            edWEntry1.setVisibility(View.GONE);
            edWEntry2.setVisibility(View.GONE);

            String ssum="";
            ssum=ssum+"Family Group Name : "+sGroupName+"\n";
            // The spouse line always appears, even with empty name and email.
            ssum=ssum+"Wife/Husband : "+sWHName+" ("+sWHEmail+")\n";
            // Kids with names shorter than 3 characters are left out, so "Jo" does not appear.
            if (sKid1Name.length()>=3) ssum=ssum+"Child 1 : " +sKid1Name+" ("+sKid1Email+")\n";
            if (sKid2Name.length()>=3) ssum=ssum+"Child 2 : " +sKid2Name+" ("+sKid2Email+")\n";
            if (sKid3Name.length()>=3) ssum=ssum+"Child 3 : "+sKid3Name+" ("+sKid3Email+")\n";
            tvWHint2.setText(ssum);
            // This label is what makes the Done handler call ProcessWizard; GotoPrevPage puts the
            // normal label back.
            butDone.setText(R.string.wizard_ui_proceed);
        }

        // animate
        tvwTitle.startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left));
        // Each redraw slides the main views in from the left.
        tvWInfo.startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left));
        tvWHint.startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left));
        edWEntry1.startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left));
        llWInfo2.startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left));
    }

    /**
     * Turns the screen into a progress view, builds the group from the wizard name and the stored
     * profile, compacts and counts the kids, and sends the add-group request. Everything after
     * that runs in HandleBroadcast as replies arrive.
     */
    private void ProcessWizard() {
        // show status
        // fill common data first
        ConfigStorage storage=new ConfigStorage(this);

        tobuEmail.setVisibility(View.GONE);
        butDone.setVisibility(View.VISIBLE);
        // Proceed stays shown, but only a failed group request lets it be tapped again.
        butDone.setEnabled(false);
        butNext.setVisibility(View.GONE);
        tvwTitle.setText(R.string.wizard_ui_goprocess);
        edWEntry1.setVisibility(View.GONE);edWEntry2.setVisibility(View.GONE);
        tvWInfo.setText(R.string.wizard_ui_gogroupname);
        tvWHint.setVisibility(View.GONE);
        pbw.setVisibility(View.VISIBLE);

        currG=new TGroup();
        currG.GroupName=sGroupName;
        // The wizard does not ask for these group fields, so they get fixed text.
        currG.GroupAddress="World";currG.GroupPhone="No Number";currG.GroupIceIdentity="No ICE";
        currG.GroupDescription="Family Group of "+storage.GetMyProfile().Name;currG.PICEmail=storage.GetMyProfile().Email;
        currG.PICName=storage.GetMyProfile().Name;
        // Named kids move up into blank places before them, as the requests go out in kid order
        // 1, 2, 3 and each is sent only after the one before.
        if (sKid2Name.length()<3) { sKid2Name=sKid3Name; sKid2Email=sKid3Email; sKid3Name=""; }
        if (sKid1Name.length()<3) { sKid1Name=sKid2Name; sKid1Email=sKid2Email; sKid2Name=sKid3Name; sKid2Email=sKid3Email; sKid3Name=""; }
        // Counted after compaction, so the named kids sit in slots 1 to childcount and replies can
        // be matched by order.
        childcount=0;
        if (sKid1Name.length()>=3) childcount++;
        if (sKid2Name.length()>=3) childcount++;
        if (sKid3Name.length()>=3) childcount++;
        logger.info("chilcount="+childcount);

        // Tagged with the wizard receiver id so the reply broadcast passes the check in
        // MyServiceBroadcastReceiver.
        MyService.SvcAddGroupWithReceiver(Constant.RECEIVER_ACTIVITYID_WIZARD,currG);

    } // wizard


    private void Prepare() {
        if (logger==null) logger=ALogger.getLogger(WizardActivity.class);
        MySvcReceiver=new MyServiceBroadcastReceiver();
        svcfilter=new IntentFilter();
        // Only this action reaches the receiver; onReceive then filters by recipient id.
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    // ------------- NET SERVICE -------------
    private ServiceConnection mConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast needs the binder to be NetService.MyBinder, which holds for a service bound
            // in the same process.
            NetService.MyBinder binder=(NetService.MyBinder)iBinder;
            MyService=binder.getService();
            if (MyService!=null) {
                logger.info("Service Starting...");
                // Besides binding, the service is also started with an intent that names this
                // activity as originator; this repeats on every reconnect since onResume rebinds.
                StartMyService(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MyService=null;
            logger.info("Service Disconnected.");
        }
    };

    /**
     * Unpacks the BroadcastData parcel and passes only broadcasts addressed to the wizard on to
     * HandleBroadcast; others are dropped.
     */
    public class MyServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras()!=null) {
                BroadcastData bd=intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd!=null) {
                    // An empty recipient is dropped before it is compared with the wizard id.
                    if (bd.to.isEmpty()) return; // sanity check
                    if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_WIZARD)) { HandleBroadcast(bd); }
                }
                else logger.info("BCAST.bd.NULL");
            }
        }
    }

    public void StartMyService(boolean force) {
        // Does nothing until onServiceConnected has set MyService.
        if (MyService != null) {
            Intent svc = new Intent(this, NetService.class);
            svc.putExtra("STARTROUTINE", false);
            svc.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_WIZARD);
            startService(svc);
        }
    }

    // ------------- CLOUD SERVICE RESPONSE -----------
    private void HandleBroadcast(BroadcastData bd) {
        // Null data or a null ReqResp ends handling with no UI change.
        if (bd==null) return;
        ReqResp rr=bd.rr;
        if (rr==null) return;
        if (rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY)) {
            // service ready notice needs no action here
            return; // done
        }
        // Reply to the add-group request sent by ProcessWizard.
        if (rr.ReqCode.equals(Constant.REQUEST_ADD_GROUP)) {
            // request to add group to server success, add to local database
            logger.info("BCAST.rr.reqcode="+rr.ReqCode);
            if (rr.RespCode.equals("OK")) {
                Dbase mydb=new Dbase(this);
                String s=getString(R.string.wizard_ui_gogroupname);
                String sret=s+" OK.";
                tvWInfo.setText(sret);
                // update insert id
                currG.GroupId=rr.NewInsertId;
                // The local insert is skipped when the group already exists, so a repeated reply
                // adds no duplicate row.
                if (mydb.IsGroupExist(currG)==false) {
                    mydb.AddGroup(currG,false);
                }
                ConfigStorage storage=new ConfigStorage(this);
                // force UI to refresh group data
                storage.SetRefreshGroupNeeded(true);

                // check husband wife
                tvWInfo.setText(R.string.wizard_ui_gowh);
                // An address of 4 or more characters triggers a register-and-join for the spouse.
                // Otherwise the kids are added next, as after the spouse's reply, and with no kids
                // the group alone counts as success and the wizard closes.
                if (sWHEmail.length()>3) {
                    // has husband email
                    MyService.SvcRegisterAndJoin(sWHEmail,sWHName,currG.GroupId);
                }
                else if (childcount>0) {
                    // Rewriting ReqCode makes the register-and-join block below run in this same
                    // call with RespCode still OK, so the kid chain starts as if the spouse step
                    // had succeeded. Example: an empty spouse email and two kids go straight to
                    // adding kid 1.
                    rr.ReqCode=Constant.REQUEST_REGISTER_ANDJOIN;
                }
                else {
                    String ssuccess=getString(R.string.agi_createnewg);
                    String sTitle=getString(R.string.ssuccess);
                    // Group only: the dialog sets RESULT_OK and closes the wizard.
                    AlertBox(ssuccess,sTitle,true);
                }

            }
            else {
                // Failure makes Proceed tappable again for a retry; this dialog does not close the
                // activity.
                butDone.setEnabled(true);
                AlertBox(getString(R.string.agi_createnewg),getString(R.string.agi_failtry),false);
            }
        }

        // Spouse reply, also reached by the ReqCode rewrite above when there is no spouse email.
        if (rr.ReqCode.equals(Constant.REQUEST_REGISTER_ANDJOIN)) {
            logger.info("BCAST.rr.reqcode="+rr.ReqCode);
            if (rr.RespCode.equals("OK")) {
                String s=getString(R.string.wizard_ui_gowh);
                String sret=s+" OK.";
                tvWInfo.setText(sret);

                // check childs
                if (sKid1Name.length()>=3) {
                    logger.info("Kid1 Processing...");
                    tvWInfo.setText(R.string.wizard_ui_gochild);
                    // add child
                    String sgn=currG.GroupName.trim();
                    // Names longer than 5 characters are cut to the first 4, so "Keluarga" becomes
                    // "Kelu", while names of 3 to 5 characters such as "Sari" stay whole.
                    if (sgn.length()>5) sgn=sgn.substring(0,4);


                    // Random part from 0 to 4999.
                    Integer rnd = new Integer(new Random().nextInt(5000));
                    // The six digits are the time of day, hour, minute and second. They only add
                    // variety to the generated address.
                    String s1 = new SimpleDateFormat("HHmmss", Locale.getDefault()).format(new Date());
                    semail="uPSV"+s1+rnd.toString()+"@"+sgn+".com";
                    semail=semail.replace(" ","");
                    // save husband/wife
                    Warga mw=new Warga();
                    mw.Name=sWHName;mw.Email=sWHEmail;
                    Dbase mysql=new Dbase(this);
                    mysql.AddWarga(mw);
                    // add first child as passive user
                    MyService.SvcAddPassiveUsersWithReceiver(Constant.RECEIVER_ACTIVITYID_WIZARD,sKid1Name,semail,currG.GroupId);
                }
                else {
                    // the end
                    logger.info("END OF PROCESSING");
                    // No kids: the chain ends here and the dialog closes the wizard.
                    String ssuccess=getString(R.string.ssaving);
                    String sTitle=getString(R.string.wizard_ui_successmsg);
                    AlertBox(ssuccess,sTitle,true);
                }
            }
            else AlertBox(getString(R.string.wizard_ui_famsetup),getString(R.string.agi_failtry),true);
        }
        // One reply arrives per kid, in slot order, because each request goes out only after the
        // previous reply.
        if (rr.ReqCode.equals(Constant.REQUEST_ADD_PASSIVEUSERS)) {
            logger.info("BCAST.rr.reqcode=" + rr.ReqCode);

            if (rr.RespCode.equals("OK")) {
                Dbase mydb = new Dbase(this);
                ConfigStorage storage=new ConfigStorage(this);
                // Counted only on OK replies, so after a reply it equals the slot of the kid that
                // reply belongs to.
                childcount_svc++;
                logger.info("childcount_svc=" + childcount_svc);
                String s = getString(R.string.wizard_ui_gochild);
                String sret = s + " OK.";
                tvWInfo.setText(sret);
                // build the new child record
                Warga mWarga = new Warga();
                // NewInsertId must parse as a long; any other text throws NumberFormatException
                // here.
                mWarga.WarId = Long.parseLong(rr.NewInsertId); // copy the id
                mWarga.Photo = "EMPTY";
                // The counter picks the kid fields; each kid gets a local row and a MEMBER_PSV
                // link to the new group, with FCMID set to the owner's profile email.
                if (childcount_svc==1) {
                    // save in local db
                    mWarga.Name = sKid1Name;
                    mWarga.Email = sKid1Email;
                    mWarga.FCMID=storage.GetMyProfile().Email;
                    mydb.AddWarga(mWarga);
                    // create the link
                    mydb.AddLinkGroup(Long.toString(mWarga.WarId), currG.GroupId, "MEMBER_PSV", false, "NO", "NO");
                }
                if (childcount_svc==2) {
                    // save in local db
                    mWarga.Name = sKid2Name;
                    mWarga.Email = sKid2Email;
                    mWarga.FCMID=storage.GetMyProfile().Email;
                    mydb.AddWarga(mWarga);
                    // create the link
                    mydb.AddLinkGroup(Long.toString(mWarga.WarId), currG.GroupId, "MEMBER_PSV", false, "NO", "NO");
                }
                if (childcount_svc==3) {
                    // save in local db
                    mWarga.Name = sKid3Name;
                    mWarga.Email = sKid3Email;
                    mWarga.FCMID=storage.GetMyProfile().Email;
                    mydb.AddWarga(mWarga);
                    // create the link
                    mydb.AddLinkGroup(Long.toString(mWarga.WarId), currG.GroupId, "MEMBER_PSV", false, "NO", "NO");
                }
                // Example: with childcount 2, the second OK reply makes childcount_svc 2, so both
                // refresh flags are set and the wizard closes.
                if (childcount_svc==childcount) {
                    // ok, the end
                    logger.info("END OF CHILD");
                    storage.SetRefreshGroupNeeded(true);
                    storage.SetRefreshWargaNeeded(true);
                    String ssuccess = getString(R.string.wizard_ui_famsetup);
                    String sTitle = getString(R.string.wizard_ui_successmsg);
                    AlertBox(ssuccess, sTitle, true);
                }
                else {
                    // not finish yet
                    logger.info("Continue...");
                    // check what is left
                    if ((childcount_svc==1) && (sKid2Name.length()>=3)) {
                        // add kid 2
                        logger.info("Kids 2 Go...");
                        String stmp = getString(R.string.wizard_ui_gochild)+"2 processing";
                        tvWInfo.setText(stmp);
                        // Kid 2 gets the first generated address with "2" in front, so the
                        // addresses differ; this request goes out only now, after kid 1's reply.
                        MyService.SvcAddPassiveUsersWithReceiver(Constant.RECEIVER_ACTIVITYID_WIZARD,sKid2Name,"2"+semail,currG.GroupId);
                    }
                    else if ((childcount_svc==2) && (sKid3Name.length()>=3)) {
                        logger.info("Kids 3 Go...");
                        String stmp = getString(R.string.wizard_ui_gochild)+"3 processing";
                        tvWInfo.setText(stmp);
                        // Kid 3 likewise gets the first address with "3" in front.
                        MyService.SvcAddPassiveUsersWithReceiver(Constant.RECEIVER_ACTIVITYID_WIZARD,sKid3Name,"3"+semail,currG.GroupId);
                    }
                    else {
                        // the end
                        logger.info("END OF CHILD");
                        String ssuccess = getString(R.string.wizard_ui_famsetup);
                        String sTitle = getString(R.string.wizard_ui_successmsg);
                        AlertBox(ssuccess, sTitle, true);
                    }
                }
            } // if resp ok
            else {
                // A failed kid reply ends the chain with a failure dialog that also closes the
                // wizard; kids saved before it stay in the database.
                logger.info("END OF CHILD");
                // the end
                String ssuccess = getString(R.string.wizard_ui_famsetup);
                String sTitle = getString(R.string.agi_failtry);
                AlertBox(ssuccess, sTitle, true);
            }
        }
    }

    /**
     * The first argument becomes the dialog title and the second the message. Only the OK button
     * acts on bexit; with bexit true it sets RESULT_OK and finishes, and dismissing the dialog
     * with back leaves the activity open.
     */
    private void AlertBox(String ssuccess,String sTitle, final boolean bexit) {
        pbw.setVisibility(View.GONE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setTitle(ssuccess);
        alertDialogBuilder
                .setMessage(sTitle)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (bexit) {
                            WizardActivity.this.setResult(RESULT_OK);
                            WizardActivity.this.finish();
                        }
                    }
                })
        ;

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    // --- handle life cycle ---
    @Override
    protected void onPause() {
        super.onPause();
        // Replies broadcast while paused are missed, since the receiver is off until onResume
        // registers it again.
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause; each resume rebinds, which runs onServiceConnected and
        // StartMyService again.
        registerReceiver(MySvcReceiver,svcfilter);
        bindService(new Intent(this, NetService.class), mConnection, Context.BIND_AUTO_CREATE);
    }
}
