/*
 * Feeds group rows into a RecyclerView and narrows them by group name through its Filter. The
 * constructor and Reload point original_items and filtered_items at one list, binding always reads
 * filtered_items, and a finished filter swaps in a new list before notifying the view. Each bind
 * reads ConfigStorage for the patrol group, the night-mode flags and the user's profile, and uses
 * them to pick the status text, the badge and the card colours. Reload refills both lists from
 * Dbase and tells the owning GroupsFragment whether to show its empty-data layout.
 */
package zenvavia.com.wargakita1.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.fragment.GroupsFragment;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GroupsGridAdapter extends RecyclerView.Adapter<GroupsGridAdapter.ViewHolder> implements Filterable {

    /**
     * Prefix for row images: each row's URI is this text followed by the group's GroupPhoto value.
     */
    private static String imgwebaddr = "https://photos.example/group_photo/";
    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    private ImageLoadingListener imageListener = null;
    /**
     * After the constructor or Reload this and filtered_items hold the same list object, so
     * clearing one empties the other; only publishResults gives filtered_items a list of its own.
     */
    private List<TGroup> original_items = new ArrayList<TGroup>();
    private List<TGroup> filtered_items = new ArrayList<TGroup>();
    private ItemFilter mFilter = new ItemFilter();

    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    private GroupsFragment parGF;
    /**
     * When true, rows show the creator's email instead of the member count.
     */
    boolean issearcmode=false;
    DisplayImageOptions options;

    public interface OnItemClickListener {
        void onItemClick(View view, TGroup obj, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Holds one row's views; the constructor paints llGroupRoot only here, while lyt_parent and
     * cvGroup are painted again on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView content;
        public TextView time;
        public ImageView image;
        public LinearLayout lyt_parent;
        public CardView cvGroup;
        public TextView tvSecureLevel;
        LinearLayout llGroupRoot;
        ImageView imgMyGroup;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            content = v.findViewById(R.id.content);
            time = v.findViewById(R.id.time);
            image = v.findViewById(R.id.image);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            cvGroup=v.findViewById(R.id.cvGroup);
            tvSecureLevel = v.findViewById(R.id.tvSecureLevel);
            llGroupRoot = v.findViewById(R.id.llGroupRoot);
            imgMyGroup = v.findViewById(R.id.imgMyGroup);

            // Reads the outer adapter's ctx, so ctx must be set before any holder is created; the
            // constructor does that first.
            ConfigStorage cs = new ConfigStorage(ctx);
            if(cs.IsAutoNight()==true && cs.IsCurrentlyNight()==true) {
                llGroupRoot.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                lyt_parent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                cvGroup.setBackgroundColor(ContextCompat.getColor(ctx, R.color.darkOverlaySoft));
            }
        }
    }

    /**
     * The list is stored by reference for both fields, so Reload's clear() later empties the
     * caller's list too.
     */
    public GroupsGridAdapter(Context context, List<TGroup> orgstrings, GroupsFragment par, boolean issrcmode) {
        ctx = context;
        issearcmode = issrcmode;
        parGF = par;
        original_items = orgstrings;
        filtered_items = orgstrings;

        // A failed load or empty URI shows the no-image icon, and loaded bitmaps are cached in
        // memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_noimage)
                .showImageForEmptyUri(R.mipmap.ic_noimage)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageListener = new ImageDisplayListener();
    }

    /**
     * Fades an image in only the first time its URI finishes loading; the static list is shared by
     * every adapter instance and loader thread, and nothing here removes entries from it.
     */
    private static class ImageDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageV = (ImageView) imageView;

                boolean firstDisplay = !displayedImages.contains(imageUri);

                if (firstDisplay) {
                    // The fade lasts 100 ms, and the URI is recorded so later loads of the same
                    // image appear without it.
                    FadeInBitmapDisplayer.animate(imageV, 100);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Furthest position already animated by setAnimation; starting at -1 lets position 0 animate.
     */
    private int lastPosition = -1;

    @Override
    public GroupsGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_groups, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Positions index the filtered list, which after a search may be shorter than
        // original_items.
        final TGroup c = filtered_items.get(position);

        String sMembers;
        ConfigStorage cs = new ConfigStorage(ctx);
        // The patrol group, when set, marks its own row as scanning; every other row shows the
        // member count, or the creator in search mode.
        TGroup tgScanGroup = cs.GetPatrolGroup();
        if (tgScanGroup != null) {
            if (tgScanGroup.GroupId.equals(c.GroupId)) {
                holder.title.setText(c.GroupName);
                holder.time.setText("SCAN MODE ON");
                holder.time.setTextColor(Color.BLACK);
                holder.time.setBackgroundColor(Color.GREEN);
            }
            else {
                holder.title.setText(c.GroupName);
                Dbase db = new Dbase(ctx);
                // Counted from the local database on each bind.
                int Members = db.GetCountWargaInGroup(true, c.GroupId);
                if (issearcmode == true) {
                    sMembers = "Creator : " + c.PICEmail;
                } else {
                    sMembers = "Members : " + Integer.toString(Members);
                }
                holder.time.setText(sMembers);
                holder.time.setTextColor(ContextCompat.getColor(ctx, R.color.mymaterial_grey_600));
                holder.time.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        else {
            holder.title.setText(c.GroupName);
            Dbase db = new Dbase(ctx);
            int Members = db.GetCountWargaInGroup(true, c.GroupId);
            if (issearcmode == true) {
                sMembers = "Creator : " + c.PICEmail;
            } else {
                sMembers = "Members : " + Integer.toString(Members);
            }
            holder.time.setText(sMembers);
            holder.time.setTextColor(ContextCompat.getColor(ctx, R.color.mymaterial_grey_600));
            holder.time.setBackgroundColor(Color.TRANSPARENT);
        }

        // Compared as text, so only the exact string "0.00" takes the else branch; "0" or "0.0"
        // reach the parse and show "SL : 0%" on red.
        if (c.SecureLevel.equals("0.00")==false) {
            holder.tvSecureLevel.setVisibility(View.VISIBLE);
            String sSL;
            float fSL=0;
            try {
                // Unparsable text leaves fSL at 0, which falls into the red branch below.
                fSL = Float.parseFloat(c.SecureLevel);
            } catch (NumberFormatException ex) {

            }
            // %.0f rounds half up: "87.5" gives "SL : 88%", which lands in the 75–95 band and gets
            // darkOverlay.
            sSL = "SL : " + String.format(Locale.US,"%.0f", fSL) + "%";
            holder.tvSecureLevel.setText(sSL);
            if (fSL != 0) {
                // Every band from 50 upward uses darkOverlay; below 50, e.g. 40, gets redOverlay.
                if (fSL > 95) {
                    holder.tvSecureLevel.setBackgroundColor(ContextCompat.getColor(ctx, R.color.darkOverlay));
                } else if (fSL >= 75 && fSL <= 95) {
                    holder.tvSecureLevel.setBackgroundColor(ContextCompat.getColor(ctx, R.color.darkOverlay));
                } else if (fSL >= 50 && fSL < 75) {
                    holder.tvSecureLevel.setBackgroundColor(ContextCompat.getColor(ctx, R.color.darkOverlay));
                } else {
                    holder.tvSecureLevel.setBackgroundColor(ContextCompat.getColor(ctx, R.color.redOverlay));
                }
            } else {
                holder.tvSecureLevel.setBackgroundColor(ContextCompat.getColor(ctx, R.color.redOverlay));
            }
        }
        else {
            // With no level recorded, the badge appears only when the security feature is exactly
            // "YES"; visibility is set in both branches because recycled holders keep the last
            // row's state.
            if (c.EnableFeaSecurity.equals("YES")) {
                holder.tvSecureLevel.setVisibility(View.VISIBLE);
                holder.tvSecureLevel.setText("SL : 0%");
                holder.tvSecureLevel.setBackgroundColor(ContextCompat.getColor(ctx, R.color.redOverlay));
            }
            else
                holder.tvSecureLevel.setVisibility(View.GONE);
        }

        holder.content.setText(c.GroupAddress);
        String sPhoto = imgwebaddr + c.GroupPhoto;
        // Loads asynchronously into the recycled ImageView, with the listener handling the
        // first-time fade.
        imageLoader.displayImage(sPhoto, holder.image, options, imageListener);

        holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // Passes the item and position captured at bind time, so the position can go
                    // stale if the list shifts without a rebind.
                    mOnItemClickListener.onItemClick(v, c, position);
                }
            }
        });

        // card background and marker for groups created by the current user
        Warga w = cs.GetMyProfile();
        // Branch order decides the colours: the user's own groups first, then pending invites or
        // join requests, then the patrol group, then the default; every branch sets both
        // backgrounds so recycled cards never keep old colours.
        if(c.PICEmail.equals(w.Email)) {
            holder.imgMyGroup.setVisibility(View.VISIBLE);
            if (cs.IsAutoNight() == true && cs.IsCurrentlyNight() == true) {
                holder.cvGroup.setBackgroundColor(ContextCompat.getColor(ctx, R.color.darkOverlaySoft));
                holder.lyt_parent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
            }
            else {
                holder.lyt_parent.setBackgroundColor(Color.WHITE);
                holder.cvGroup.setBackgroundColor(Color.WHITE);
            }
        }
        else {
            holder.imgMyGroup.setVisibility(View.GONE);
            // Pending incoming invites and outgoing join requests get grey and accent colours by
            // day, and the usual night colours at night.
            if(c.GroupType.equals(Constant.GROUP_INVITE_PENDING_INCOMING) || c.GroupType.equals(Constant.GROUP_JOIN_PENDING_OUTGOING)) {
                if(cs.IsAutoNight()==true && cs.IsCurrentlyNight()==true) {
                    holder.lyt_parent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                    holder.cvGroup.setBackgroundColor(ContextCompat.getColor(ctx,R.color.darkOverlaySoft));
                }
                else {
                    holder.lyt_parent.setBackgroundColor(Color.LTGRAY);
                    holder.cvGroup.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorAccentDark));
                }
            }
            else {
                if (tgScanGroup != null) {
                    if (tgScanGroup.GroupId.equals(c.GroupId)) {
                        // The patrol group's card is painted with accent colours even in night
                        // mode.
                        holder.lyt_parent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorAccent));
                        holder.cvGroup.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorAccentDark));
                    } else {
                        if (cs.IsAutoNight() == true && cs.IsCurrentlyNight() == true) {
                            holder.cvGroup.setBackgroundColor(ContextCompat.getColor(ctx, R.color.darkOverlaySoft));
                            holder.lyt_parent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                        }
                        else {
                            holder.lyt_parent.setBackgroundColor(Color.WHITE);
                            holder.cvGroup.setBackgroundColor(Color.WHITE);
                        }
                    }
                } else {
                    if (cs.IsAutoNight() == true && cs.IsCurrentlyNight() == true) {
                        holder.cvGroup.setBackgroundColor(ContextCompat.getColor(ctx, R.color.darkOverlaySoft));
                        holder.lyt_parent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                    }
                    else {
                        holder.lyt_parent.setBackgroundColor(Color.WHITE);
                        holder.cvGroup.setBackgroundColor(Color.WHITE);
                    }
                    holder.imgMyGroup.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Slides in only rows beyond the furthest one already animated, so scrolling back up does not
     * replay the animation.
     */
    private void setAnimation(View view, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(ctx,R.anim.slide_in_bottom);
            view.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        // Reload can leave the list null when the database returns none, and then the adapter
        // reports no rows.
        if (filtered_items != null) {
            return filtered_items.size();
        }
        else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        // GroupId must hold a decimal number; other text makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(filtered_items.get(position).GroupId);
    }

    /**
     * Clears the current lists, loads fresh ones from Dbase, makes filtered_items the same list,
     * and notifies in every outcome.
     */
    public void Reload() {
        if (original_items != null) {
            original_items.clear();
        }
        if (filtered_items != null) {
            filtered_items.clear();
        }

        Dbase db=new Dbase(ctx);
        original_items = db.GetListGroup();
        filtered_items = original_items;

        if (original_items != null) {
            if (original_items.size() > 0) {
                parGF.ShowLayoutNoData(false);
                // The first element is swapped for a new TGroup filled by CopyTGroup from it; the
                // list's size and order stay the same.
                TGroup tTemp = new TGroup();
                tTemp.CopyTGroup(original_items.get(0));
                original_items.remove(0);
                original_items.add(0, tTemp);
                this.notifyDataSetChanged();
            } else {
                // An empty result shows the fragment's no-data layout; a non-empty one hides it.
                parGF.ShowLayoutNoData(true);
                this.notifyDataSetChanged();
            }
        }
        else {
            // The database gave null, so both lists stay null, getItemCount returns 0 and the
            // no-data layout is left as it was.
            Log.i("zenvavia", "Reload.NULL TGroup...");
            this.notifyDataSetChanged();
        }
    }

    // Filter Class
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on GroupName, so "den" matches
            // "Garden" and an empty query keeps every group.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // Filter runs this off the main thread, so it reads whichever list original_items
            // points to when filtering starts.
            final List<TGroup> list = original_items;

            if (list != null) {
                int count = list.size();
                final ArrayList<TGroup> nlist = new ArrayList<TGroup>(count);

                TGroup filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if (filterableString.GroupName.toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }

                results.values = nlist;
                results.count = nlist.size();

                return results;
            }
            else
                return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if(results!=null) {
                // Runs on the main thread; from here filtered_items is separate from
                // original_items until the next Reload.
                filtered_items = (List<TGroup>) results.values;
                notifyDataSetChanged();
            }
        }

    }// END OF FILTER CLASS
}
