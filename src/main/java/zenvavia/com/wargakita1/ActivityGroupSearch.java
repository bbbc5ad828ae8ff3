/*
 * Screen that lists groups in a RecyclerView and acts on the tapped one according to the MODE
 * extra. Server and SOS-link modes show groups from the temporary search table, local mode shows
 * the locally stored groups, and an empty list shows the not-found layout. A tap in server mode
 * opens ActivityGroupInfo and closes; the passive variant also passes the WARGA extra. SOS-link
 * mode returns the group as TGROUP in the result, and local mode just closes.
 */
package zenvavia.com.wargakita1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import zenvavia.com.wargakita1.adapter.GroupsGridAdapter;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import java.util.ArrayList;
import java.util.List;

public class ActivityGroupSearch  extends AppCompatActivity {

    /**
     * Values for the MODE extra: 0 for server search, 1 for local, 2 for SOS link.
     */
    public static int MODE_SEARCH_SERVER = 0;
    public static int MODE_SEARCH_LOCAL = 1;
    public static int MODE_SEARCH_SOSLINK = 2;

    private ProgressBar progressBar;
    public GroupsGridAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private LinearLayout lyt_not_found;
    int mode = MODE_SEARCH_SERVER;
    /**
     * Passed on to ActivityGroupInfo as its user mode. The passive subscribe and passive read
     * modes choose navigatePassive.
     */
    int currSearchType = ActivityGroupInfo.MODE_SUBSCRIBE;

    private Warga w; //passive for groupinfo


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_groups);

        mRecyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        lyt_not_found = findViewById(R.id.lyt_not_found);


        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if(getIntent() != null) {
            // When absent, MODE defaults to local and USERMODE to read-only.
            mode = getIntent().getIntExtra("MODE", MODE_SEARCH_LOCAL);
            //for passive group info
            currSearchType = getIntent().getIntExtra("USERMODE", ActivityGroupInfo.MODE_READ);
            w = getIntent().getParcelableExtra("WARGA");
        }
        else {
            // if null then from server search
            mode = MODE_SEARCH_SERVER;
        }

        // Each branch queries the database twice, once to decide the not-found view and again for
        // the adapter.
        if(mode == MODE_SEARCH_SERVER || mode == MODE_SEARCH_SOSLINK) {
            // from server search
            if(getGroupDataExSearch(this).size()==0) lyt_not_found.setVisibility(View.VISIBLE);
            else lyt_not_found.setVisibility(View.GONE);
            mAdapter = new GroupsGridAdapter(this, getGroupDataExSearch(this), null,true);
            mRecyclerView.setAdapter(mAdapter);
        }
        else {
            // from local db search
            if(getGroupDataEx(this).size()==0) lyt_not_found.setVisibility(View.VISIBLE);
            else lyt_not_found.setVisibility(View.GONE);
            mAdapter = new GroupsGridAdapter(this, getGroupDataEx(this), null, true);
            mRecyclerView.setAdapter(mAdapter);
        }


        final ActivityGroupSearch activity = this;
        mAdapter.setOnItemClickListener(new GroupsGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, TGroup obj, final int position) {

                // Only server mode opens group details, and the activity finishes right after
                // navigating.
                if(mode == MODE_SEARCH_SERVER) {
                    if(currSearchType == ActivityGroupInfo.MODE_SUBSCRIBE_PASSIVE || currSearchType == ActivityGroupInfo.MODE_READ_PASSIVE)
                        ActivityGroupInfo.navigatePassive(activity, v.findViewById(R.id.lyt_parent), obj, currSearchType, w);
                    else
                        ActivityGroupInfo.navigate(activity, v.findViewById(R.id.lyt_parent), obj, currSearchType);
                    finish();
                }
                else if (mode == MODE_SEARCH_SOSLINK){
                    Intent intent = new Intent();
                    intent.putExtra("TGROUP", obj);
                    setResult(RESULT_OK, intent);
                    finish();

                }
                else finish();

            }
        });

    }

    /**
     * Returns all groups stored locally, as given by Dbase.GetListGroup.
     */
    private static List<TGroup> getGroupDataEx(Context ctx) {
        List<TGroup> items = new ArrayList<>();
        Dbase d = new Dbase(ctx);
        return d.GetListGroup();
    }

    /**
     * Returns the groups held in the temporary search table, which the server and SOS-link modes
     * display.
     */
    private List<TGroup> getGroupDataExSearch(Context ctx){
        Dbase d = new Dbase(ctx);
        return  d.GetListGroupSearchTemp();
    }

}
