/*
 * Shows the stored chat snippets in a list that the search box in the options menu filters as the
 * user types, and opens or deletes conversations from it. onCreateView inflates the layout, turns
 * the background black when auto-night is on and it is currently night, then SetListener builds
 * the adapter and wires the tap and long-press handlers. A tap opens a group or private chat
 * through ActivityChatDetails, but only after checking that the group or person exists locally. A
 * long press asks for confirmation, deletes the whole conversation and asks ActivityMain to redraw
 * the snippets. The handlers cast the host to ActivityMain, so the fragment must live inside it.
 */
package zenvavia.com.wargakita1.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import zenvavia.com.wargakita1.ActivityChatDetails;
import zenvavia.com.wargakita1.ActivityMain;
import zenvavia.com.wargakita1.ActivitySelectFriend;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.adapter.MessageListAdapterNew;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Snippet;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

import org.apache.log4j.Logger;

public class PageMessageFragment extends Fragment {
    /**
     * Created on the first onCreateView and reused when the view is recreated.
     */
    private Logger logger = null;
    private RecyclerView recyclerView;
    private MessageListAdapterNew mAdapter;
    private View view;
    private SearchView search;

    public PageMessageFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.page_fragment_message, container, false);
        if (logger==null) logger = ALogger.getLogger(PageMessageFragment.class);
        logger.info("onCreateView()");

        // Without this, onCreateOptionsMenu is never called and neither the search box nor the
        // new-message action appears.
        setHasOptionsMenu(true);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        ConfigStorage cfg = new ConfigStorage(getActivity());
        // Both flags must hold; otherwise the layout keeps the background from its XML.
        if (cfg.IsAutoNight()){
            if (cfg.IsCurrentlyNight()) {
                RelativeLayout layout = view.findViewById(R.id.rlMessage);
                int color = ContextCompat.getColor(getActivity(), R.color.black);
                layout.setBackgroundColor(color);
            }
        }

        SetListener();

        return view;
    }

    private void SetListener() {

        Dbase dbase = new Dbase(getActivity());

        mAdapter = null;
        // The adapter starts with the snippets stored at this moment; later changes reach it
        // through Refresh, which calls Reload.
        mAdapter = new MessageListAdapterNew(getActivity(), dbase.SnippetGetAll());
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new MessageListAdapterNew.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Snippet obj, int pos)
            {
                // Only the exact string YES marks a group snippet; any other value is handled as a
                // private chat keyed by Email.
                if (obj.IsGroupMsg.equals("YES")){
                    Dbase dbase = new Dbase(getActivity());
                    TGroup g = dbase.GetGroupById(obj.GroupId);
                    if (g!=null) {
                        // Pending is checked before existence, so a group still waiting for
                        // confirmation shows the wait message and keeps its messages.
                        if (dbase.IsGroupPending(obj.GroupId)){
                            Snackbar.make(view, getString(R.string.pmf_stillwait), Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        // For a group that is known by id but no longer exists, its stored group
                        // messages are removed and the chat is not opened.
                        if (!dbase.IsGroupExist(g)){
                            Snackbar.make(view, getString(R.string.pmf_alreadyleave), Snackbar.LENGTH_SHORT).show();
                            dbase.RemoveGroupChatMsg(g.GroupId);
                            return;
                        }
                        // For a group chat the person argument is null, and for a private chat the
                        // group argument is null; the tapped row's lyt_parent view is passed
                        // along.
                        ActivityChatDetails.navigate((ActivityMain)getActivity(), v.findViewById(R.id.lyt_parent), null, g);
                    }else
                        Toast.makeText(getActivity(), getString(R.string.pmf_warganotexist), Toast.LENGTH_LONG).show();
                }else{
                    Dbase dbase = new Dbase(getActivity());
                    // When no local record matches the email, the user is offered a refresh of the
                    // person list instead of the chat.
                    Warga w = dbase.GetWargaByEmail(obj.Email);
                    if (w!=null) {
                        ActivityChatDetails.navigate((ActivityMain)getActivity(), v.findViewById(R.id.lyt_parent), w, null);
                    }else
                        DialogGetWarga(obj.Email);
                }
            }
        });

        mAdapter.setOnLongItemClickListener(new MessageListAdapterNew.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(View v, Snippet obj, int pos) {
                dialogDeleteMessageConfirm(v, obj, pos);
            }
        });

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Private conversations are deleted by Email and group ones by GroupId, with the same YES test
     * as the tap handler; both the messages and the snippet go, and then
     * ActivityMain.SnippetRedraw rebuilds the list.
     */
    private void dialogDeleteMessageConfirm(final View view, final Snippet obj, int pos) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertDialog.setTitle("Delete Chat");
        alertDialog.setMessage("Sure to delete all chat from/to : "+obj.Name+" ?");
        alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Dbase dbase = new Dbase(getActivity());
                if (!obj.IsGroupMsg.equals("YES")) {
                    dbase.RemovePrivateChatMsg(obj.Email);
                    dbase.SnippetRemovePrivate(obj.Email);
                }else{
                    dbase.RemoveGroupChatMsg(obj.GroupId);
                    dbase.SnippetRemoveGroup(obj.GroupId);
                }
                ((ActivityMain)getActivity()).SnippetRedraw();
            }
        });
        // A null listener means Cancel only closes the dialog.
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_message, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        search = (SearchView) menuItem.getActionView();

        // The search view is expanded while its hint and listener are set up, and
        // onActionViewCollapsed at the end collapses it and clears any query.
        search.setIconified(false);
        search.setQueryHint(getString(R.string.pmf_searchmsg));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already runs on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The filter runs on every change, including an empty string, and any exception it
                // throws is caught and ignored.
                try {
                    mAdapter.getFilter().filter(newText);
                }catch (Exception e){

                }
                return true;
            }
        });
        search.onActionViewCollapsed();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_message:
                Intent intent = new Intent(getActivity(), ActivitySelectFriend.class);
                // GOTO_CHAT is the MODE value ActivitySelectFriend gets for starting a new chat.
                intent.putExtra("MODE", "GOTO_CHAT");
                startActivity(intent);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until onCreateView has built the adapter.
     */
    public void Refresh() {
        if (mAdapter!=null)
            mAdapter.Reload();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Yes asks ActivityMain's MyService to fetch the person list through SvcGetListWarga, and
     * neither button opens the chat; the email itself is not shown in the dialog.
     */
    private void DialogGetWarga(String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.pmf_warganotexist));
        builder.setMessage(getString(R.string.pmf_warganotexist_add));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.syes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ((ActivityMain) getActivity()).MyService.SvcGetListWarga();
                    }
                });
        builder.setNegativeButton(getString(R.string.sno), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


}
