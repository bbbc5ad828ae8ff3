/*
 * Inflates item_album_grid for each grid cell and binds the Friend_photos at that position to it.
 * Each holder looks its views up once, and those views are reused on every later bind.
 */
package zenvavia.com.wargakita1.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.model.Friend_photos;

import java.util.List;

/**
 * Grid of a friend's photo albums: each cell shows the album's cover image, name and photo count.
 */
public class AlbumGridAdapter extends RecyclerView.Adapter<AlbumGridAdapter.ViewHolder> {

    private List<Friend_photos> items;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView count;

        public ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            name = v.findViewById(R.id.name);
            count = v.findViewById(R.id.count);
        }
    }

    public AlbumGridAdapter(Context context, List<Friend_photos> items) {
        // The list is kept by reference, so changes to it appear only after the owner calls a
        // notify method.
        this.items = items;
    }

    @Override
    public AlbumGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Friend_photos p = items.get(position);
        // photo is a drawable id; -1 (no resource in the array) shows the launcher icon.
        if (p.photo != -1)
            holder.image.setImageResource(p.photo);
        else
            holder.image.setImageResource(R.mipmap.ic_launcher);
        holder.name.setText(p.name);
        holder.count.setText(p.count + " photos");
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid instead of failing.
        return items == null ? 0 : items.size();
    }
}
