/*
 * Binds a list of Warga records to RecyclerView rows, showing name, online label, NFC icon,
 * rating, a nested guest list, a role or address line and an avatar loaded with Universal Image
 * Loader from the photo host or a letter drawable. original_items holds the full list and
 * filtered_items the shown one; ItemFilter rebuilds filtered_items from original_items, while
 * Remove0 and InvalidateUpdateGuest point it back at original_items. Tapping an avatar opens a
 * status panel filled from Dbase, where the user's own row can edit status text and image through
 * the PageFriendFragment given to SetPageFriendFragment. isEditingImage, currfn and currHolder
 * carry that edit across callbacks, and the chat and call buttons report back through the item
 * click listener.
 */
package zenvavia.com.wargakita1.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.ActivityFriendDetails;
import zenvavia.com.wargakita1.ActivityShowFullImage;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.fragment.PageFriendFragment;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaStatus;
import zenvavia.com.wargakita1.utils.ALogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FriendsListAdapter extends RecyclerView.Adapter<FriendsListAdapter.ViewHolder> implements Filterable {
    /**
     * Millisecond spans used by getOnline and getTimeAgo; a day is 86,400,000 ms, which still fits
     * in an int.
     */
    static final private int DAY_MILLIS=(1000*60*60*24);
    static final private int HOUR_MILLIS=(1000*60*60);
    static final private int MINUTE_MILLIS=(1000*60);
    static final private int SECOND_MILLIS=1000;
    private Logger logger=null;
    /**
     * Process-wide loader instance; displayImage needs ImageLoader.init to have been called with a
     * configuration before the first row is bound.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener imageListener=null;
    private Context ctx;
    /**
     * original_items is the full source list and filtered_items is what rows show and what
     * positions index into. The constructor, Remove0 and InvalidateUpdateGuest make both fields
     * refer to the same list object, so until a filter pass replaces filtered_items a change to
     * one is a change to the other.
     */
    private List<Warga> original_items = new ArrayList<>();
    private List<Warga> filtered_items = new ArrayList<>();
    private ItemFilter mFilter = new ItemFilter();
    private OnItemClickListener mOnItemClickListener;
    private OnLongItemClickListener mOnLongItemClickListener;
    /**
     * Performs image picking, status update and upload; while it is null the add-image button only
     * shows a toast and saving a status sends nothing, though the panel still returns to viewing.
     */
    PageFriendFragment mpff=null;
    /**
     * Guest ListView of the most recently constructed ViewHolder, assigned in its constructor; the
     * Invalidate methods redraw this one list, not the guest list of every row.
     */
    public ListView tlvGuest;
    /**
     * Guest adapters created while binding; onBindViewHolder removes the adapter a recycled
     * ListView held before adding the new one, so InvalidateData notifies adapters of rows that
     * are still bound.
     */
    List<GuestListAdapter> listGuestAdapter = new ArrayList<>();
    public final String currUrl = "";
    DisplayImageOptions options;
    DisplayImageOptions optionsBox;
    /**
     * Base address prefixed to avatar, status image and full photo file names.
     */
    private static String imgwebaddr = "https://www.photohost.example/nwargakita/warga_photo/";
    /**
     * True in normal mode. SetPhotoClickDisabled sets it false, which turns row clicks into check
     * toggles stored in friend.IceIdentity and stops the profile button from opening details.
     */
    boolean poklik = true;
    /**
     * Highest position already animated by setAnimation, so a row slides in only the first time
     * scrolling reaches it.
     */
    private int lastPosition = -1;
    /**
     * True while the user's own status is being edited, set by SetEditNow or ImageLoadThis and
     * cleared by saving or closing. It is one flag for the whole adapter, so PrepareStatus and
     * PrepareDisplayStatusButtons read it for whichever holder they are handling.
     */
    boolean isEditingImage=false;
    /**
     * File name of the picked status image, or the marker "EMPTY" when none; PrepareStatusEditing
     * sends it as StatusImage and only uploads when it differs from that marker.
     */
    String currfn="EMPTY";
    /**
     * Holder whose add-image button was pressed last; ImageLoadThis writes into it, so that button
     * must have been pressed before ImageLoadThis is called.
     */
    ViewHolder currHolder;
    ConfigStorage cfg;
    /**
     * Device user's profile, read once in the constructor; its Email marks the user's own row and
     * its WarId is sent with status updates.
     */
    Warga MySelf;
    TGroup group;
    Dbase db;

    public void SetPageFriendFragment(PageFriendFragment mpff){
        this.mpff=mpff;
    }

    /**
     * Receives row clicks and the chat, voice and video buttons; the voice and video buttons first
     * set friend.IceIdentity to VOICERTC or VIDEORTC so the receiver can tell which button was
     * used.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Warga obj, int pos);
    }

    /**
     * Not called for the END_OF_DATA placeholder row.
     */
    public interface OnLongItemClickListener {
        void onLongItemClick(View view, Warga obj, int pos);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnLongItemClickListener(final OnLongItemClickListener mItemClickListener) {
        this.mOnLongItemClickListener = mItemClickListener;
    }

    /**
     * Replaces the first item of original_items with a fresh copy made by CopyWarga, or seeds an
     * empty or null list with a blank Warga, then shows the whole unfiltered list. For example
     * items [A, B] become [copy of A, B] and any active filter is dropped. InvalidateData then
     * also refreshes the guest adapters and rebinds again.
     */
    public void Remove0(){
        Warga friend = new Warga();

        if (original_items!=null && original_items.size()>0){
            friend.CopyWarga(original_items.get(0));
            this.original_items.remove(0);
        } else {
            // A fresh list gives the insert below somewhere to go; the blank Warga added then
            // becomes the only row.
            this.original_items = new ArrayList<>();
        }
        this.original_items.add(0, friend);
        this.filtered_items = this.original_items;
        notifyDataSetChanged();
        InvalidateData();
    }

    public void SetGroup(TGroup group){

        this.group = group;

    }

    /**
     * Receives a picked bitmap and its file name, shows the bitmap in currHolder's status image
     * box and keeps the name for the next save. Setting isEditingImage stops PrepareStatus from
     * replacing this preview with the stored status image.
     */
    public void ImageLoadThis(Bitmap bm, String file){
        this.isEditingImage=true;
        logger.info("ImageLoadThis");
        currHolder.imgPicStatus.setVisibility(View.VISIBLE);
        currHolder.imgPicStatus.setImageBitmap(bm);
        currfn = file;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Case-insensitive substring match on name and address, plus vehicle when that text has at
     * least 3 characters. An empty constraint keeps every item, since every string contains the
     * empty string. Android runs performFiltering on a worker thread and publishResults on the UI
     * thread.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // constraint and each item's name must be non-null here; both sides are lower-cased
            // with the default locale.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // Always scans the full list, so widening a query works too: typing "bud" and then
            // deleting back to "bu" re-scans every item rather than the previous result.
            final List<Warga> list = original_items;
            int count = list.size();
            final ArrayList<Warga> nlist = new ArrayList<>(count);
            String filterableString;
            int i;
            for (i = 0; i < count; i++) {
                filterableString = list.get(i).getName();
                // A null address is matched as empty text, so only name and vehicle can match that
                // item.
                String descString = list.get(i).Address != null ? list.get(i).Address : "";
                String vehicleString = list.get(i).Vehicle;
                // A null vehicle or one shorter than 3 characters is left out of the match; for
                // example vehicle "AB" never matches the query "a" even though it contains it.
                if (vehicleString != null && vehicleString.length() >= 3) {
                    if (filterableString.toLowerCase().contains(filterString) ||
                            descString.toLowerCase().contains(filterString) ||
                            vehicleString.toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                } else {
                    if (filterableString.toLowerCase().contains(filterString) ||
                            descString.toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces only the shown list; original_items keeps every item for the next query.
            filtered_items = (List<Warga>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Sizes a ListView to the summed height of its rows plus dividers, so a guest list nested in a
     * RecyclerView row shows every guest without scrolling itself. For example rows of 48, 48 and
     * 60 px with a 1 px divider give 156 + 1 × 2 = 158 px. The only call in this file comes with
     * at least one guest.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = 0;
        // The list width travels in UNSPECIFIED mode, so rows are measured without being held to
        // it.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passes the previous row back as convertView, so an adapter that reuses convertView
            // measures one view repeatedly, once for each position.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                // Gives the first row view layout params so measure has something to read; later
                // rows reuse it as convertView.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                                desiredWidth,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                );
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows, hence count − 1 dividers.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Keeps the given list as both original and filtered list, builds the two image option sets,
     * reads the own profile and opens Dbase. options draws avatars as cached circles in RGB_565;
     * optionsBox is for the status image box and shows ic_noimage on failure or an empty URI.
     */
    public FriendsListAdapter(Context ctx, List<Warga> items) {
        this.original_items = items;
        this.filtered_items = items;
        this.ctx = ctx;
        options = new DisplayImageOptions.Builder()
                .displayer(new CircleBitmapDisplayer())
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .build();

        optionsBox = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_noimage)
                .showImageForEmptyUri(R.mipmap.ic_noimage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageListener=new ImageDisplayListener();
        cfg=new ConfigStorage(this.ctx);
        MySelf=cfg.GetMyProfile();
        // The logger must exist before any bind, since every Prepare method logs through it.
        if (logger==null)logger= ALogger.getLogger(FriendsListAdapter.class);
        db=new Dbase(this.ctx);
    }

    /**
     * Holds the views of one row_friends row: the name card, guest list and the status panel
     * flMyStatus with its edit and action buttons. Building it also records its guest list in
     * tlvGuest and, when auto night is on and it is currently night, paints the card and rows
     * black with light text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView desc;
        public TextView tvOnline;
        public ImageView image;
        public ImageView imgHasNFC;
        public LinearLayout lyt_parent;
        public LinearLayout lyt_friendrow;
        public ListView lvGuest;
        public RatingBar rating;
        public CardView cvFriend;

        public FrameLayout flMyStatus;
        public TextView tvMyStat;
        public EditText edMyStatus;
        public TextView tvMyStatDate;
        public ImageView imgMyStat;
        public ImageView imgbMyStatClose;
        public ImageView imgPicStatus;
        public Button butAddImage;
        public ImageView imgbEditStatus;

        public ImageView imgbGotoProfile;
        public ImageView imgbGotoChat;
        public ImageView imgbGotoVoiceRTC;
        public ImageView imgbGotoVideoRTC;
        LinearLayout llfriendnamebg;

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
            tlvGuest = lvGuest;

            flMyStatus = v.findViewById(R.id.flMyStatus);
            imgMyStat = v.findViewById(R.id.imgMyStatus);
            imgbMyStatClose = v.findViewById(R.id.imgbStatusClose);
            imgPicStatus = v.findViewById(R.id.imgPicStatus);
            imgbGotoProfile = v.findViewById(R.id.imgbgotoprofile);
            imgbGotoChat = v.findViewById(R.id.imgbgotochat);
            imgbGotoVoiceRTC = v.findViewById(R.id.imgbgotovoicertc);
            imgbGotoVideoRTC = v.findViewById(R.id.imgbgotovideortc);
            imgbEditStatus = v.findViewById(R.id.imgbEditStatus);
            tvMyStat = v.findViewById(R.id.tvMyStatus);
            edMyStatus = v.findViewById(R.id.edMyStatusText);
            tvMyStatDate = v.findViewById(R.id.tvStatusDate);
            butAddImage = v.findViewById(R.id.butStatusAddImage);
            // Night colours for the card, rows and name background are set only here, at creation,
            // so a holder keeps them for its life; onBindViewHolder re-applies only the name
            // colours on each bind.
            ConfigStorage cfg = new ConfigStorage(ctx);
            if (cfg.IsAutoNight() && cfg.IsCurrentlyNight()) {
                cvFriend.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                lyt_parent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                lyt_friendrow.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                // llfriendnamebg is only looked up in night mode and stays null otherwise.
                llfriendnamebg=v.findViewById(R.id.llFriendName);
                llfriendnamebg.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                name.setTextColor(ContextCompat.getColor(ctx, R.color.cardview_light_background));
                desc.setTextColor(ContextCompat.getColor(ctx, R.color.cardview_light_background));
            }
        }
    }

    /**
     * Inflates row_friends against the parent without attaching it, as RecyclerView requires;
     * viewType is not used here even though getItemViewType returns the position.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_friends, parent, false);
        FriendsListAdapter.ViewHolder vh = new FriendsListAdapter.ViewHolder(v);
        return vh;
    }

    /**
     * Reports a friend online when LastSeen parses as yyyy-MM-dd HH:mm:ss in the device's time
     * zone and lies less than 8 hours before now, or after now. For example LastSeen 3 hours ago
     * gives 10,800,000 ms, under 28,800,000, so the label shows; at 9 hours it does not. Null
     * values, values of 5 characters or fewer and the all-zero date count as offline.
     */
    private boolean getOnline(Warga friend){
        Long.toString(friend.WarId);
        if (friend.LastSeen==null) return false;
        if (friend.LastSeen.length()<=5) return false;
        if (friend.LastSeen.equals("0000-00-00 00:00:00")) return false;
        final String OLD_FORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
        long time=0;
        try {
            Date d=sdf.parse(friend.LastSeen);
            time=d.getTime();
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        if (time>=10000000000000L) return false;
        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return true;
        } else {
            if (now-time<MINUTE_MILLIS) return true;
            if (now-time<120000) return true;
            if (now - time < 8 * HOUR_MILLIS) return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Positions index filtered_items, so a filtered list binds only the matching friends.
        final Warga friend = filtered_items.get(position);
        boolean me = false;
        // The avatar and its tag are reset first so a recycled holder never shows the previous
        // row's picture; a load started for an earlier bind no longer matches the tag and gets no
        // fade-in from ImageDisplayListener.
        holder.image.setImageResource(R.drawable.unknown_avatar);
        holder.image.setTag("drawable://"+R.drawable.unknown_avatar);
        // MySelf.Email must be non-null; a match marks the user's own row, which gets " (You)"
        // after the name and the edit-status button.
        if (MySelf.Email.equals(friend.Email)) {
            me=true;
            String tex = friend.getName() + " (You)";
            holder.name.setText(tex);
            holder.imgbEditStatus.setVisibility(View.VISIBLE);
        } else {
            holder.name.setText(friend.getName());
            holder.imgbEditStatus.setVisibility(View.GONE);
        }

        // The user's own row always shows the online label.
        if (getOnline(friend)||me) {
            holder.tvOnline.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.tvOnline.setVisibility(View.GONE);
        }

        // The NFC icon shows when NFCID contains the text "0x" anywhere in it.
        if (friend.NFCID!=null&&friend.NFCID.contains("0x")) {
            holder.imgHasNFC.setVisibility(View.VISIBLE);
        }
        else {
            holder.imgHasNFC.setVisibility(View.GONE);
        }
        // Rating is hidden first and shown only when IsRatingEnabled is exactly "YES", so a
        // recycled holder does not keep another row's stars; IsRatingEnabled must be non-null.
        holder.rating.setVisibility(View.GONE);
        if (friend.IsRatingEnabled.equals("YES")) {
            holder.rating.setVisibility(View.VISIBLE);
            holder.rating.setRating(friend.RatingValue);
        }

        if (friend.ListGuest!=null) {
            if (friend.ListGuest.size()>0) {
                holder.lvGuest.setVisibility(View.VISIBLE);
                // A new GuestListAdapter is built on every bind; the adapter the recycled ListView
                // held is dropped from listGuestAdapter so that list does not grow with each
                // rebind, and the ListView is then resized to show all guests.
                GuestListAdapter adapter = new GuestListAdapter(ctx, friend.ListGuest, this);
                listGuestAdapter.remove(holder.lvGuest.getAdapter());
                holder.lvGuest.setAdapter(adapter);
                setListViewHeightBasedOnChildren(holder.lvGuest);
                listGuestAdapter.add(adapter);
            } else {
                holder.lvGuest.setVisibility(View.GONE);
            }
        } else {
            holder.lvGuest.setVisibility(View.GONE);
        }

        String strDesc="";
        // With ListWpg present the line lists the non-member positions, falling back to the
        // address when there is at most one entry and it is missing or a member. For example
        // [ADMIN in G1, MEMBER in G2] gives "ADMIN@G1,", while a single MEMBER entry shows the
        // address.
        if (friend.ListWpg!=null){
            // Collect every non-member position as "Position@Group,"
            for (int j=0; j<friend.ListWpg.size(); j++){
                if (!friend.ListWpg.get(j).Position.contains("MEMBER"))
                    strDesc=strDesc+ friend.ListWpg.get(j).Position+"@"+friend.ListWpg.get(j).GroupName+",";
            }
            if (friend.ListWpg.size()<=1&&(friend.ListWpg.isEmpty()||friend.ListWpg.get(0).Position.contains("MEMBER")))
                holder.desc.setText(friend.Address);
            else
                holder.desc.setText(strDesc);
        }
        else if (friend.Address!=null) {
            // END_OF_DATA marks a placeholder row: it gets an empty description, a hidden avatar
            // and no long-click callback. Email must be non-null.
            if (friend.Email.equals("END_OF_DATA"))
                holder.desc.setText("");
            else
                holder.desc.setText(friend.Email + ", " + friend.Address);
        }
        else
            holder.desc.setText(friend.Email);
        // A Status containing "Pending" or "Waiting" replaces the description with the status text
        // and greys the card, light grey for Pending and darker for Waiting; Pending is checked
        // first and Status must be non-null.
        if (friend.Status.contains("Pending")){
            holder.desc.setText(friend.Status);
            holder.cvFriend.setCardBackgroundColor(Color.LTGRAY);
        }
        else
            if (friend.Status.contains("Waiting")){
            holder.desc.setText(friend.Status);
            holder.cvFriend.setCardBackgroundColor(Color.GRAY);
        }
        else
            holder.cvFriend.setCardBackgroundColor(ctx.getResources().getColor(R.color.cardview_light_background));
        if (friend.Photo!=null) {
            if (friend.Level.equals("WSD")) {
                holder.image.setImageResource(R.drawable.ic_sensorwsd);
            } else {
                if (friend.Photo.length() > 7) {
                    // The tag is set to the exact URI passed to displayImage so
                    // ImageDisplayListener can match the finished load to this view.
                    holder.image.setTag(imgwebaddr + "ppr_" + friend.Photo);
                    logger.info("UIL.Retrieving Image PPR=" + "ppr_" + friend.Photo);
                    imageLoader.displayImage(imgwebaddr + "ppr_" + friend.Photo, holder.image, options, imageListener);
                } else {
                    long di = SetLetterImageEx(friend.Name.toLowerCase());
                    if (di != 0) {
                        String uri = "drawable://" + Long.toString(di);
                        holder.image.setTag(uri);
                        logger.info("UIL.Retrieving Image=" + uri);
                        imageLoader.displayImage(uri, holder.image, options, imageListener);
                    }
                }
            }
        }
        else
            holder.image.setImageResource(R.drawable.unknown_avatar);

        // Captures this bind's friend and position; a rebind replaces the listener. With no
        // OnItemClickListener set the click does nothing, not even the check toggle.
        holder.lyt_friendrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // In selection mode a click toggles the checked state
                    if (!poklik) {
                        if (!friend.IceIdentity.equals("CHECKED")) {
                            logger.info("Select.CHECKED");
                            friend.IceIdentity="CHECKED";
                            holder.name.setBackgroundColor(Color.GREEN);
                        } else {
                            logger.info("Select.UNCHECKED");
                            friend.IceIdentity="UNCHECKED";
                            holder.name.setBackgroundColor(Color.WHITE);
                        }
                    }
                    mOnItemClickListener.onItemClick(view, friend, position);
                }
            }
        });
        holder.lyt_friendrow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnLongItemClickListener != null &&!friend.Email.equals("END_OF_DATA")) {
                    mOnLongItemClickListener.onLongItemClick(v, friend, position);
                }
                // Returns true so the long press is consumed even when no callback runs.
                return true;
            }
        });

        // A Vehicle containing "LOCKED" paints the name red; any other non-null Vehicle gets the
        // night or day name colours. With a null Vehicle the name keeps whatever colours the
        // holder already had.
        if (!friend.Email.equals("END_OF_DATA")) {
            holder.image.setVisibility(View.VISIBLE);
            if (friend.Vehicle != null) {
                if (friend.Vehicle.contains("LOCKED")) {
                    holder.name.setBackgroundColor(ctx.getResources().getColor(R.color.redCP));
                    holder.name.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                } else {
                    ConfigStorage cfg = new ConfigStorage(ctx);
                    if (cfg.IsAutoNight()&&cfg.IsCurrentlyNight()) {
                        holder.name.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                        holder.name.setTextColor(ctx.getResources().getColor(R.color.cardview_light_background));
                    }
                    else {
                        holder.name.setBackgroundColor(Color.WHITE);
                        holder.name.setTextColor(ctx.getResources().getColor(R.color.grey_namecolor));
                    }
                }
            }
        }
        else
            holder.image.setVisibility(View.GONE);
        // Re-applies the check colour on every bind in selection mode, since the state lives on
        // the Warga in IceIdentity and a recycled holder may carry another row's colour;
        // IceIdentity must be non-null.
        if (!poklik) {
            if (friend.IceIdentity.equals("CHECKED")) {
                holder.name.setBackgroundColor(Color.GREEN);
            } else {
                holder.name.setBackgroundColor(Color.WHITE);
            }
        }
        // Wires the avatar tap that opens the status panel and the panel's buttons for this friend
        // and position.
        PrepareStatusViewing(holder,friend,position);
    }

    /**
     * Switches a holder's status panel into edit mode: shows the text field and add-image button,
     * swaps the edit icon for a checkmark, hides the action buttons and date, and focuses the
     * field. The add-image button clears currfn, remembers the holder in currHolder and asks mpff
     * to pick an image; the picked image comes back through ImageLoadThis.
     */
    private void SetEditNow(final ViewHolder holder){
        isEditingImage=true;
        holder.butAddImage.setVisibility(View.VISIBLE);
        holder.imgbEditStatus.setTag("EDITING");
        holder.edMyStatus.setVisibility(View.VISIBLE);
        holder.tvMyStat.setVisibility(View.GONE);
        holder.imgbEditStatus.setImageResource(R.drawable.ic_checkmark);
        holder.imgPicStatus.setImageResource(R.mipmap.ic_noimage);
        holder.imgbGotoChat.setVisibility(View.GONE);
        holder.imgbGotoVoiceRTC.setVisibility(View.GONE);
        holder.imgbGotoVideoRTC.setVisibility(View.GONE);
        holder.imgbGotoProfile.setVisibility(View.GONE);
        holder.tvMyStatDate.setVisibility(View.GONE);
        holder.edMyStatus.requestFocus();
        holder.butAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears an earlier pick, so if no new image arrives the save goes out without an
                // image.
                currfn="EMPTY";
                holder.imgPicStatus.setVisibility(View.VISIBLE);
                holder.imgPicStatus.setImageResource(R.mipmap.ic_noimage);
                currHolder=holder;
                if (mpff!=null) {
                    logger.info("SetEditNow.mpff NOT NULL. Editing=" + isEditingImage);
                    mpff.DoSelectImage();
                }
                else {
                    Toast.makeText(ctx, "Try again later...", Toast.LENGTH_LONG).show();
                    logger.info("SetEditNow.mpff NULL. Editing=" + isEditingImage);
                }
            }
        });
    }

    /**
     * The edit button toggles. Outside editing it calls SetEditNow; while editing it builds a
     * WargaStatus from MySelf's id, the typed text and currfn, sends it through mpff, uploads only
     * when an image was picked, then restores the viewing layout and clears isEditingImage.
     * onBindViewHolder shows this button only on the user's own row.
     */
    private void PrepareStatusEditing(final ViewHolder holder, final Warga friend){
        logger.info("PrepareStatusEditing.Editing="+isEditingImage);
        holder.imgbEditStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEditingImage){
                    if (mpff!=null){
                        WargaStatus ws=new WargaStatus();
                        ws.WargaId=Long.toString(MySelf.WarId);
                        ws.StatusText=holder.edMyStatus.getText().toString();
                        ws.StatusImage=currfn;
                        ws.Clean();
                        mpff.DoUpdateStatus(ws);
                        if (!currfn.equals("EMPTY")) mpff.UploadStatusImage();
                    }
                    holder.tvMyStat.setVisibility(View.VISIBLE);
                    holder.edMyStatus.setVisibility(View.GONE);
                    holder.imgbEditStatus.setImageResource(android.R.drawable.ic_menu_edit);
                    holder.butAddImage.setVisibility(View.GONE);
                    isEditingImage=false;
                }
                else
                    SetEditNow(holder);
            }
        });
    }

    /**
     * The close button fades the panel out and resets it to viewing. When an edit was in progress
     * it first clears isEditingImage and reloads the stored status and buttons, so the typed text
     * and picked image are not sent.
     */
    private void PrepareStatusClosing(final ViewHolder holder, final Warga friend){
        logger.info("PrepareStatusClosing.Editing="+isEditingImage);
        holder.imgbMyStatClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEditingImage) {
                    isEditingImage=false;
                    // isEditingImage must already be false here so PrepareStatus loads the stored
                    // image and PrepareDisplayStatusButtons shows the profile button again.
                    PrepareStatus(holder, friend);
                    PrepareDisplayStatusButtons(holder, friend);
                }
                DoAnimateFadeOut(holder);
                holder.imgbEditStatus.setTag("VIEWING");
                holder.tvMyStat.setVisibility(View.VISIBLE);
                holder.tvMyStatDate.setVisibility(View.VISIBLE);
                holder.edMyStatus.setVisibility(View.GONE);
                holder.imgbEditStatus.setImageResource(R.drawable.ic_mystatus);
                currfn="EMPTY";

            }
        });
    }

    /**
     * Wraps the code in a ReqResp inside bd and sends it as a broadcast with action
     * BCASTACTION_WARGAKITA; receivers read it back from the EXTRA_BROADCASTDATA extra.
     */
    private void BroadcastInfo(BroadcastData bd, String code){
        ReqResp rr = new ReqResp();
        rr.ReqCode=code;
        bd.SetRR(rr);
        Intent intent = new Intent();
        intent.setAction(Constant.BCASTACTION_WARGAKITA);
        intent.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
        ctx.sendBroadcast(intent);
    }

    /**
     * An avatar tap always refreshes the panel through PrepareStatus but opens and animates it
     * only when no edit is in progress. The first view of an unseen status marks it seen in Dbase
     * and, for another user's status, calls cfg.SetReadWarga and broadcasts
     * EVENT_REDRAWWARGA_UNREAD to the main activity. The chat, call and profile buttons and the
     * close and edit buttons are wired here too.
     */
    private void PrepareStatusViewing(final ViewHolder holder, final Warga friend, final int position) {
        logger.info("PrepareStatusViewing.Editing="+isEditingImage);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrepareStatus(holder,friend);
                if (isEditingImage) return;
                holder.butAddImage.setVisibility(View.GONE);
                holder.flMyStatus.setVisibility(View.VISIBLE);
                DoAnimateSlideDown(holder);
                // Runs once for each status: after MarkSeenWargaStatus later taps skip this block,
                // so the unread update is not repeated.
                if (!db.IsWargaStatusSeen(Long.toString(friend.WarId))){
                    logger.info("SetReadWarga.ID="+friend.WarId+",unread="+cfg.GetUnreadWarga());
                    if (MySelf.WarId!=friend.WarId){
                        cfg.SetReadWarga();
                        BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_MAIN);
                        BroadcastInfo(bd, Constant.EVENT_REDRAWWARGA_UNREAD);
                    }
                    db.MarkSeenWargaStatus(Long.toString(friend.WarId));
                }
            }
         });
        holder.imgbGotoChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mOnItemClickListener must be set before these buttons are tapped; unlike the row
                // click, they do not check for null.
                mOnItemClickListener.onItemClick(view, friend, position);
            }
        });
        holder.imgbGotoVoiceRTC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // IceIdentity tells the receiver which button was used; selection mode writes
                // CHECKED or UNCHECKED into the same field.
                friend.IceIdentity="VOICERTC";
                mOnItemClickListener.onItemClick(view, friend, position);
            }
        });
        holder.imgbGotoVideoRTC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                friend.IceIdentity="VIDEORTC";
                mOnItemClickListener.onItemClick(view, friend, position);
            }
        });
        holder.imgbGotoProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ctx must be an AppCompatActivity for this cast. In selection mode the button
                // does nothing, and WSD users get a toast instead of the details screen.
                if (!friend.Level.equals("WSD")) {
                    if (poklik)
                        ActivityFriendDetails.navigateEx((AppCompatActivity) ctx, view, friend, group);
                } else Toast.makeText(ctx, "This is WSD Sensor Device User.", Toast.LENGTH_LONG).show();
            }
        });
        PrepareDisplayStatusButtons(holder,friend);
        PrepareStatusClosing(holder,friend);
        PrepareStatusEditing(holder,friend);
    }

    /**
     * For other users all four action buttons show; on the own row chat and calls are hidden and
     * the profile button shows only when no edit is in progress.
     */
    private void PrepareDisplayStatusButtons(final ViewHolder holder, final Warga friend){
        logger.info("PrepareDisplayStatusButtons.Editing=" + isEditingImage);
        if (!MySelf.Email.equals(friend.Email)){
            logger.info("PrepareDisplayStatusButtons.Not Myself=" + isEditingImage);
            holder.imgbGotoChat.setVisibility(View.VISIBLE);
            holder.imgbGotoVoiceRTC.setVisibility(View.VISIBLE);
            holder.imgbGotoVideoRTC.setVisibility(View.VISIBLE);
            holder.imgbGotoProfile.setVisibility(View.VISIBLE);
        }
        else {
            logger.info("PrepareDisplayStatusButtons.Myself=" + isEditingImage);
            holder.imgbGotoChat.setVisibility(View.GONE);
            holder.imgbGotoVoiceRTC.setVisibility(View.GONE);
            holder.imgbGotoVideoRTC.setVisibility(View.GONE);
            if (!isEditingImage)
                holder.imgbGotoProfile.setVisibility(View.VISIBLE);
            else
                holder.imgbGotoProfile.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the panel from the stored status for this friend, or from the friend's full photo when
     * there is none. The new-status icon shows while the status is unseen, and for other users the
     * avatar also plays shake_long. While editing, the image box is only kept visible, so a picked
     * preview stays.
     */
    private void PrepareStatus(final ViewHolder holder, final Warga friend){
        logger.info("PrepareStatus.isEditing="+isEditingImage);
        WargaStatus ws=db.GetWargaStatusById(Long.toString(friend.WarId));
        if (ws!=null){
            if (db.IsWargaStatusSeen(Long.toString(friend.WarId))){
                holder.imgMyStat.setVisibility(View.GONE);
            }
            else {
                holder.imgMyStat.setVisibility(View.VISIBLE);
                if (MySelf.WarId!=friend.WarId) {
                    Animation am = AnimationUtils.loadAnimation(ctx, R.anim.shake_long);
                    holder.image.startAnimation(am);
                }
            }
            // Shows the stored date with a relative age, for example a status 3 hours old reads
            // "<date> - 3 hrs ago".
            holder.tvMyStatDate.setText(ws.StatusDate+" - "+getTimeAgo(ws.StatusDate));
            holder.tvMyStat.setText(ws.StatusText);
            if (!isEditingImage) {
                // An image name of 7 characters or fewer counts as no image and hides the box.
                if (ws.StatusImage != null && ws.StatusImage.length() > 7) {
                    logger.info("UIL.Retrieving Image Box=" + ws.StatusImage);
                    holder.imgPicStatus.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(imgwebaddr + ws.StatusImage, holder.imgPicStatus, optionsBox, imageListener);
                    // Tapping the box opens the image full screen as a remote image and passes the
                    // friend along.
                    holder.imgPicStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StartActivityFullImage(imgwebaddr + ws.StatusImage, false, friend);
                        }
                    });
                } else {
                    holder.imgPicStatus.setVisibility(View.GONE);
                }
            }
            else {
                holder.imgPicStatus.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Without a status the box falls back to the friend's Photo loaded without the "ppr_"
            // prefix the avatar uses.
            holder.imgMyStat.setVisibility(View.GONE);
            holder.tvMyStatDate.setVisibility(View.GONE);
            holder.tvMyStat.setText("no status for now...");
            if (!isEditingImage) {
                if (friend.Photo != null && friend.Photo.length() > 7) {
                    logger.info("UIL.Retrieving Image Box=" + friend.Photo);
                    holder.imgPicStatus.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(imgwebaddr + friend.Photo, holder.imgPicStatus, optionsBox, imageListener);
                    holder.imgPicStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StartActivityFullImage(imgwebaddr + friend.Photo, false, friend);
                        }
                    });
                } else {
                    holder.imgPicStatus.setVisibility(View.GONE);
                }
            }
            else {
                holder.imgPicStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches the adapter into selection mode; poklik is not set back to true anywhere in this
     * class.
     */
    public void SetPhotoClickDisabled(){
        poklik=false;
    }

    /**
     * Returning the position gives each row its own view type, so RecyclerView reuses a holder
     * only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Indexes the shown list, so positions from click callbacks stay valid after filtering.
     */
    public Warga getItem(int position) {
        return filtered_items.get(position);
    }

    /**
     * Slides a row in from the bottom the first time a position past lastPosition is reached;
     * scrolling back up does not replay it.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation aniSlide = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_bottom);
            viewToAnimate.startAnimation(aniSlide);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        // A null list passed to the constructor counts as empty.
        if (filtered_items != null)
            return filtered_items.size();
        else
            return 0;
    }

    /**
     * Notifies every guest adapter created so far, redraws the guest list held in tlvGuest, then
     * rebinds all rows, which builds new guest adapters for the rows that get bound.
     */
    public void InvalidateData() {
        Log.i("zenvavia", "FriendsListAdapater.InvalidateData()...");
        if (listGuestAdapter != null) {
            for (int i = 0; i < listGuestAdapter.size(); i++) {
                listGuestAdapter.get(i).notifyDataSetChanged();
            }
            if (tlvGuest!=null) {
                tlvGuest.invalidate();
                tlvGuest.refreshDrawableState();
            }
        }
        notifyDataSetChanged();
    }

    public void InvalidateDeleteGuest(){
        // tlvGuest must be non-null, which holds once at least one ViewHolder has been created.
        notifyDataSetChanged();
        tlvGuest.invalidate();
        tlvGuest.refreshDrawableState();
    }

    /**
     * Finds the guest whose UID and GuestToWargaId both match, puts the new guest in its place at
     * the end of that friend's list, and moves a copy of that friend to the top of the full list,
     * which then becomes the shown list. For example friends [A, B] with the guest under B give
     * [copy of B, A]. The guest must be present in the shown list and tlvGuest must be set.
     */
    public void InvalidateUpdateGuest(Guest guest){
        Log.i("zenvavia","FriendsListAdapater.InvalidateUpdateGuest()...");
        Warga friend = new Warga();
        int index = -1;
        for (int i=0; i<filtered_items.size(); i++){
            if (filtered_items.get(i).ListGuest!=null){
                for (int j=0; j<filtered_items.get(i).ListGuest.size(); j++){
                    if (filtered_items.get(i).ListGuest.get(j).UID.equals(guest.UID)&&
                            filtered_items.get(i).ListGuest.get(j).GuestToWargaId.equals(guest.GuestToWargaId)) {
                        // The updated guest is appended rather than put back at j, so its order
                        // within that friend's list changes.
                        filtered_items.get(i).ListGuest.remove(j);
                        filtered_items.get(i).ListGuest.add(guest);
                        friend.CopyWarga(filtered_items.get(i));
                        Log.i("zenvavia","InvalidateUpdateGuest().GuestToWargaId="+ filtered_items.get(i).ListGuest.get(j).GuestToWargaId);
                        Log.i("zenvavia","InvalidateUpdateGuest().UID="+ filtered_items.get(i).ListGuest.get(j).UID);
                        Log.i("zenvavia","InvalidateUpdateGuest().Status="+ filtered_items.get(i).ListGuest.get(j).GuestStatus);
                        index=i;
                        // break leaves only the guest loop; later friends are still scanned and
                        // the last match sets index.
                        break;
                    }
                }
            }
        }
        // Filter results hold the same Warga objects as original_items, so the friend found in a
        // filtered list is still found and removed here.
        original_items.remove(filtered_items.get(index));
        original_items.add(0, friend);
        filtered_items = original_items;
        notifyDataSetChanged();
        tlvGuest.invalidate();
        tlvGuest.refreshDrawableState();
    }

    // Maps the first letter of a name to the drawable id of its letter image
    private long SetLetterImageEx(String currName) {
        // An empty name returns 0, which the caller treats as no letter image; any first character
        // outside a to z, such as a digit or accented letter, gets letter_x.
        if (currName.length() <= 0) return 0;
        char cc = currName.charAt(0);
        long id = 0;
        switch (cc) {
            case 'a':
                id = R.drawable.letter_a;
                break;
            case 'b':
                id = R.drawable.letter_b;
                break;
            case 'c':
                id = R.drawable.letter_c;
                break;
            case 'd':
                id = R.drawable.letter_d;
                break;
            case 'e':
                id = R.drawable.letter_e;
                break;
            case 'f':
                id = R.drawable.letter_f;
                break;
            case 'g':
                id = R.drawable.letter_g;
                break;
            case 'h':
                id = R.drawable.letter_h;
                break;
            case 'i':
                id = R.drawable.letter_i;
                break;
            case 'j':
                id = R.drawable.letter_j;
                break;
            case 'k':
                id = R.drawable.letter_k;
                break;
            case 'l':
                id = R.drawable.letter_l;
                break;
            case 'm':
                id = R.drawable.letter_m;
                break;
            case 'n':
                id = R.drawable.letter_n;
                break;
            case 'o':
                id = R.drawable.letter_o;
                break;
            case 'p':
                id = R.drawable.letter_p;
                break;
            case 'q':
                id = R.drawable.letter_q;
                break;
            case 'r':
                id = R.drawable.letter_r;
                break;
            case 's':
                id = R.drawable.letter_s;
                break;
            case 't':
                id = R.drawable.letter_t;
                break;
            case 'u':
                id = R.drawable.letter_u;
                break;
            case 'v':
                id = R.drawable.letter_v;
                break;
            case 'w':
                id = R.drawable.letter_w;
                break;
            case 'x':
                id = R.drawable.letter_x;
                break;
            case 'y':
                id = R.drawable.letter_y;
                break;
            case 'z':
                id = R.drawable.letter_z;
                break;
            default:
                id = R.drawable.letter_x;
                break;
        }
        return id;
    }

    /**
     * Plays slide_down on the status panel; PrepareStatusViewing makes the panel visible just
     * before calling this.
     */
    private void DoAnimateSlideDown(final ViewHolder holder){
        Animation slideDown = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
        holder.flMyStatus.startAnimation(slideDown);
    }

    /**
     * Hides the avatar, then fades it from transparent to opaque over 5 seconds, making it visible
     * as the animation starts; fillAfter keeps the final alpha.
     */
    private void DoAnimateFadeIn(final ViewHolder holder){
        holder.image.setVisibility(View.GONE);
        AlphaAnimation fadein= new AlphaAnimation(0.0f , 1.0f ) ;
        fadein.setDuration(5000);
        fadein.setFillAfter(true);
        fadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                holder.image.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        holder.image.startAnimation(fadein);
    }

    /**
     * Makes sure the avatar is visible, fades the status panel from opaque to transparent over 500
     * ms and sets the panel GONE only when the animation ends, so it keeps its space during the
     * fade.
     */
    private void DoAnimateFadeOut(final ViewHolder holder){
        holder.image.setVisibility(View.VISIBLE);
        AlphaAnimation fadein= new AlphaAnimation(1.0f , 0.0f ) ;
        fadein.setDuration(500);
        fadein.setFillAfter(true);
        fadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.flMyStatus.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        holder.flMyStatus.startAnimation(fadein);
    }

    /**
     * Flips the desc tag and spins the new-status icon: a null tag becomes "1", "1" becomes "2"
     * and "2" becomes "1". The icon shrinks horizontally to zero over 250 ms and grows back over
     * 250 ms, and at the end the description shows fixed text for tag "1" or the address for tag
     * "2".
     */
    private void DoSetAnimation(final ViewHolder holder, final Warga friend){
        int is1or2=0;
        holder.desc.getTag();
        if (holder.desc.getTag()==null)
            is1or2=2;
        else
            if (holder.desc.getTag().equals("1"))
                is1or2=2;
            else
                is1or2=1;
        if (holder.desc.getTag()==null)
            is1or2=1;
        else
            if (holder.desc.getTag().equals("2"))
                is1or2=1;
        if (is1or2==1)
            holder.desc.setTag("1");
        else
            holder.desc.setTag("2");

        ObjectAnimator oa1 = ObjectAnimator.ofFloat(holder.imgMyStat, "scaleX", 1f, 0f);
        final ObjectAnimator oa2 = ObjectAnimator.ofFloat(holder.imgMyStat, "scaleX", 0f, 1f);
        oa1.setInterpolator(new DecelerateInterpolator());

        oa1.setDuration(250);
        oa2.setInterpolator(new AccelerateDecelerateInterpolator());
        oa1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                oa2.setDuration(250);
                oa2.start();
            }
        });
        oa1.start();
        // oa2 starts only from oa1's end callback, so this listener is attached before oa2 runs.
        oa2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (holder.desc.getTag().equals("1"))
                    holder.desc.setText("This is my status lorem ipsum dolor diapit kota komanado aabfjlak sjdhdh fkj selamat databg di sini");
                else
                    holder.desc.setText(friend.Address);
            }
        });
    }

    /**
     * Squashes the name horizontally to zero over 2 seconds and expands it back over 2 seconds,
     * chaining the second animator from the first one's end callback.
     */
    private void DoSetAnimationBack(ViewHolder holder){
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(holder.name, "scaleX", 1f, 0f);
        final ObjectAnimator oa2 = ObjectAnimator.ofFloat(holder.name, "scaleX", 0f, 1f);
        oa1.setInterpolator(new DecelerateInterpolator());

        oa1.setDuration(2000);
        oa2.setInterpolator(new AccelerateDecelerateInterpolator());
        oa1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                oa2.setDuration(2000);
                oa2.start();
            }
        });
        oa1.start();

    }

    /**
     * Turns a yyyy-MM-dd HH:mm:ss string into a phrase: under 1 min "just now", under 2 "a minute
     * ago", under 50 "N mins ago", under 90 "an hour ago", under 24 h "N hrs ago", under 48 h
     * "yesterday", else "N days ago". A string that fails to parse leaves time at 0 and reads
     * "just now", as does a future date. For example 7,500,000 ms gives 7,500,000 / 3,600,000 = 2,
     * "2 hrs ago".
     */
    private String getTimeAgo(String sdate) {
        long time=0;
        final String OLD_FORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.getDefault());
        try {
            Date d=sdf.parse(sdate);
            time=d.getTime();
        }
        catch (ParseException ex) {
            logger.info("getTimeAgo.error="+ex.toString());
            ex.printStackTrace();
        }

        // A time this large is returned as the original string instead of a phrase.
        if (time >= 10000000000000L) {
            return sdate;
        }

        long now = System.currentTimeMillis();
        if (time == 0) {
            return "just now";
        } else if (time > now || time <= 0) {
            return "just now";
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Integer division truncates, so 179,000 ms reads "2 mins ago".
            return diff / MINUTE_MILLIS + " mins ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hrs ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            return diff / DAY_MILLIS + " days ago";
        }
    }


    /**
     * Fades a loaded bitmap in over 500 ms only the first time its URI is shown, and only when the
     * view's tag still equals that URI. displayedImages is static and synchronized, shared by
     * every adapter and written from loader callbacks; entries are only added, never removed.
     */
    private static class ImageDisplayListener extends SimpleImageLoadingListener {
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                if (view.getTag() != null) {
                    if (view.getTag().equals(imageUri)) {
                        boolean firstDisplay = !displayedImages.contains(imageUri);
                        if (firstDisplay) {
                            FadeInBitmapDisplayer.animate(imageView, 500);
                            displayedImages.add(imageUri);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts ActivityShowFullImage with the image address, the local flag, the friend and
     * FORCE_ROTATE false as extras; no new-task flag is set, so ctx is expected to be an activity.
     */
    private void StartActivityFullImage(String Photo, boolean isLocal, Warga friend){
        Intent intent = new Intent(ctx, ActivityShowFullImage.class);
        intent.putExtra("Data", Photo);
        intent.putExtra("IsLocal", isLocal);
        intent.putExtra("Warga", friend);
        intent.putExtra("FORCE_ROTATE", false);
        ctx.startActivity(intent);
    }

}
