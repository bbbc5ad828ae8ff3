/*
 * Shows the feed list from Dbase in a single-column grid, with a search field that filters the
 * adapter and menu actions for a new feed or a news update. The items field holds the list last
 * loaded, by onCreateView or by Refresh, and ScrollToTitle searches it, so its positions match the
 * adapter Refresh installs. Refresh builds a new adapter instead of updating the old one.
 */
package zenvavia.com.wargakita1.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import zenvavia.com.wargakita1.ActivityMain;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.adapter.FeedListAdapter;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.utils.ALogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PageFeedFragment extends Fragment {

    private View view;

    private RecyclerView recyclerView;

    // Search
    private SearchView search;
    // adapter
    private FeedListAdapter mAdapter;

    private Logger logger=null;

    /**
     * Replaced by each Dbase load, so it can become null if GetListFeed returns null, which
     * ScrollToTitle checks.
     */
    private List<Feed> items = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.page_fragment_feed, container,false);
        if (logger==null){
            logger = ALogger.getLogger(PageFeedFragment.class);
        }
        logger.info("onCreateView()");

        setHasOptionsMenu(true);

        recyclerView = view.findViewById(R.id.recyclerView);

        // A span count of 1 lays out one item per row, like a vertical list.
        final GridLayoutManager lLayout = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(lLayout);
        recyclerView.setHasFixedSize(true);


        ConfigStorage cfg = new ConfigStorage(getActivity());

        // Black background only when automatic night mode is on and it is currently night.
        if(cfg.IsAutoNight() && cfg.IsCurrentlyNight()){
            view.findViewById(R.id.rlFeedMain).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
        }

        Dbase db = new Dbase(getActivity());
        items = db.GetListFeed();

        mAdapter = new FeedListAdapter((ActivityMain)getActivity(), getActivity(), items);
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_fragment_feed, menu);

        search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQueryHint("Search Group...");

        // listening to search query text change
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                try {
                    // Filters on every text change; exceptions from the filter are ignored, and
                    // true marks the change handled.
                    mAdapter.getFilter().filter(query);
                } catch (Exception e) {
                }
                return true;
            }
        });

        // Expanded and then collapsed again, so the search starts closed with its listener in
        // place.
        search.onActionViewCollapsed();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_feed:
                ((ActivityMain) getActivity()).NewFeed();
                return true;
            case R.id.action_news:
                ActivityMain aMain = (ActivityMain)getActivity();
                // The news update runs only when MyService is non-null: the wanted flag is stored
                // first, then RunRSSUpdate(false) is called. The item counts as handled either
                // way.
                if (aMain.MyService != null) {
                    ConfigStorage cfg = new ConfigStorage(getActivity());
                    cfg.SetIsNewsWanted(true);
                    aMain.MyService.RunRSSUpdate(false);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void Refresh(){
        // process database
        Dbase db = new Dbase(getActivity());
        items = db.GetListFeed();
        // Built even if onCreateView has not run yet, but attached only when recyclerView exists.
        mAdapter = new FeedListAdapter((ActivityMain)getActivity(), getActivity(), items);

        if (recyclerView!=null){
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls to the first item whose FeedTitle equals title exactly, with case counting; with no
     * match, or with no list or view, nothing moves. Example: with titles A, B, B, title B scrolls
     * to position 1.
     */
    public void ScrollToTitle(String title){
        if (items==null || recyclerView==null){return;}
        if (items.size()<=0){return;}
        for (int i=0;i<items.size();i++) {
            if(items.get(i).FeedTitle.equals(title)) {
                recyclerView.scrollToPosition(i);
                break;
            }
        }
    }
}
