/*
 * Shows a list of Warga in a RecyclerView and lets the user pick one, where the "MODE" extra
 * decides both the list's source and what a click does. A click either opens a chat, opens
 * ActivityInputDialog for more input, or hands the chosen Warga back to the caller through
 * setResult and finish. The fields w (the clicked Warga), g (the group from the intent), currWPG
 * (the member's group properties) and lAssign (the multi-select list) carry state between the
 * click handlers, the dialog launchers and onActivityResult. onActivityResult uses the request
 * code to send dialog results to SetPosition or SetGuest, and each of those builds this activity's
 * own result.
 */
package zenvavia.com.wargakita1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import zenvavia.com.wargakita1.adapter.FriendsListAdapter;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.Tools;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.WSDData;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;

import java.util.ArrayList;
import java.util.List;

public class ActivitySelectFriend extends AppCompatActivity {

    private SearchView search;

    private ActionBar actionBar;
    private RecyclerView recyclerView;
    private FriendsListAdapter mAdapter;
    int icount = 0;
    /**
     * Request codes for the ActivityInputDialog launches; onActivityResult only compares them, so
     * they just need to differ from one another.
     */
    int     ARESULT_DLGINPUT_POSITION = 10;
    int     ARESULT_DLGINPUT_GUEST = 11;
    int     ARESULT_DLGINPUT_WPG = 12;
    /**
     * Stays GOTO_CHAT only when the intent carries no extras at all; otherwise it is replaced by
     * the "MODE" extra.
     */
    String mode = "GOTO_CHAT";
    /**
     * Warga most recently clicked; it is placed in the result intents as "WARGA" or
     * RESULT_WARGATO, and onResume and SetGuest reload it from ConfigStorage's temp slot.
     */
    Warga w;
    /**
     * Filled only for the group modes listed in onCreate; in every other mode it stays null.
     */
    TGroup g = null;
    String sTitle = "Select Person";
    /**
     * These keys are read from ActivityInputDialog's result in onActivityResult and written again
     * into this activity's result, so both sides must use the same strings.
     */
    public static String RESULT_INPUT1 = "resultinput1";
    public static String RESULT_INPUT2 = "resultinput2";
    public static String RESULT_INPUT3 = "resultinput3";
    public static String RESULT_INPUT4 = "resultinput4";
    public static String RESULT_CB = "resultcb";
    public static String RESULT_CBCANADDGUEST = "RESULT_CBCANADDGUEST";
    public static String RESULT_CBCANPATROL = "RESULT_CBCANPATROL";

    public static String RESULT_GROUP= "resultgroup";
    public static String RESULT_WARGATO= "resultwargato";
    public static String RESULT_PHOTO= "RESULT_PHOTO";
    public static String RESULT_PHOTO_URI= "RESULT_PHOTO_URI";
    public static String RESULT_WPG= "RESULT_WPG";
    /**
     * Set only by ShowWPG, so in ADD_TO_GROUP it stays null and SetPosition returns a null
     * RESULT_WPG.
     */
    WargaPropGroup currWPG;

    /**
     * Members toggled in MEMBERS_FORASSIGN mode and returned all at once as LIST_WARGA.
     */
    ArrayList<Warga> lAssign = new ArrayList<Warga>();
    Button butAssignDone;
    LinearLayout llAssign;
    TextView tvAssignInfo;

    boolean IsUpdate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend);

        // Must run before setAdapter below, because it assigns recyclerView.
        initComponent();

        llAssign = findViewById(R.id.llAssign);
        // The assign bar starts hidden and is shown only in MEMBERS_FORASSIGN mode.
        llAssign.setVisibility(View.GONE);
        tvAssignInfo = findViewById(R.id.tvAssignInfo);

        butAssignDone = findViewById(R.id.butAssignDone);
        butAssignDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetSelectedAssign();
            }
        });

        Bundle extras = getIntent().getExtras();
        // Default title, which each data-source branch below replaces.
        sTitle = getString(R.string.asf_title );
        if (extras != null) {
            mode = extras.getString("MODE");

            // Only these modes read TGROUP, and every group-based branch below dereferences g, so
            // callers using them must pass it.
            if (mode.equals("ADD_TO_GROUP") || mode.equals("ADD_GUEST") || mode.equals("SHOW_MEMBERS") ||
                mode.equals("MEMBERS_FORKOLEKTE") || mode.equals("MEMBERS_FORASSIGN")) {
                g = extras.getParcelable("TGROUP");
            }
        }

        // Picks the list source: the temporary search results for ADD_FRIEND, the members of g for
        // the group modes, and all Warga for everything else.
        if (mode.equals("ADD_FRIEND")) {
            mAdapter = new FriendsListAdapter(this, getWargaDataExSearch(this));
            sTitle = getString(R.string.asf_searchresult );
        }else
        if (mode.equals("ADD_GUEST") || mode.equals("SHOW_MEMBERS")|| mode.equals("MEMBERS_FORKOLEKTE")|| mode.equals("MEMBERS_FORASSIGN")) {
            Dbase db = new Dbase(this);
            mAdapter = new FriendsListAdapter(this, db.GetListWargaInGroup(true, g.GroupId));
            sTitle = g.GroupName  +"'s Members";
            mAdapter.SetGroup(g);

            if (mode.equals("MEMBERS_FORASSIGN"))
            {   // Disable Photo click
                mAdapter.SetPhotoClickDisabled();
                llAssign.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            Dbase db = new Dbase(this);
            mAdapter = new FriendsListAdapter(this, db.GetListWargaImmed(false));
            sTitle = getString(R.string.asf_allw);
        }
        recyclerView.setAdapter(mAdapter);

        // Attaches a click behaviour for each mode; a mode not named here, such as
        // MEMBERS_FORASSIGN's neighbours' unknown values, gets no item click listener.
        if (mode.equals("GOTO_CHAT")) {
            mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Warga obj, int pos) {

                    boolean goAllowed = true;

                    // An entry whose email starts with WSD_ opens only if the local WSD record
                    // owned by the current profile's email has that same WSDEmail; for example,
                    // clicking WSD_a while the owned record holds WSD_b shows the toast and the
                    // list stays open.
                    if (obj.Email.startsWith("WSD_"))
                        {
                            ConfigStorage cs = new ConfigStorage(ActivitySelectFriend.this);
                            Warga mine = cs.GetMyProfile();

                            Dbase db = new Dbase(ActivitySelectFriend.this);
                            WSDData wsd = db.GetWSDDataByOwner(mine.Email);
                            if (wsd == null) {
                                goAllowed = false;
                                Toast.makeText(ActivitySelectFriend.this, ActivitySelectFriend.this.getString(R.string.pff_notyourwsd) , Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (!obj.Email.equals(wsd.WSDEmail)) {
                                    goAllowed = false;
                                    Toast.makeText(ActivitySelectFriend.this, ActivitySelectFriend.this.getString(R.string.pff_notyourwsd) , Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        if (goAllowed) {

                            Intent intent = new Intent(getApplicationContext(), ActivityChatDetails.class);
                            intent.putExtra(ActivityChatDetails.KEY_FRIEND, obj);
                            startActivity(intent);
                            // Finishing here means going back from the chat skips this picker.
                            finish();
                        }
                    }
            });
        }
        else
        if (mode.equals("ADD_TO_GROUP") ) {
            mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Warga obj, int pos) {

                    // The Warga is remembered in w so that SetPosition can return it once the
                    // dialog answers.
                    InputDlgPosition(obj);
                    w = obj;
                }
            });
        }else
        if (mode.equals("ADD_FRIEND") ) {
            mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Warga obj, int pos) {
                    w = obj;

                    Dbase db = new Dbase(ActivitySelectFriend.this );
                    // A Warga already in the local database is refused with a toast, and the
                    // activity stays open.
                    if (db.IsWargaExist(w.Email)) {
                        Toast.makeText(ActivitySelectFriend.this, ActivitySelectFriend.this.getString(R.string.pff_wargaalreadyinlist) , Toast.LENGTH_LONG).show();
                        return;
                    }

                    SetSelectedAddFriend();
                }
            });
        }
        else
        if (mode.equals("ADD_GUEST") ) {
            mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Warga obj, int pos) {
                    w = obj;
                    ConfigStorage cs = new ConfigStorage(ActivitySelectFriend.this);
                    // w is saved to ConfigStorage before the dialog opens, and SetGuest reads it
                    // back from there instead of relying on the field.
                    cs.SetWargaLocalTemp(w);

                    InputDlgGuest(obj);
                }
            });
        }
        else if (mode.equals("SHOW_MEMBERS") ) {
            mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Warga obj, int pos) {
                    w = obj;

                    // Entries with Level "WSD" ignore clicks in this mode and in the two modes
                    // after it.
                    if (!w.Level.equals("WSD")) {
                        ShowWPG(obj);
                    }
                }
            });
        }
        else if (mode.equals("SHARE_TO_PRIVATE") ) {
            mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Warga obj, int pos) {
                    w = obj;

                    if (!w.Level.equals("WSD")) {
                        SetSelectedShareFriend();
                    }
                }
            });
        }
        else if (mode.equals("MEMBERS_FORKOLEKTE") ) {
            mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Warga obj, int pos) {
                    w = obj;

                    if (!w.Level.equals("WSD")) {
                        SetSelectedShareFriend();
                    }
                }
            });
        }
        else if (mode.equals("MEMBERS_FORASSIGN") ) {
            mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Warga obj, int pos) {
                    w = obj;

                    if (!w.Level.equals("WSD")) {
                        // Toggles the member in lAssign, then refreshes the counter; for example,
                        // the first click on an empty list shows "Selected : 1".
                        AssignThisWarga(w);

                        String st = "Selected : " + Integer.toString(lAssign.size());
                        tvAssignInfo.setText(st);
                    }
                }
            });
        }

        initToolbar();

        Tools.systemBarLolipop(this);
    }

    /**
     * Returns the current lAssign even if it is empty, and closes the picker.
     */
    private void SetSelectedAssign()
    {
        Intent result = new Intent();

        result.putParcelableArrayListExtra("LIST_WARGA", lAssign);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Searches lAssign for an entry with the same WarId; on a match it removes wr and returns
     * false, otherwise it appends wr and returns true.
     */
    private boolean AssignThisWarga(Warga wr)
    {
        for (int i=0;i<lAssign.size();i++)
        {
            Warga wrList = lAssign.get(i);
            if (wrList.WarId == wr.WarId)
            {
                lAssign.remove(wr);
                return false;
            }
        }
        lAssign.add(wr);
        return true;
    }

    @Override
    protected void onResume() {
        // Android calls onActivityResult before onResume, so the result handlers see w before this
        // reload replaces it with the stored temp Warga.
        super.onResume();

        ConfigStorage cs = new ConfigStorage(this);
        w = cs.GetWargaLocalTemp();
    }

    private void InputDlgPosition(Warga warga)
    {
        Intent intent = new Intent( getApplicationContext(), ActivityInputDialog.class);

        // The dialog's answer comes back under RESULT_INPUT1 and RESULT_CB, and the request code
        // sends it to SetPosition.
        intent.putExtra("TITLE",  getString(R.string.asf_invite) +  warga.Name + getString(R.string.asf_tojoing));
        intent.putExtra("BUTSAVE_TEXT",  "OK");
        intent.putExtra("EDTXT1_HINT",  getString(R.string.asf_enterposi));
        intent.putExtra("CB_ISADMIN",  true);

        startActivityForResult(intent, ARESULT_DLGINPUT_POSITION);
    }

    private void InputDlgGuest(Warga warga)
    {
        Intent intent = new Intent( getApplicationContext(), ActivityInputDialog.class);

        intent.putExtra("TITLE",  getString(R.string.asf_gucheckinto) +  warga.Name + "'");
        intent.putExtra("BUTSAVE_TEXT",  "OK");
        intent.putExtra("EDTXT1_HINT",  getString(R.string.asf_enterid));
        intent.putExtra("EDTXT2_HINT",  getString(R.string.asf_entername));
        intent.putExtra("EDTXT3_HINT",  getString(R.string.asf_enterpur));
        intent.putExtra("EDTXT4_HINT",  getString(R.string.asf_entergunum));

        intent.putExtra("CB_ISADMIN",  false);
        intent.putExtra("NEW_GUEST",  "YES");

        intent.putExtra("USEPHOTO",  "USEPHOTO");

        // The group travels with the dialog request; SetGuest returns g separately as
        // RESULT_GROUP.
        intent.putExtra("TGROUP",  g);

        startActivityForResult( intent, ARESULT_DLGINPUT_GUEST);
    }

    /**
     * A position that is null or shorter than 2 characters becomes "MEMBER"; for example "A"
     * becomes "MEMBER" while "RT" is kept. The three flags are stored as "YES"/"NO" on currWPG
     * when it exists, and the result always carries WARGA, RESULT_INPUT1, RESULT_CB and
     * RESULT_WPG.
     */
    private void SetPosition(String sCust, boolean bCB, boolean bCB2, boolean bCB3)
    {
        String sPos;

        if  (sCust ==null)
            sPos = "MEMBER";
        else
        if (sCust.length() < 2)
            sPos = "MEMBER";
        else
            sPos = sCust;

        Intent result = new Intent();

        result.putExtra("WARGA", w);
        result.putExtra(RESULT_INPUT1, sPos);
        result.putExtra(RESULT_CB, bCB);

        if (currWPG != null) {
            currWPG.Position = sPos;

            if (bCB)
                currWPG.IsAdmin = "YES";
            else
                currWPG.IsAdmin = "NO";
        }


        // The names are shifted by one: bCB2 becomes sCB1 for IsCanAddGuest, and bCB3 becomes sCB2
        // for IsCanPatrol. The ADD_TO_GROUP path passes false for both, which gives "NO".
        String sCB1, sCB2;
        if (bCB2)
            sCB1 = "YES";
        else
            sCB1 = "NO";
        if (bCB3)
            sCB2 = "YES";
        else
            sCB2 = "NO";

        if (currWPG != null) {
            currWPG.IsCanAddGuest = sCB1;
            currWPG.IsCanPatrol = sCB2;
        }

        result.putExtra(RESULT_WPG, currWPG);

        setResult(RESULT_OK, result);
        finish();
    }

    private void SetSelectedAddFriend()
    {
        Intent result = new Intent();
        result.putExtra("WARGA", w);

        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Same result shape as SetSelectedAddFriend; used by SHARE_TO_PRIVATE and MEMBERS_FORKOLEKTE.
     */
    private void SetSelectedShareFriend()
    {
        Intent result = new Intent();
        result.putExtra("WARGA", w);

        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Copies the dialog's four inputs and both photo fields into the result without change, adding
     * the Warga reloaded from ConfigStorage and the group.
     */
    private void SetGuest(String input1, String input2, String input3, String input4, String photo, String uri)
    {
        Intent result = new Intent();

        result.putExtra(RESULT_INPUT1, input1);
        result.putExtra(RESULT_INPUT2, input2);
        result.putExtra(RESULT_INPUT3, input3);
        result.putExtra(RESULT_INPUT4, input4);
        result.putExtra(RESULT_PHOTO, photo);
        result.putExtra(RESULT_PHOTO_URI, uri);

        ConfigStorage cs = new ConfigStorage(this);
        w = cs.GetWargaLocalTemp();
        result.putExtra(RESULT_WARGATO, w);
        result.putExtra(RESULT_GROUP, g);

        setResult(RESULT_OK, result);

        if (1 == 1)
        {
            Log.i("zenvavia","SetGuest.W.ID=" + w.WarId);
        }

        finish();
    }

    /**
     * Only RESULT_OK is handled, so a cancelled dialog leaves this list open. The position dialog
     * supplies two values and the WPG dialog four, so SetPosition receives false for the flags the
     * position dialog does not have.
     */
    @Override
    public void onActivityResult(int reqcode, int resultcode, Intent result)
    {
        if (resultcode == RESULT_OK)
        {
            if (reqcode == ARESULT_DLGINPUT_POSITION) {
                SetPosition(result.getExtras().getString(RESULT_INPUT1), result.getExtras().getBoolean(RESULT_CB), false, false);
            }
            if (reqcode == ARESULT_DLGINPUT_GUEST) {
                SetGuest(
                        result.getExtras().getString(RESULT_INPUT1),
                        result.getExtras().getString(RESULT_INPUT2),
                        result.getExtras().getString(RESULT_INPUT3),
                        result.getExtras().getString(RESULT_INPUT4),
                        result.getExtras().getString(RESULT_PHOTO),
                        result.getExtras().getString(RESULT_PHOTO_URI)
                );
            }
            if (reqcode == ARESULT_DLGINPUT_WPG) {

                SetPosition(result.getExtras().getString(RESULT_INPUT1),
                        result.getExtras().getBoolean(RESULT_CB),
                        result.getExtras().getBoolean(RESULT_CBCANADDGUEST),
                        result.getExtras().getBoolean(RESULT_CBCANPATROL)
                        );
            }

        }
    }

    /**
     * setHasFixedSize lets the RecyclerView skip relayout when item changes do not alter its size;
     * the second setLayoutManager call replaces the first.
     */
    private void initComponent() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Must run after mAdapter is assigned, since the subtitle uses its item count; that count is
     * set once here and does not follow later search filtering.
     */
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        String sFriend = getString(R.string.tab_friend);
        actionBar.setSubtitle(mAdapter.getItemCount() + " " + sFriend);
        actionBar.setTitle(sTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_select_friend, menu);

        // Every text change passes the query to the adapter's filter; returning false on submit
        // leaves the SearchView's default handling in place.
        MenuItem menuItem = menu.findItem(R.id.action_search);
        search = (SearchView) menuItem.getActionView();
        // listening to search query text change
        search.setIconified(false);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                mAdapter.getFilter().filter(query);
                return true;
            }
        });

        // Collapses the search view right after setup, so the menu opens with search closed even
        // though setIconified(false) ran before it.
        search.onActionViewCollapsed();

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_search:
                // Invalidating the menu makes it run onCreateOptionsMenu again, which rebuilds and
                // collapses the search view.
                supportInvalidateOptionsMenu();
                return true;
        }
        return false;
    }


    /**
     * Loads the member's properties in g (GroupId is parsed as a long) and keeps them in currWPG
     * for SetPosition. An admin of g gets an editable dialog with a SAVE button; anyone else gets
     * read-only flags, HIDE/DONE buttons and the checkboxes disabled.
     */
    private void ShowWPG(Warga warga)
    {
        Intent intent = new Intent(getApplicationContext(), ActivityInputDialog.class);
        Dbase db = new Dbase(this);

        WargaPropGroup wpg = db.GetPropGroup(warga.WarId, Long.parseLong(g.GroupId));
        currWPG = wpg;

        boolean isAdmin = db.IsMySelfAdminForThisGroup(g.GroupId) ;

        intent.putExtra("TITLE", warga.Name);
        if (isAdmin) {
            intent.putExtra("BUTSAVE_TEXT", "SAVE");
        }
        else {
            intent.putExtra("BUTSAVE_TEXT", "DONE");
            intent.putExtra("BUTCANCEL_TEXT", "HIDE");

            intent.putExtra("CB_ISADMIN_ENABLE", "FALSE");
            intent.putExtra("CB_ISCANADDGUEST_ENABLE", "FALSE");
            intent.putExtra("CB_ISCANPATROL_ENABLE", "FALSE");

            intent.putExtra("ALWAYS_CANCEL", "TRUE");
            intent.putExtra("READONLY", "READONLY");

            IsUpdate = false;
        }
        intent.putExtra("EDTXT1_HINT",  getString(R.string.asf_enterposi));
        intent.putExtra("EDTXT1_TEXT", wpg.Position);

        if (isAdmin)
            intent.putExtra("EDTXT1_TEXT_ENABLED", "YES");

        intent.putExtra("CB_ISADMIN",  true);
        boolean dfCB = false;
        // Only the exact string "YES" counts as checked, here and for the two flags below; any
        // other value, including "yes", starts unchecked.
        if (wpg.IsAdmin.equals("YES"))
            dfCB = true;
        if (dfCB == true) {
            intent.putExtra("CB_ISADMIN_CHECKED", true);
        }
        else {
            intent.putExtra("CB_ISADMIN_CHECKED", false);
        }

        intent.putExtra("CB_ISCANADDGUEST",  true);
        Log.i("zenvavia", "wpg.IsCanAddGuest=" + wpg.IsCanAddGuest);
        if (wpg.IsCanAddGuest.equals("YES") ) {
            intent.putExtra("CB_ISCANADDGUEST_CHECKED", true);
        }
        else {
            intent.putExtra("CB_ISCANADDGUEST_CHECKED", false);
        }

        intent.putExtra("CB_ISCANPATROL",  true);
        if (wpg.IsCanPatrol.equals("YES") ) {
            intent.putExtra("CB_ISCANPATROL_CHECKED", true);
        }
        else {
            intent.putExtra("CB_ISCANPATROL_CHECKED", false);
        }

        intent.putExtra("TGROUP",  g);
        intent.putExtra("WARGA",  warga);

        // A saved result returns under ARESULT_DLGINPUT_WPG with all four values, which
        // onActivityResult passes to SetPosition.
        startActivityForResult(intent, ARESULT_DLGINPUT_WPG);

    }

    /**
     * The empty list created first is replaced by the database's temporary Warga list, which the
     * ADD_FRIEND mode shows as search results.
     */
    private List<Warga> getWargaDataExSearch(Context ctx) {
        List<Warga> dat = new ArrayList<>();

        Dbase db = new Dbase(ctx);
        dat = db.GetListWargaTemp();

        return dat;
    }
}
