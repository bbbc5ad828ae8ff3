/*
 * Shows a grid of friends' album pictures. onCreateView inflates the layout and sizes the grid
 * with the span count that Tools computes for the activity. It then binds an AlbumGridAdapter
 * loaded from Constant.getFriendsAlbumData.
 */
package zenvavia.com.wargakita1.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.adapter.AlbumGridAdapter;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Tools;

public class FriendPhotosFragment extends Fragment {

    private View view;
    private RecyclerView recyclerView;
    /**
     * Public, and null until onCreateView has run; each view creation builds a new adapter.
     */
    public AlbumGridAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_friend_photos, null);
        recyclerView = view.findViewById(R.id.recyclerView);

        final GridLayoutManager lLayout = new GridLayoutManager(getActivity(), Tools.getGridSpanCount(getActivity()));

        recyclerView.setLayoutManager(lLayout);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip full relayouts.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new AlbumGridAdapter(getActivity(), Constant.getFriendsAlbumData(getActivity()));
        recyclerView.setAdapter(mAdapter);

        return view;
    }

}
