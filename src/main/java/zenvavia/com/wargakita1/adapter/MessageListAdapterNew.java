/*
 * Shows the stored conversation snippets and narrows them with a text search. Two lists are kept:
 * original_items is what the filter searches, and filtered_items is what the rows show; both start
 * as the caller's list. onBindViewHolder fills each row from filtered_items and loads the photo
 * through the shared ImageLoader. A click or long click on a row is handed to the registered
 * listener together with the snippet. ItemFilter builds a new matching list off the UI thread and
 * swaps it in, and Reload reads everything again from Dbase and clears the search.
 */
package zenvavia.com.wargakita1.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Snippet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The chat list: one row per conversation (Snippet) with its photo, name, last text, date and
 * unread count. Filterable by name or text.
 */
public class MessageListAdapterNew extends RecyclerView.Adapter<MessageListAdapterNew.ViewHolder> implements Filterable {

    /**
     * Base paths for photos: the first is for a person and the second for a group; the snippet's
     * Pic is appended to one of them.
     */
    private static String imgwebaddr = "https://files.example/nwargakita/warga_photo/";
    private static String imgwebaddr_groupphoto = "https://files.example/nwargakita/group_photo/";
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private Context ctx;
    /**
     * original_items is searched and filtered_items is shown; they are the same list whenever no
     * search is active.
     */
    private List<Snippet> original_items = new ArrayList<Snippet>();
    private List<Snippet> filtered_items = new ArrayList<Snippet>();
    private ItemFilter mFilter = new ItemFilter();
    private OnItemClickListener mOnItemClickListener;
    private OnLongItemClickListener mOnLongItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, Snippet obj, int position);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(View view, Snippet obj, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnLongItemClickListener(final OnLongItemClickListener mItemClickListener) {
        this.mOnLongItemClickListener = mItemClickListener;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View lyt_parent;
        public ImageView image;
        public TextView title;
        public TextView content;
        public TextView time;
        public TextView tvUnread;

        public ViewHolder(View v) {
            super(v);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
            content = v.findViewById(R.id.content);
            time = v.findViewById(R.id.time);
            tvUnread = v.findViewById(R.id.tvUnread);
        }
    }

    public MessageListAdapterNew(Context context, List<Snippet> items) {
        ctx = context;
        // Both fields point to the caller's list, so until a filter runs, changes to that list
        // appear after a notify.
        original_items = items;
        filtered_items = items;
        // The avatar placeholder covers loading, failure and a null URI, which is why a snippet
        // without Pic is passed as null below.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.unknown_avatar)
                .showImageForEmptyUri(R.drawable.unknown_avatar)
                .showImageOnLoading(R.drawable.unknown_avatar)
                .displayer(new CircleBitmapDisplayer())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public MessageListAdapterNew.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // position indexes the shown list, not original_items.
        final Snippet s = filtered_items.get(position);
        // Only the exact value "YES" marks a group; null or any other value is treated as a
        // person.
        boolean isGroup = "YES".equals(s.IsGroupMsg);

        holder.title.setText(s.Name);
        // For a group, Dbase.AddSnippet already starts MsgText with the sender ("Budi> ").
        holder.content.setText(s.MsgText);
        holder.time.setText(FormatDate(s.MsgDate));
        // A count of 0 or less hides the badge; it is hidden explicitly because holders are
        // recycled and may still show an earlier count.
        if (s.Unread > 0) {
            holder.tvUnread.setVisibility(View.VISIBLE);
            holder.tvUnread.setText(Integer.toString(s.Unread));
        } else {
            holder.tvUnread.setVisibility(View.GONE);
        }
        String sPhoto = (s.Pic == null || s.Pic.isEmpty()) ? null
                : (isGroup ? imgwebaddr_groupphoto : imgwebaddr) + s.Pic;
        imageLoader.displayImage(sPhoto, holder.image, options);

        // The listeners are set again on each bind so they carry this row's snippet and its
        // position in the filtered list.
        holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, s, position);
                }
            }
        });
        holder.lyt_parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnLongItemClickListener != null) {
                    mOnLongItemClickListener.onLongItemClick(v, s, position);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    // MsgDate is stored as "yyyy-MM-dd HH:mm:ss"; anything else is shown as it is.
    private String FormatDate(String date) {
        if (date == null) return "";
        try {
            // SimpleDateFormat is built on each call and parses in the device time zone; the
            // parsed time in milliseconds goes to Constant.formatTime.
            return Constant.formatTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date).getTime());
        } catch (ParseException e) {
            return date;
        }
    }

    @Override
    public int getItemCount() {
        return filtered_items == null ? 0 : filtered_items.size();
    }

    /**
     * Reads the snippets again from the database. Any search filter is dropped.
     */
    public void Reload() {
        // A new Dbase is opened for each reload.
        Dbase db = new Dbase(ctx);
        original_items = db.SnippetGetAll();
        // Both fields point to the new list, which clears any search.
        filtered_items = original_items;
        notifyDataSetChanged();
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on a Filter worker thread and reads original_items as it is at that moment; the
            // match ignores case.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<Snippet> list = original_items;
            final ArrayList<Snippet> nlist = new ArrayList<Snippet>();
            if (list != null) {
                for (Snippet s : list) {
                    // An empty search matches every snippet with a non-null Name or MsgText; a
                    // snippet with both null drops out.
                    if ((s.Name != null && s.Name.toLowerCase().contains(filterString))
                            || (s.MsgText != null && s.MsgText.toLowerCase().contains(filterString))) {
                        nlist.add(s);
                    }
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the result is a new list, so original_items stays untouched
            // for the next search.
            filtered_items = (List<Snippet>) results.values;
            notifyDataSetChanged();
        }
    }
}
