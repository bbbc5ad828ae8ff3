/*
 * Binds a list of Warga records to RecyclerView cards and filters them by name or Address.
 * original_items and filtered_items start as the same list. ItemFilter builds a new filtered list
 * from a copy of original_items, while RemoveThis and Refresh edit original_items and point
 * filtered_items back at it. onBindViewHolder uses the user's own profile, loaded once in the
 * constructor, to mark that user's row, and sets the online badge, NFC icon, rating, description,
 * card color and avatar for each item. Avatars load through Universal Image Loader with a circular
 * display, and ImageDisplayListener fades a URI in only the first time it is shown.
 */
package zenvavia.com.wargakita1.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.ActivityFriendDetails;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FriendsListAdapterKolektor extends RecyclerView.Adapter<FriendsListAdapterKolektor.ViewHolder> implements Filterable {
    private Context ctx;
    ConfigStorage cfg;
    Warga MySelf;
    private Logger logger = null;

    /**
     * Each ViewHolder constructor assigns its own lvGuest here, so this holds the guest list of
     * the most recently created holder.
     */
    public ListView tlvGuest;

    private OnItemClickListener mOnItemClickListener;
    private OnLongItemClickListener mOnLongItemClickListener;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private ImageLoadingListener imageListener = null;
    TGroup group;

    public interface OnItemClickListener {
        void onItemClick(View view, Warga obj, int position);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(View view, Warga obj, int position);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView desc;
        public ImageView image;
        public ImageView imgHasNFC;
        public LinearLayout lyt_parent;
        public LinearLayout lyt_friendrow;
        public TextView tvOnline;
        public CardView cvFriend;
        public ListView lvGuest;
        public RatingBar rating;


        public ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            image = v.findViewById(R.id.image);
            imgHasNFC = v.findViewById(R.id.imgHasNFC);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            lyt_friendrow = v.findViewById(R.id.lytFriendRow);

            desc = v.findViewById(R.id.tvWargaDesc);
            tvOnline = v.findViewById(R.id.tvOnline);
            cvFriend = v.findViewById(R.id.cvFriend);
            lvGuest = v.findViewById(R.id.lvGuest);
            rating = v.findViewById(R.id.ratingBar);

            tlvGuest=lvGuest;
        }
    }


    /**
     * filtered_items is what getItemCount, getItem and onBindViewHolder read, while original_items
     * is the full set that each filter pass starts from.
     */
    private List<Warga> original_items = new ArrayList<>();
    private List<Warga> filtered_items = new ArrayList<>();
    private ItemFilter mFilter = new ItemFilter();

    /**
     * The given list becomes both original_items and filtered_items by assignment. Changes made
     * through this adapter therefore reach the caller's list, and both fields stay one list until
     * a filter publishes a new one. Images are cached in memory and on disk.
     */
    public FriendsListAdapterKolektor(Context ctx, List<Warga> items) {
        this.original_items = items;
        this.filtered_items = items;
        this.ctx = ctx;
        options = new DisplayImageOptions.Builder()
                .displayer(new CircleBitmapDisplayer())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        imageListener = new ImageDisplayListener();

        cfg = new ConfigStorage(this.ctx);
        MySelf=cfg.GetMyProfile();

        if(logger == null)
            logger = ALogger.getLogger(FriendsListAdapterKolektor.class);
        db = new Dbase(this.ctx);
    }




    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }
    public void setOnLongItemClickListener(final OnLongItemClickListener mItemClickListener) {
        this.mOnLongItemClickListener=mItemClickListener;
    }

    /**
     * Synchronized with Refresh and with the copy step in ItemFilter, so the list is not changed
     * while it is being copied. List.remove drops the first element equal to x. While both fields
     * are the same list, the second call drops a further equal element if there is one.
     */
    public synchronized void RemoveThis(Warga x) {
        if (original_items != null)
            original_items.remove(x);

        if (filtered_items != null)
            filtered_items.remove(x);
        
        Refresh();
    }

    /**
     * An empty list only notifies, and a null first element returns without notifying. Otherwise
     * the first item is copied into a new Warga that takes its place at index 0. filtered_items is
     * then pointed back at original_items, which drops any active filter, and the view is
     * notified.
     */
    private synchronized void Refresh() {
        if (original_items != null) {
            if (original_items.size() > 0) {
                if (original_items.get(0) == null)
                    return;

                Warga w = new Warga();
                if (original_items!= null && original_items.size() >= 0) {
                    w.CopyWarga(original_items.get(0));
                    original_items.remove(0);

                }
                else {
                    original_items = new ArrayList<Warga>();
                }
                original_items.add(0, w);
                filtered_items = original_items;
                notifyDataSetChanged();
            } else
                notifyDataSetChanged();
        }
    }

    public void SetGroup(TGroup g) {
        group = g;
    }

    private class ItemFilter extends Filter {
        /**
         * Filter runs this off the main thread. The copy is taken under the adapter's lock so
         * RemoveThis and Refresh cannot change original_items during the copy. Matching is
         * case-insensitive on the name or the Address, so the query "bud" keeps "Budi". An empty
         * query keeps every item, because every string contains the empty string.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String query = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Warga> list;
            synchronized (FriendsListAdapterKolektor.this) {
                list = new ArrayList<Warga>(original_items);
            }

            int count = list.size();
            final List<Warga> nlist = new ArrayList<Warga>(count);

            String filterableString;

            for (int i = 0; i < list.size(); i++) {
                filterableString = list.get(i).getName();
                String email = list.get(i).Address;
                if (filterableString.toLowerCase().contains(query)||(email != null && email.toLowerCase().contains(query))) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        /**
         * Runs on the main thread and replaces only filtered_items, so original_items still holds
         * every item for the next query.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filtered_items = (List<Warga>) results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Sets a ListView to a fixed height equal to the sum of all its rows. Each row comes from the
     * adapter with the previous row passed back as convertView and is measured with an unspecified
     * height. The divider heights between rows are then added, so three 100-pixel rows with a
     * 2-pixel divider give 304.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public FriendsListAdapterKolektor.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_friends, parent, false);
        return new FriendsListAdapterKolektor.ViewHolder(v);
    }

    /**
     * Decides whether to show the online badge from LastSeen. A missing value, one of five
     * characters or fewer, or the all-zero date counts as offline. A parsed time in the future, or
     * one not after the epoch, counts as online.
     */
    private boolean getOnline(Warga w)
    {
        String path = Long.toString(w.WarId);

        String tstamp = w.LastSeen;

        if (tstamp == null) return false;

        if (tstamp.length() <= 5) return false;

        if (tstamp.equals("0000-00-00 00:00:00")) return false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long time = 0;
        try {
            time = sdf.parse(tstamp).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // values too large for a millisecond timestamp count as offline
        if (time >= 10000000000000L) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return true;
        }

        // online when last seen within the past hour
        final long diff = now - time;
        // Example: last seen 45 minutes ago passes the 60-minute check and counts as online, while
        // 61 minutes ago reaches the final false.
        if (diff < MINUTE_MILLIS) {
            return true;
        } else if (diff < 2 * MINUTE_MILLIS) {
            return true;
        } else if (diff < 60 * MINUTE_MILLIS) {
            return true;
        }

        return false;
    }

    /**
     * Fades an image in when it loads, but only if the view's tag still equals the loaded URI,
     * which skips a view already rebound to another item. It also fades only the first time that
     * URI is shown. The list is static, so each URI fades once per process across every adapter
     * instance.
     */
    private static class ImageDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                if ((view.getTag() != null) && view.getTag().equals(imageUri)) {
                    boolean firstDisplay = !displayedImages.contains(imageUri);
                    if (firstDisplay) {
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        displayedImages.add(imageUri);
                    }
                }
            }
        }
    }



    private Dbase db;
    /**
     * Millisecond spans used by getOnline.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    @Override
    public void onBindViewHolder(final FriendsListAdapterKolektor.ViewHolder holder, final int position) {
        final Warga d = filtered_items.get(position);

        // Each bind starts by resetting the avatar and its tag. An image still loading for an
        // earlier bind then no longer matches the tag, so ImageDisplayListener does not fade it
        // in.
        holder.image.setImageResource(R.drawable.unknown_avatar);
        holder.image.setTag("drawable://" + R.drawable.unknown_avatar);
        boolean bIsMe = false;

        // The current user's row gets " (You)" after the name and always shows the online badge.
        if (MySelf.Email.equals(d.Email)) {
            String waret = d.getName() + " (You)";
            holder.name.setText(waret);
            bIsMe = true;
        }
        else {
            holder.name.setText(d.getName());
            bIsMe=false;
        }

        holder.tvOnline.setVisibility(View.GONE);

        if (getOnline(d) || bIsMe)
            holder.tvOnline.setVisibility(View.VISIBLE);

        if ((d.NFCID != null) && d.NFCID.contains("0x")) {
            holder.imgHasNFC.setVisibility(View.VISIBLE);
        }
        else
            holder.imgHasNFC.setVisibility(View.GONE);

        holder.rating.setVisibility(View.GONE);

        if (d.IsRatingEnabled.equals("YES"))
        {
            holder.rating.setVisibility(View.VISIBLE);
            holder.rating.setRating(d.RatingValue);
        }

        holder.lvGuest.setVisibility(View.GONE);

        // The description lists every non-MEMBER position as Position@GroupName with a trailing
        // comma, so entries ADMIN in Block A and MEMBER in Block B give "ADMIN@Block A,". With no
        // entries, or a single MEMBER entry, the Address is shown instead.
        if (d.ListWpg != null) {
            String str = "";
            for (int i = 0; i < d.ListWpg.size(); i++) {
                if (!d.ListWpg.get(i).Position.contains("MEMBER"))
                    str += d.ListWpg.get(i).Position + "@" + d.ListWpg.get(i).GroupName + ",";
            }

            if ((d.ListWpg.size() <= 1) && (d.ListWpg.isEmpty() || d.ListWpg.get(0).Position.contains("MEMBER"))) {
                str = d.Address;
            }

            holder.desc.setText(str);
        }
        else if (d.Address != null) {
            // With ListWpg null, the END_OF_DATA email marks a row left without text. Otherwise
            // Email and Address are joined with a comma.
            if (d.Email.equals("END_OF_DATA"))
                holder.desc.setText("");
            else
                holder.desc.setText(d.Email + ", " + d.Address);
        }
        else
            holder.desc.setText(d.Email);

        // A Pending or Waiting status replaces whatever description was set above and greys the
        // card, lighter for Pending and darker for Waiting. Any other status restores the default
        // card color, so the color does not carry over from an earlier bind.
        if (d.Status.contains("Pending")) {
            holder.desc.setText(d.Status);
            holder.cvFriend.setCardBackgroundColor(Color.LTGRAY);
        }
        else if (d.Status.contains("Waiting")) {
            holder.desc.setText(d.Status);
            holder.cvFriend.setCardBackgroundColor(Color.GRAY);
        }
        else
        {
            holder.cvFriend.setCardBackgroundColor(ctx.getResources().getColor(R.color.cardview_light_background));
        }


        // A Photo longer than 7 characters is treated as a file name under imgwebaddr. Shorter
        // ones fall back to a letter drawable chosen from the first character of the lowercased
        // Name. The tag is set to the same URI before loading so ImageDisplayListener can match
        // it. WSD users get a fixed sensor icon and no loaded image.
        if (d.Photo!=null) {
            if (!d.Level.equals("WSD")) {
                if (d.Photo.length() > 7) {
                    holder.image.setTag(imgwebaddr + d.Photo);
                    imageLoader.displayImage(imgwebaddr + d.Photo, holder.image, options, imageListener);
                } else {
                    String str = "drawable://" + Long.toString(SetLetterImageEx(d.Name.toLowerCase()));
                    holder.image.setTag(str);
                    imageLoader.displayImage(str, holder.image, options, imageListener);
                }
            }
            else
                holder.image.setImageResource(R.drawable.ic_sensorwsd);
        }
        else {
            logger.info("NULL. Name="+d.Name+",Photo='"+ d.Photo + "'");
            holder.image.setImageResource(R.drawable.unknown_avatar);
        }

        // Non-WSD users open the details screen, which needs ctx to be an AppCompatActivity or the
        // cast throws. WSD users only get a toast.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!d.Level.equals("WSD")) {
                    ActivityFriendDetails.navigateEx((AppCompatActivity) ctx, v, d, group);
                }
                else
                {
                    Toast.makeText(ctx, "This is WSD Sensor Device User.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // position is captured at bind time and passed to the listener unchanged.
        holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, d, position);
                }
            }
        });

        // The END_OF_DATA row hides its avatar. Every other row shows it again, since the item
        // bound to a holder can change.
        if (d.Email.equals("END_OF_DATA")) {
            holder.image.setVisibility(View.GONE);
        }
        else {
            holder.image.setVisibility(View.VISIBLE);
        }

        // A Vehicle value containing LOCKED paints the name red. Both branches set both colors, so
        // no color carries over between binds.
        if (d.Vehicle.contains("LOCKED"))
        {
            holder.name.setBackgroundColor(ctx.getResources().getColor(R.color.redCP));
            holder.name.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
        }
        else {
            holder.name.setBackgroundColor(Color.WHITE);
            holder.name.setTextColor(ctx.getResources().getColor(R.color.grey_namecolor));
        }
    }

    public Warga getItem(int position) {
        return filtered_items.get(position);
    }

    /**
     * Only positions beyond the highest one animated so far slide in, so scrolling back does not
     * replay the animation. Starting at -1 lets position 0 animate.
     */
    private int lastPosition = -1;
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_bottom);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        if (filtered_items != null)
            return filtered_items.size();

        return 0;
    }

    public void InvalidateData()
    {
        Log.i("zenvavia", "FriendsListAdapater.InvalidateData()...");
        notifyDataSetChanged();
    }

    public final String currUrl = "";
    /**
     * Base prefixed to Photo to build the remote avatar URI.
     */
    private static String imgwebaddr = "https://photos.example/warga_photo/";


    /**
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    // drawable resource id of the letter image for the first character
    private long SetLetterImageEx(String S) {
        // An empty string returns 0. Letters a to z map to their own letter drawable, and any
        // other first character, such as a digit, gets letter_x. For example, "budi" gives
        // letter_b.
        long res;
        if (S.length() <= 0)
            return 0;

        switch (S.charAt(0)) {
            case 'a':
                res = R.drawable.letter_a;
                break;
            case 'b':
                res = R.drawable.letter_b;
                break;
            case 'c':
                res = R.drawable.letter_c;
                break;
            case 'd':
                res = R.drawable.letter_d;
                break;
            case 'e':
                res = R.drawable.letter_e;
                break;
            case 'f':
                res = R.drawable.letter_f;
                break;
            case 'g':
                res = R.drawable.letter_g;
                break;
            case 'h':
                res = R.drawable.letter_h;
                break;
            case 'i':
                res = R.drawable.letter_i;
                break;
            case 'j':
                res = R.drawable.letter_j;
                break;
            case 'k':
                res = R.drawable.letter_k;
                break;
            case 'l':
                res = R.drawable.letter_l;
                break;
            case 'm':
                res = R.drawable.letter_m;
                break;
            case 'n':
                res = R.drawable.letter_n;
                break;
            case 'o':
                res = R.drawable.letter_o;
                break;
            case 'p':
                res = R.drawable.letter_p;
                break;
            case 'q':
                res = R.drawable.letter_q;
                break;
            case 'r':
                res = R.drawable.letter_r;
                break;
            case 's':
                res = R.drawable.letter_s;
                break;
            case 't':
                res = R.drawable.letter_t;
                break;
            case 'u':
                res = R.drawable.letter_u;
                break;
            case 'v':
                res = R.drawable.letter_v;
                break;
            case 'w':
                res = R.drawable.letter_w;
                break;
            case 'x':
                res = R.drawable.letter_x;
                break;
            case 'y':
                res = R.drawable.letter_y;
                break;
            case 'z':
                res = R.drawable.letter_z;
                break;
            default:
                res = R.drawable.letter_x;
        }

        return res;
    }




}
