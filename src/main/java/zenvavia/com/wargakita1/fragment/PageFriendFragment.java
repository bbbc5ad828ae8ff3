/*
 * Shows the shared warga list (DataManager.ListWarga) in a RecyclerView through
 * FriendsListAdapter, and the options-menu SearchView filters the adapter as the user types. A tap
 * is routed by the entry's state: pending or waiting invitations open a confirm dialog, the user's
 * own entry, WSD_ entries and uPSV (passive) entries are handled specially, and every other entry
 * opens a chat. A long press opens a removal dialog or, for passive users the current user owns, a
 * passive-group menu. The adapter and its listeners are rebuilt in both onCreateView and Refresh.
 * A three-step tooltip tour is chained through dismiss callbacks and the tipnow counter. An image
 * picker stores its result in fields that UploadStatusImage reads later.
 */
package zenvavia.com.wargakita1.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.michael.easydialog.EasyDialog;

import zenvavia.com.wargakita1.ActivityChatDetails;
import zenvavia.com.wargakita1.ActivityFriendDetails;
import zenvavia.com.wargakita1.ActivityInputDialog;
import zenvavia.com.wargakita1.ActivityMain;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.adapter.FriendsListAdapter;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.DataManager;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.WSDData;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;
import zenvavia.com.wargakita1.model.WargaStatus;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.MyUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class PageFriendFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View view;
    private SearchView search;
    /**
     * Replaced by a new instance on every onCreateView and Refresh, so code holding an adapter
     * reference must read this field again after those calls.
     */
    public FriendsListAdapter mAdapter;
    /**
     * Passed to the activity's startActivityForResult, so this result reaches the activity's
     * onActivityResult, not this fragment's, which handles only AFR_PICKIMAGE.
     */
    private static int ARESULT_DLGINPUT_EMAILORNAME = 11;

    private Logger logger = null;

    /**
     * Counts tooltips already shown. Each delayed tip runnable increments it just before showing,
     * and ShowNexTip reads it after a dismissal to pick the next tip. tipend equals the three tips
     * in the tour.
     */
    int tipnow = 0;
    int tipend = 3;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        view = inflater.inflate(R.layout.page_fragment_friend, container, false);

        // Created once per fragment instance. ConfirmDRemoveGroup, PassiveManageGroup and
        // onActivityResult log through it, so they rely on onCreateView having run first.
        if (logger == null) logger = ALogger.getLogger(PageFriendFragment.class);
        logger.info("onCreateView()");

        setHasOptionsMenu(true);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        progressBar = view.findViewById(R.id.progbar);

        //dark mode?
        ConfigStorage cfg = new ConfigStorage(getActivity());
        // The black background applies only when automatic night mode is enabled and it is
        // currently night; otherwise the layout keeps its default colour.
        boolean isnight = cfg.IsAutoNight();
        if (isnight){
            isnight = cfg.IsCurrentlyNight();
            if (isnight) {
                RelativeLayout rl = view.findViewById(R.id.rlFriendMain);
                rl.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
            }
        }

        List<Warga> listWarga = new ArrayList<>();

        // A null list means nothing has been loaded yet, so the spinner is shown and a reload is
        // requested before the adapter is built from DataManager.ListWarga. In both branches
        // ResetContext binds DataManager to the current activity.
        if (DataManager.ListWarga == null){
            onRefreshLoading();
            DataManager.ResetContext(getActivity());
            DataManager.WargaReload();
            mAdapter = new FriendsListAdapter(getActivity(), DataManager.ListWarga);
            mAdapter.SetPageFriendFragment(this);
        }
        else {
            StopRefreshLoading();
            DataManager.ResetContext(getActivity());
            mAdapter = new FriendsListAdapter(getActivity(), DataManager.ListWarga);
            mAdapter.SetPageFriendFragment(this);
        }
        recyclerView.setAdapter(mAdapter);

        // on item list clicked
        mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Warga obj, int position) {
                // Rows whose Email is END_OF_DATA ignore taps.
                if (obj.Email.equals("END_OF_DATA")) {
                    return;
                }
                else {
                    // Status is matched as a substring, and both invitation states are checked
                    // before any identity check. A pending or waiting entry therefore always gets
                    // the invitation dialog, never a chat.
                    if (obj.Status.contains("Pending")) {
                        Snackbar.make(view, getString(R.string.pff_waitingapproval), Snackbar.LENGTH_SHORT).show();
                        DialogCancelInvite(obj, "Pending");
                        return;
                    }

                    if (obj.Status.contains("Waiting")) {
                        Snackbar.make(view, getString(R.string.pff_waitingyourapproval), Snackbar.LENGTH_SHORT).show();
                        DialogCancelInvite(obj, "Waiting");
                        return;
                    }

                    ConfigStorage cfg = new ConfigStorage(getActivity());
                    Warga ww = cfg.GetMyProfile();
                    Dbase db = new Dbase(getActivity());
                    // The WSDData stored for the current user's own email is needed only for the
                    // WSD_ branch below, where it decides whether that entry may be chatted with.
                    WSDData wsddata = db.GetWSDDataByOwner(ww.Email);

                    // Here the user's own entry opens the details screen. After Refresh rebuilds
                    // the listeners, the same tap shows a cannot-chat toast instead.
                    if (obj.Email.equals(cfg.GetMyProfile().Email)) {
                        ActivityFriendDetails.navigate((ActivityMain) getActivity(), v, obj);
                    }
                    else {
                        // A WSD_ entry opens a chat only when its email equals the WSDEmail stored
                        // for the current user. Without stored WSDData, or with a different email,
                        // only a toast appears.
                        if (obj.Email.startsWith("WSD_")) {
                            if (wsddata != null) {
                                if (obj.Email.equals(wsddata.WSDEmail)) {
                                    ActivityChatDetails.navigate((ActivityMain) getActivity(), v, obj, null);
                                }
                                else {
                                    Toast.makeText(getActivity(), getString(R.string.pff_notyourwsd), Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(getActivity(), getString(R.string.pff_notyourwsd), Toast.LENGTH_LONG).show();
                            }
                        }
                        else if (obj.Email.contains("uPSV")) {
                            Toast.makeText(getActivity(), "Not Allowed on Passive User", Toast.LENGTH_LONG).show();
                        }
                        else {
                            ActivityChatDetails.navigate((ActivityMain) getActivity(), v, obj, null);
                        }
                    }
                }
            }
        });

        // A long press goes to the removal flow, which does nothing for the user's own entry.
        mAdapter.setOnLongItemClickListener(new FriendsListAdapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(View v, Warga obj, int position) {
                ConfirmDRemoveGroup(obj);
            }
        });

        // The flag is saved right after the tour starts, so leaving the screen mid-tour does not
        // make it run again.
        if (!cfg.IsTipPeopleDone()) {
            BeginShowTip();
            cfg.SetTipPeopleDone(true);
        }

        hideKeyboard();

        return view;
    }

    /**
     * With info "Pending", Yes cancels the current user's own invitation: the link is removed
     * locally and the list refreshed, while No just closes. With any other info (used for
     * "Waiting"), Yes sends an approval through the service and No rejects by removing the link
     * locally and refreshing.
     */
    private void DialogCancelInvite(final Warga w, String info) {
        final ConfigStorage cfg = new ConfigStorage(getActivity());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        if (info.equals("Pending")) {
            alertDialogBuilder.setTitle(getString(R.string.pff_cancelinvite));
            alertDialogBuilder.setMessage(getString(R.string.pff_cancelinvite_sure));
        }
        else {
            alertDialogBuilder.setTitle(getString(R.string.pff_approve));
            alertDialogBuilder.setMessage(getString(R.string.pff_approve_sure));
        }
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(getString(R.string.syes),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (info.equals("Pending")) {
                    cfg.RemoveFL(w);
                    Refresh();
                } else {
                    Snackbar.make(view, getString(R.string.pff_approving), Snackbar.LENGTH_SHORT).show();
                    ActivityMain activity = (ActivityMain) getActivity();
                    // The key stored for the invitation from w is required for the approval call.
                    // If none is found, only the snackbar appears and nothing is sent.
                    String key = cfg.FindFLByWargaFrom(w);
                    if (key != null) {
                        activity.ProgressShow(getString(R.string.pff_approving));
                        // The progress display started here is left for ActivityMain to end; this
                        // dialog only closes.
                        activity.MyService.SvcLinkWarga(Long.toString(w.WarId), "YES", key);
                    }
                }
                dialog.cancel(); //just close
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.sno),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (info.equals("Pending")) {
                    //just close
                    dialog.cancel();
                }
                else {
                    cfg.RemoveFL(w);
                    Refresh();
                    dialog.cancel();
                }
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_fragment_friend, menu);

        // Query changes are sent to the adapter's filter on every keystroke. Any exception from
        // filtering, such as before an adapter exists, is caught and discarded so typing keeps
        // working.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        search = (SearchView) searchItem.getActionView();

        search.setIconified(false);
        search.setQueryHint(getString(R.string.pff_searchwarga));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit handling to the SearchView, because filtering
                // already happened on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    mAdapter.getFilter().filter(newText);
                }
                catch (Exception e){}
                return true;
            }
        });

        // The field is made non-iconified above and then collapsed here, so the menu opens with
        // the search field closed.
        search.onActionViewCollapsed();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the add-warga item is handled here. Every other item falls through to the
        // superclass.
        if (id == R.id.action_new_friend) {
            Snackbar.make(view, getString(R.string.pff_addwarga), Snackbar.LENGTH_SHORT).show();

            InputDlgEnterWarga();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void InputDlgEnterWarga() {
        // The extras configure the generic input activity: title, button label, hint for an email
        // or name, and a hidden admin checkbox set to false.
        Intent intent = new Intent(getActivity(), ActivityInputDialog.class);

        intent.putExtra("TITLE", getString(R.string.pff_invitewarga));
        intent.putExtra("BUTSAVE_TEXT", "OK");
        intent.putExtra("EDTXT1_HINT", getString(R.string.pff_enteremailorname));
        intent.putExtra("CB_ISADMIN", false);

        getActivity().startActivityForResult(intent, ARESULT_DLGINPUT_EMAILORNAME);
    }

    // reloads the warga list and rebuilds the adapter with its listeners
    public void Refresh() {
        // The spinner is hidden before reloading because the rebuilt adapter shows the list right
        // away.
        StopRefreshLoading();
        DataManager.WargaReload();

        // DataManager is still reloaded when the fragment is detached, but without an activity no
        // adapter can be built, so the view is left alone.
        if (getActivity() == null) return;
        mAdapter = new FriendsListAdapter(getActivity(), DataManager.ListWarga);
        mAdapter.SetPageFriendFragment(this);
        recyclerView.setAdapter(mAdapter);

        // on item list clicked
        mAdapter.setOnItemClickListener(new FriendsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Warga obj, int position) {
                if (obj.Email.equals("END_OF_DATA")) {
                    return;
                }
                else
                {
                    if (obj.Status.contains("Pending")) {
                        Snackbar.make(view, getString(R.string.pff_waitingapproval), Snackbar.LENGTH_SHORT).show();
                        DialogCancelInvite(obj, "Pending");
                        return;
                    }

                    if (obj.Status.contains("Waiting")) {
                        Snackbar.make(view, getString(R.string.pff_waitingyourapproval), Snackbar.LENGTH_SHORT).show();
                        DialogCancelInvite(obj, "Waiting");
                        return;
                    }

                    ConfigStorage cfg = new ConfigStorage(getActivity());
                    Warga ww = cfg.GetMyProfile();
                    Dbase db = new Dbase(getActivity());
                    WSDData wsddata = db.GetWSDDataByOwner(ww.Email);
                    // Unlike the listener set in onCreateView, a tap on the user's own entry here
                    // shows a toast instead of opening details.
                    if (obj.Email.equals(cfg.GetMyProfile().Email)) {
                        Toast.makeText(getActivity(), getString(R.string.pff_cannotchat), Toast.LENGTH_LONG).show();
                    } else {

                        if (obj.Email.startsWith("WSD_")) {
                            if (wsddata!=null) {
                                if (obj.Email.equals(wsddata.WSDEmail)) {
                                    ActivityChatDetails.navigate((ActivityMain) getActivity(), v, obj, null);
                                }
                                else {
                                    Toast.makeText(getActivity(), getString(R.string.pff_notyourwsd), Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(getActivity(), getString(R.string.pff_notyourwsd), Toast.LENGTH_LONG).show();
                            }
                        }
                        else if (obj.Email.contains("uPSV")){
                            // is passive
                            Toast.makeText(getActivity(), "Not Allowed on Passive User", Toast.LENGTH_LONG).show();
                        } else {
                            ActivityChatDetails.navigate((ActivityMain) getActivity(), v, obj, null);
                        }
                    }
                }
            }
        });


        mAdapter.setOnLongItemClickListener(new FriendsListAdapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(View v, Warga obj, int position) {
                ConfirmDRemoveGroup(obj);
            }
        });
    }

    /**
     * For ops 0 and 1 the work is handed to ActivityMain and no dialog is built. For ops 2 the
     * choices are the groups w belongs to where the current user is admin, excluding gid. For
     * example, groups G1 (admin), G2 (not admin) and G3 == gid give only G1. Any other ops value
     * leaves the list empty, so the method returns.
     */
    private void PassiveManageGroup(final Warga w, String gid, final int ops){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setTitle(getString(R.string.pff_passivemanagegroup) + " '" + w.Name + "' ");

        final List<String> list = new ArrayList<String>();
        final List<WargaPropGroup> lwpg = new ArrayList<WargaPropGroup>();
        Dbase db = new Dbase(getActivity());

        if (ops == 0) {
            ActivityMain am = (ActivityMain)getActivity();
            am.GetPassiveGroupListForWarga(w);
            return;
        }

        if (ops == 1) {
            ActivityMain am = (ActivityMain)getActivity();
            am.StartSearchGroupPassive(w);
            return;
        }

        if (ops == 2){
            List<WargaPropGroup> _lwpg = db.GetListWargaPropGroupByWargaID(w.WarId);
            // A null lookup and a lookup with no qualifying groups both end with the same No Data
            // Found toast.
            if (_lwpg==null){
                Toast.makeText(getActivity(), "No Data Found", Toast.LENGTH_LONG).show();
                return;
            }
            for (int i=0; i<_lwpg.size(); i++) {
                boolean is = db.IsMySelfAdminForThisGroup(_lwpg.get(i).GroupId);
                if (is) {
                    if (!_lwpg.get(i).GroupId.equals(gid)) {
                        lwpg.add(_lwpg.get(i));
                    }
                }
            }
            if (lwpg.size() <= 0) {
                Toast.makeText(getActivity(), "No Data Found", Toast.LENGTH_LONG).show();
                return;
            }
            for (int i=0; i<lwpg.size(); i++) {
                list.add(lwpg.get(i).GroupName);
            }
        }

        if (list.size() <= 0) {
            return;
        }

        String a[] = new String[list.size()];
        a = list.toArray(a);

        // Picking an item only logs, so this dialog acts as a read-only list.
        alertDialogBuilder.setItems(a, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (ops == 0) {
                    logger.info("Got 0");
                    return;
                }
                if (ops == 2) {
                    logger.info("Got 2");
                    return;
                }

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Offers two actions for a passive user. Index 0 (View) asks ActivityMain for that user's
     * passive groups, and index 1 (Join) starts ActivityMain's passive group search. The dialog is
     * cancelled before the activity is called.
     */
    private void PassiveManageGroupSelectOp(final Warga w, String gid){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setTitle(getString(R.string.pff_passivemanagegroup) + " '" + w.Name + "' ");

        final List<String> list = new ArrayList<String>();
        list.add("View");
        list.add("Join");

        String a[] = new String[list.size()];
        a = list.toArray(a);

        alertDialogBuilder.setItems(a, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                final int i = item;
                dialog.cancel();
                if (i == 0 ) {
                    ActivityMain am = (ActivityMain)getActivity();
                    am.GetPassiveGroupListForWarga(w);
                    return;
                }
                if (i == 1) {
                    //search browse
                    ActivityMain am = (ActivityMain)getActivity();
                    am.StartSearchGroupPassive(w);
                    return;
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The user's own entry is ignored. A passive (uPSV) entry whose FCMID equals the current
     * user's email goes to the passive menu instead of removal. Otherwise the choices are the
     * groups the current user administers that w belongs to.
     */
    private void ConfirmDRemoveGroup(Warga w){
        logger.info("ConfirmDRemoveGroup");
        ConfigStorage cfg = new ConfigStorage(getActivity());

        if (w.Email.equals(cfg.GetMyProfile().Email)){
            return;
        }

        String gid = "";
        if (w.Email.contains("uPSV")) {
            // For passive entries the group named by ListFamilyId is kept out of the removable
            // groups below.
            gid = w.ListFamilyId;
            if (w.FCMID.equals(cfg.GetMyProfile().Email)) {
                PassiveManageGroupSelectOp(w, gid);
                return;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setTitle(getString(R.string.pff_confirmremovegroup) + " '"
                + w.Name + "' " + getString(R.string.pff_confirmremovegroup2));

        final List<String> list = new ArrayList<String>();
        final List<WargaPropGroup> lwpg = new ArrayList<WargaPropGroup>();
        boolean usegroup = true;
        Dbase db = new Dbase(getActivity());
        List<WargaPropGroup> _lwpg = db.GetListWargaPropGroupByWargaID(w.WarId);
        // A null lookup is treated as an empty list, so a warga with no stored groups still
        // reaches the remove-link option.
        if (_lwpg==null){
            _lwpg = new ArrayList<WargaPropGroup>();
        }
        for (int i=0; i<_lwpg.size(); i++) {
            boolean is = db.IsMySelfAdminForThisGroup(_lwpg.get(i).GroupId);
            if (is) {
                if (!_lwpg.get(i).GroupId.equals(gid)) {
                    lwpg.add(_lwpg.get(i));
                }
            }
        }
        // With no shared group the current user administers, the only item removes the whole link.
        // The title changes to match that wording.
        if (lwpg.isEmpty()) {
            //LABEL REMOVE HIM
            list.add(getString(R.string.pff_confirmremovewarga));
            usegroup = false;
            alertDialogBuilder.setTitle(getString(R.string.pff_confirmremovegroup) + " '"
                    + w.Name + "' " + getString(R.string.pff_confirmremovewarga2));
        }
        else {
            // Item positions follow lwpg order, so the click index picks the matching group. For
            // example, with lwpg [A, B], tapping item 1 removes w from B.
            for (int i = 0; i < lwpg.size(); i++) {
                list.add(lwpg.get(i).GroupName);
            }
        }

        if (list.size() <= 0) {
            return;
        }

        String a[] = new String[list.size()];
        a = list.toArray(a);

        if (usegroup) {
            alertDialogBuilder.setItems(a, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    ActivityMain activity = (ActivityMain) getActivity();
                    activity.MyService.SvcRemoveFromGroup(lwpg.get(item).GroupId, w.WarId);
                }
            });
        }
        else {
            alertDialogBuilder.setItems(a, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    ActivityMain activity = (ActivityMain) getActivity();
                    ConfigStorage cfg = new ConfigStorage(getActivity());
                    // The link is dropped locally before the service call asks the backend to
                    // remove it.
                    cfg.RemoveFL(w);
                    activity.MyService.SvcRemoveFromLinkWarga(w.WarId);
                }
            });
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();


        // update FriendsListAdapter current context
        if (mAdapter!=null) {
            // Points the adapter back at this instance on every resume.
            mAdapter.SetPageFriendFragment(this);
        }

        // A null list triggers the spinner and a reload. With more than one entry the spinner is
        // hidden, Remove0 is applied to the adapter and any open search is collapsed. With exactly
        // one entry nothing changes.
        if (DataManager.ListWarga==null){
            onRefreshLoading();
            DataManager.WargaReload();
        }
        else {
            if (DataManager.ListWarga.size()>1) {
                StopRefreshLoading();
                mAdapter.Remove0();
                if (search!=null) {
                    search.onActionViewCollapsed();
                }
            }
        }
    }

    /**
     * Does nothing until onCreateView has bound progressBar, so it is safe to call early.
     */
    public void onRefreshLoading(){
        if (progressBar!=null){
            // start loading data here...
            progressBar.setVisibility(progressBar.VISIBLE);
            recyclerView.setVisibility(recyclerView.GONE);
        }
    }

    /**
     * Reverses onRefreshLoading. It also does nothing before the views are bound.
     */
    public void StopRefreshLoading(){
        if (progressBar!=null){
            // loading done, show the list
            progressBar.setVisibility(progressBar.GONE);
            recyclerView.setVisibility(recyclerView.VISIBLE);
        }
    }

    /**
     * title fills the tooltipText view and desc becomes the OK button's label. The tip is anchored
     * at screen position loc and drawn below it. Any dismissal, including a touch outside, calls
     * ShowNexTip, which keeps the tour going.
     */
    private void ToolTipExByLocation(int loc[], String title, String desc) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewtip = inflater.inflate(R.layout.layout_tip_content_horizontal, null);
        TextView desc1 = viewtip.findViewById(R.id.tooltipText);
        Button b1 = viewtip.findViewById(R.id.tooltipButOK);

        b1.setText(desc);
        desc1.setText(title);

        new EasyDialog(getActivity())
                .setLayout(viewtip)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_color_black))
                .setLocation(loc)
                .setGravity(EasyDialog.GRAVITY_BOTTOM)
                .setAnimationTranslationShow(EasyDialog.DIRECTION_X, 1000, -600, 100, -50, 50, 0)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(EasyDialog.DIRECTION_X, 500, -50, 800)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(true)
                .setMarginLeftAndRight(24, 24)
                .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                    @Override
                    public void onDismissed() {
                        ShowNexTip();
                    }
                })
                .show();
    }

    /**
     * The tour always starts with the SOS tip. Each later tip comes from ShowNexTip after the
     * previous one is dismissed.
     */
    private void BeginShowTip(){
        ShowTipSOS();
    }

    /**
     * Trace: the SOS tip sets tipnow to 1, and its dismissal shows the profile tip, which sets 2.
     * That dismissal shows the chat tip, which sets 3 (tipend), and its dismissal shows the
     * closing toast. Each increment happens inside a delayed runnable, so each call matches at
     * most one branch.
     */
    private void ShowNexTip(){
        if (tipnow == 1) ShowTipProfile();
        if (tipnow == 2) ShowTipChat();
        if (tipnow == tipend) Toast.makeText(getActivity(), "Enjoy...", Toast.LENGTH_LONG).show();
    }

    private void ShowTipProfile(){
        // The Handler runs the tip 500 ms later on the thread that called this method, the main
        // thread in this flow.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                tipnow++;
                int loc[] = new int[2];
                // This tip uses a fixed pixel position of 100,500, independent of screen size.
                loc[0] = 100;
                loc[1] = 500;
                ToolTipExByLocation(loc, "Profile Image", getString(R.string.qmark_touchprofile));
            }
        }, 500);
    }

    private void ShowTipChat() {
        // The display size is read now so the delayed runnable can use the captured width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                tipnow++;
                int loc[] = new int[2];
                // width - width/2 is the horizontal centre, rounded up. For example, 1080 gives
                // 540 and 1081 gives 541.
                loc[0] = width - (width / 2);
                loc[1] = 500;

                ToolTipExByLocation(loc, "Person Name", getString(R.string.qmark_chat));
            }
        }, 500);
    }

    private void ShowTipSOS(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                tipnow++;
                int loc[] = new int[2];
                loc[0] = width - (width / 2);
                // y 200 puts this first tip higher than the later ones at 500.
                loc[1] = 200;

                ToolTipExByLocation(loc, "Buttons", getString(R.string.qmark_sos));
            }
        }, 500);
    }

    /*
    image picker
     */
    private Uri currImageURI;
    /**
     * After a pick this holds either the content URI string or, for file URIs, the plain file
     * path. UploadStatusImage passes it as the upload source.
     */
    private String currImageUriString;
    /**
     * Set to the server-side file name when the picked file is an image. It is appended to
     * warga_photo/ for the upload.
     */
    private String imagefilenameonserver;
    private String currMime;
    /**
     * Request code for the image picker. Because DoSelectImage starts the picker from this
     * fragment, the result comes back to this fragment's onActivityResult.
     */
    int AFR_PICKIMAGE = 8382;
    /**
     * Keeps NO_ID until an image is picked, then holds the generated status id without the .jpg
     * extension.
     */
    String currid = "NO_ID";

    public void DoUpdateStatus(WargaStatus status) {
        ActivityMain activity = (ActivityMain) getActivity();
        activity.UpdateWargaStatus(status);
    }

    public void DoSelectImage(){
        // Up to KitKat a GET_CONTENT chooser is used. Newer releases use OPEN_DOCUMENT limited to
        // openable image documents.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT) {
            Intent intenttopickimage = new Intent();
            intenttopickimage.setType("image/*");
            intenttopickimage.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intenttopickimage, getString(R.string.afd_selectimg)), AFR_PICKIMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, AFR_PICKIMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful picks from this fragment's image picker are handled. Cancellations and
        // other request codes are ignored apart from the superclass call.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == AFR_PICKIMAGE)) {
            currImageURI = null;

            String displayName = "";
            currImageURI = data.getData();
            currMime = getActivity().getContentResolver().getType(currImageURI);
            currImageUriString = currImageURI.toString();
            logger.info("Selected Current URI=" + currImageURI.toString());
            logger.info("mime:type=" + currMime);
            logger.info("currImageUriString=" + currImageUriString);

            File f = new File(currImageURI.toString());
            String path = f.getAbsolutePath();
            logger.info("path=" + path);

            String uriString = currImageURI.toString();
            // For content URIs the display name is read from the provider's first row, and the
            // cursor is closed in finally even if reading fails. currImageUriString stays the URI
            // string.
            if (uriString.startsWith("content://")) {
                logger.info("currImageUriString=content://");
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(currImageURI, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (uriString.startsWith("file://")) {
                logger.info("currImageUriString=file:/");
                displayName = f.getName();
                Integer r = new Random().nextInt(100000000);
                String rid = r.toString();
                imagefilenameonserver = rid + "_" + displayName;
                currImageUriString = f.getPath();
                logger.info("imagefilenameonserver=" + imagefilenameonserver);
                logger.info("currImageUriString=" + currImageUriString);
            }
            logger.info("display=" + displayName);
            // A null type is replaced with a non-image placeholder, so the contains check cannot
            // throw and the image branch is skipped.
            if (currMime == null) {
                currMime = "file/";
            }
            if (currMime.contains("image/")) {
                Bitmap resizedBitmap = LoadPhoto(currImageUriString);
                ConfigStorage config = new ConfigStorage(getActivity());
                String mailmodifed = config.GetMyProfile().Email.replace('@', '_').replace('.', '-');

                Integer r = new Random().nextInt(100000000);
                String rid = r.toString();
                // The random part ranges from 0 to 99,999,999. For example, a-b_c-com with 42
                // gives status_a-b_c-com42.jpg and currid status_a-b_c-com42.
                imagefilenameonserver = "status_" + mailmodifed + rid + "." + "jpg";
                logger.info("[RESULT] imagefilenameonserver=" + imagefilenameonserver);
                logger.info("[RESULT] currImageUriString=" + currImageUriString);
                currid = "status_" + mailmodifed + rid;

                if (mAdapter != null) {
                    // The adapter receives the decoded bitmap, which is null if loading failed,
                    // plus the server name. The upload itself happens only when UploadStatusImage
                    // is called.
                    mAdapter.ImageLoadThis(resizedBitmap, imagefilenameonserver);
                }
            }
        }
    }

    /**
     * The string NOTHING, a failed decode or an IOException all give null. Otherwise the bitmap
     * comes from MyUtils.GetCorrectlyOrientedImage for the parsed URI.
     */
    private Bitmap LoadPhoto(String imageUriStr) {
        if (!imageUriStr.equals("NOTHING")) {
            Uri imageUri = Uri.parse(imageUriStr);
            try {
                Bitmap correctlyOrientedImage = MyUtils.GetCorrectlyOrientedImage(getActivity(), imageUri, "URI");
                if (correctlyOrientedImage != null) {
                    return correctlyOrientedImage;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses the fields left by the last successful pick. If nothing was picked yet, currid is NO_ID
     * and the other fields are unset. The call is skipped when the fragment is detached.
     */
    public void UploadStatusImage() {
        ActivityMain activity = (ActivityMain) getActivity();
        if (activity != null) {
            activity.MyService.SvcUploadFile(currImageUriString, currid, "warga_photo/" + imagefilenameonserver, currMime);
        }
    }

    /**
     * Hides the soft keyboard from whichever view in the activity has focus. With no focused view
     * it does nothing. The local view shadows the field.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
