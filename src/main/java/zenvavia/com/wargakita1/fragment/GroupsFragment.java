/*
 * Lists the user's groups in a grid and routes taps to the join, invite or group-action flows.
 * onCreateView reads the groups from Dbase and shows a not-found panel when the query yields null;
 * tapping that panel asks the activity's service to fetch the data again. An item listener chooses
 * its branch from the group's GroupType and the profile Level. The dialogs then call service
 * methods on ActivityMain.MyService, or change ConfigStorage and reload the adapter through
 * Refresh. On resume a two-step tooltip tour can run, chained through tipnow: each tooltip's
 * dismissal calls ShowNexTip, which picks the next step.
 */
package zenvavia.com.wargakita1.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.michael.easydialog.EasyDialog;

import zenvavia.com.wargakita1.ActivityMain;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.adapter.GroupsGridAdapter;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.Tools;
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

public class GroupsFragment extends Fragment {

    private View view;
    RecyclerView recyclerView;
    private ProgressBar progressBar;
    public GroupsGridAdapter mAdapter;
    private LinearLayout lyt_not_found;
    private SearchView search;
    /**
     * Created lazily in onCreateView and also used by the item listener, so that logging assumes
     * onCreateView ran first.
     */
    private Logger logger=null;
    /**
     * Counts the tooltips shown so far. Each delayed tooltip runnable increments it before
     * showing, and ShowNexTip compares it with 1 and with tipend.
     */
    int tipnow=0;
    /**
     * Number of tooltips in the tour, the SOS buttons tip and then the group item tip; reaching it
     * triggers the closing toast.
     */
    int tipend=2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (logger==null){logger = ALogger.getLogger(GroupsFragment.class);}
        logger.info("onCreateView()");
        view = inflater.inflate(R.layout.fragment_groups,container,false);

        // Makes the framework call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);

        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        lyt_not_found = view.findViewById(R.id.lyt_not_found);

        // set data and list adapter
        ConfigStorage cfg = new ConfigStorage(getActivity());

        // The group background turns black only when automatic night mode is on and ConfigStorage
        // reports that it is currently night; otherwise the layout's own background stays.
        if(cfg.IsAutoNight() && cfg.IsCurrentlyNight()){
            view.findViewById(R.id.rlGroupMain).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
        }

        GridLayoutManager lLayout = new GridLayoutManager(getActivity(),Tools.getGridSpanCount(getActivity()));

        recyclerView.setLayoutManager(lLayout);
        recyclerView.setHasFixedSize(true);
        // The not-found panel shows only when the group query returns null; an empty list leaves
        // it hidden. Tapping it asks the service for the group link, the group list and the people.
        if (getGroupDataEx(getActivity())==null){
            lyt_not_found.setVisibility(View.VISIBLE);
            lyt_not_found.requestFocus();
            lyt_not_found.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMain activityMain = (ActivityMain) getActivity();
                    activityMain.MyService.SvcGetLinkGroup();
                    activityMain.MyService.SvcGetListTGroup();
                    activityMain.MyService.SvcGetListWarga();
                }
            });
        }
        else{
            lyt_not_found.setVisibility(View.GONE);
        }
        // The groups are queried a second time here, so the adapter gets its own result rather
        // than the one checked above, and a null result is handed to GroupsGridAdapter as is.
        mAdapter = new GroupsGridAdapter(getActivity(), getGroupDataEx(getActivity()), this, false);
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new GroupsGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final TGroup ob, int position) {
                ConfigStorage cfg = new ConfigStorage(getActivity());

                logger.info("GroupsGridAdapter.OnItemClickListener");

                // Checks run in order: outgoing pending join, then incoming invite, then the WSD
                // level gate. A WSD user therefore still gets the pending-join and invite dialogs,
                // and only other groups are stopped for that level.
                if (ob.GroupType.equals(Constant.GROUP_JOIN_PENDING_OUTGOING)) {
                    // Anchors the Snackbar on the fragment's root view field, not on the tapped
                    // item view that shadows it.
                    Snackbar.make(GroupsFragment.this.view, getString(R.string.gf_stillwait), Snackbar.LENGTH_SHORT).show();
                    ConfirmDialogRejoin(ob);
                    return;
                }
                if (ob.GroupType.equals(Constant.GROUP_INVITE_PENDING_INCOMING)) {
                    DialogCancelAcceptInviteGroup(ob, ob.GroupType);
                    return;
                }
                if (cfg.GetMyProfile().Level.equals("WSD")){
                    logger.info("WSD.DO NOTHING.");
                    return;
                }

                ((ActivityMain)getActivity()).GroupActionSelect(ob);
            }
        });

        return view;
    }

    /**
     * Puts the screen in a loading state by showing the spinner and hiding the grid; this class
     * has no step that reverses it.
     */
    public void onRefreshLoading(){
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_fragment_group, menu);

        search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQueryHint("Search Group...");

        // listening to search query text change
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour,
                // since filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                try {
                    // Filters the adapter on every keystroke. Any exception thrown while filtering
                    // is swallowed so typing goes on, and returning true marks the change handled.
                    mAdapter.getFilter().filter(query);
                } catch (Exception e) {
                }
                return true;
            }
        });

        // setIconified(false) expanded the field and this call collapses it again, so the menu
        // opens with search closed but its listener already attached.
        search.onActionViewCollapsed();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Creating or subscribing to a group is delegated to the activity.
            case R.id.action_addgroup:
                ((ActivityMain)getActivity()).GroupSubscribeOrCreate();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the existing adapter in place, and does nothing until onCreateView has built it.
     */
    public void Refresh(){
        if (mAdapter != null){
            mAdapter.Reload();
        }
    }

    /**
     * Toggles the not-found panel from outside; unlike onCreateView it attaches no retry click
     * listener.
     */
    public void ShowLayoutNoData(boolean show) {
        if (show){
            lyt_not_found.setVisibility(View.VISIBLE);
        }
        else{
            lyt_not_found.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a yes/no dialog for a pending group, where info picks the wording and whether the
     * buttons act. The item listener passes only GROUP_INVITE_PENDING_INCOMING, so the else
     * wording, and buttons that only close, apply to any other value.
     */
    private void DialogCancelAcceptInviteGroup(final TGroup ob,final String info)
    {
        // Final so that both button listeners can read it.
        final ConfigStorage cfg = new ConfigStorage(getActivity());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        if (info.equals(Constant.GROUP_INVITE_PENDING_INCOMING)) {
            alertDialogBuilder.setTitle(getString(R.string.gf_approveinvite));
            alertDialogBuilder.setMessage(getString(R.string.gf_approvetojoin));
        }
        else {
            alertDialogBuilder.setTitle(getString(R.string.gf_approvethisjoin));
            alertDialogBuilder.setMessage(getString(R.string.gf_accepttojoingroup));
        }

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        if (info.equals(Constant.GROUP_INVITE_PENDING_INCOMING)){
                            Snackbar.make(view, getString(R.string.pff_approving), Snackbar.LENGTH_SHORT).show();
                            ActivityMain aMain = (ActivityMain)getActivity();
                            // The join is sent only when ConfigStorage finds an entry for this
                            // group through FindFLByGroup; otherwise YES just closes after the
                            // Snackbar.
                            if (cfg.FindFLByGroup(ob) != null){
                                aMain.ProgressShow(getString(R.string.pff_approving));
                                aMain.MyService.SvcJoinGroup(Constant.RECEIVER_ACTIVITYID_MAIN, ob);
                            }
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                if (info.equals(Constant.GROUP_INVITE_PENDING_INCOMING)){
                    // Declining removes the stored entry for this group, then reloads the adapter
                    // through Refresh.
                    cfg.RemoveFLByGroup(ob);
                    Refresh();
                }
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Offers to resend the join request for a group still awaiting approval: OK calls
     * SendJoinChat, and cancel only closes.
     */
    private void ConfirmDialogRejoin(final TGroup gr)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        alertDialogBuilder.setTitle(getString(R.string.gf_resend));

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.sok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        SendJoinChat(gr);
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.scancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Builds an outgoing group chat message asking for admin approval. It stores the message
     * locally and flags the chat snippets for refresh before the service's FCM call sends it to
     * the group, so the local copy exists even if sending throws.
     */
    private void SendJoinChat(TGroup gr){
        ActivityMain aMain = (ActivityMain)getActivity();
        ConfigStorage cfg = new ConfigStorage(getActivity());
        Dbase db = new Dbase(getActivity());

        Warga ww = cfg.GetMyProfile();
        MessageDetails dtl = new MessageDetails("MEMBER_JOIN_REQUEST_APPROVAL","YES","NO","YES",MessageDetails.STATUS_INPROGRESS);
        dtl.MsgText = ww.Name+getString(R.string.gf_needadminapproval);
        dtl.WFrom = cfg.GetMyProfile();
        // WFrom takes a second GetMyProfile result, and its Status is set to WAIT_GROUP_APPROVAL
        // to mark the sender as awaiting approval.
        dtl.WFrom.Status = Constant.WAIT_GROUP_APPROVAL;
        dtl.WTo=null;
        dtl.IsOutgoing = "YES";
        dtl.XGroup = gr;
        dtl.GroupId = gr.GroupId;
        dtl.IsGroupMsg = "YES";
        // The timestamp uses yyyy-MM-dd HH:mm:ss with 24-hour hours in the device's default time
        // zone and locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        dtl.MsgDate = sdf.format(new Date());
        dtl.IsFile = "NO";
        dtl.FileStatus = MessageDetails.STATUS_DELIVERED;
        Gson gson = new Gson();
        // Serialised after every other field is set, so the JSON snapshot contains them all; Json
        // itself is still null at that moment, and Gson leaves null fields out by default.
        dtl.Json = gson.toJson(dtl);
        db.AddChatMsg(dtl);
        cfg.SetRefreshSnippetNeeded(true);
        aMain.MyService.SvcFcmSendToGroup(dtl);
    }


    /**
     * Returns whatever Dbase.GetListGroup gives, replacing the empty list created first, so the
     * result can be null; onCreateView relies on that null to show the not-found panel.
     */
    private static List<TGroup> getGroupDataEx(Context ctxt) {
        List<TGroup> items = new ArrayList<>();
        Dbase db = new Dbase(ctxt);
        items=db.GetListGroup();
        return items;
    }

    /**
     * Shows one tooltip anchored at the given screen point, with title in the text view and msg as
     * the OK button's label. It slides in along X over 1000 ms while fading from 0.3 to 1 and
     * closes on an outside touch. Its dismissal calls ShowNexTip, which continues the tour.
     */
    private void ToolTipExByLocation(
            int[] _location, String title, String msg){
        LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.layout_tip_content_horizontal, null);
        TextView mTextTooltipText = mView.findViewById(R.id.tooltipText);
        Button button = mView.findViewById(R.id.tooltipButOK);
        mTextTooltipText.setText(title);
        button.setText(msg);


        EasyDialog myToolTip = new EasyDialog(getActivity())
                .setLayout(mView)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_color_black))
                .setLocation(_location)//point on screen
                .setGravity(EasyDialog.GRAVITY_BOTTOM)
                .setAnimationTranslationShow(EasyDialog.DIRECTION_X, 1000, -600f, 100f, -50f, 50f, 0f)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(EasyDialog.DIRECTION_X, 500, -50f, 800f)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(true)
                .setMarginLeftAndRight(24, 24)
                .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                    @Override
                    public void onDismissed() {
                        ShowNexTip();
                    }
                });

        myToolTip.show();
    }

    /**
     * Runs the tour only while the stored flag is unset. The flag is saved before the first tip
     * shows, so leaving mid-tour does not replay it on the next onResume.
     */
    public void BeginShowTip(){
        ConfigStorage cfg = new ConfigStorage(getActivity());
        if (cfg.IsTipGroupDone()==false){
            cfg.SetTipGroupDone(true);
            ShowTipSOS();
        }
    }

    /**
     * Called after each tooltip closes. Trace: ShowTipSOS raises tipnow to 1, and its dismissal
     * shows the group tip, which raises tipnow to 2. That dismissal matches tipend and shows the
     * toast; any later call finds tipnow above 1 and not equal to tipend, and does nothing.
     */
    private void ShowNexTip(){
        if (tipnow==1){
            ShowTipGroup();
        }
        if (tipnow==tipend){
            Toast.makeText(getActivity(),"Enjoy...",Toast.LENGTH_LONG).show();
        }
    }

    private void ShowTipGroup(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;
        // Waits 500 ms on a Handler tied to the calling thread's looper before incrementing tipnow
        // and showing the tip.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                tipnow++;
                int[]  _location = new int[2];
                // x is a third of the screen width, e.g. 360 on a display 1080 pixels wide, and y
                // is fixed at 500 pixels.
                _location[0]=width/3;
                _location[1]=500;
                ToolTipExByLocation(_location,"Group Item",getString(R.string.qmark_groupmenu));
            }
        }, 500L);
    }

    private void ShowTipSOS(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                tipnow++;
                int[]  _location = new int[2];
                // width - width/2 rounds up for odd widths, e.g. 1081 gives 541 where width/2
                // gives 540; y is fixed at 200 pixels.
                _location[0]=width-width/2;
                _location[1]=200;
                ToolTipExByLocation(_location,"Buttons",getString(R.string.qmark_sosgroup));
            }
        }, 500L);
    }

    /**
     * Shows the spinner without hiding the grid, unlike onRefreshLoading.
     */
    public void ShowProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // BeginShowTip runs on every resume, but its stored flag lets the tour start only the
        // first time.
        BeginShowTip();
    }
}
