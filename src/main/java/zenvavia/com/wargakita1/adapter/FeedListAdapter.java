/*
 * Binds a list of Feed posts to RecyclerView rows: the poster's avatar, a group header, the title,
 * styled text, a relative time and any attached image, PDF, video or office file. Each row's
 * buttons are wired to copy, delete, re-send, speak, discuss and share actions. The constructor
 * keeps the caller's list as both original_items and filtered_items. ItemFilter later replaces
 * filtered_items with a new list of matches, and only filtered_items is read by onBindViewHolder
 * and getItemCount. Incoming attachments are fetched remotely by file name, outgoing ones come
 * from the local file they were attached from, and downloads are handed to the main activity's
 * service.
 */
package zenvavia.com.wargakita1.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaychang.st.SimpleText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.ActivityChatDetails;
import zenvavia.com.wargakita1.ActivityFriendDetails;
import zenvavia.com.wargakita1.ActivityGroupInfo;
import zenvavia.com.wargakita1.ActivityMain;
import zenvavia.com.wargakita1.ActivityShowFullImage;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.MyUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.ViewHolder> {

    /**
     * Millisecond units used by getTimeAgo; DAY_MILLIS comes to 86,400,000, which still fits in an
     * int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * Base the sender's Photo file name is appended to in onBindViewHolder; the next two play the
     * same role for feed attachments and group photos.
     */
    private static String imgwebaddr = "https://www.media.example/nwargakita/warga_photo/";
    private static String imgwebaddr_feed = "https://www.media.example/nwargakita/group_file/";
    private static String imgwebaddr_groupphoto = "https://www.media.example/nwargakita/group_photo/";
    /**
     * Set once in the constructor and used by the file-opening methods to log the paths they
     * check.
     */
    private Logger logger = null;
    /**
     * Not assigned in this class; AdjustImageLayout divides dwidth to size its square image.
     */
    int dwidth;
    int dheight;

    /**
     * Shared loader for avatars, group photos and incoming image attachments, with caching set by
     * the option sets below.
     */
    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    /**
     * Round-cropped options, used for the sender avatar and the group photo.
     */
    DisplayImageOptions options;
    /**
     * Options without the circle displayer, for attachment images shown as plain boxes.
     */
    DisplayImageOptions optionsBox;
    /**
     * One ImageDisplayListener shared by every displayImage call this adapter makes.
     */
    private ImageLoadingListener imageListener = null;

    /**
     * Main activity whose service performs downloads; DownloadFile shows a toast instead when it
     * is null.
     */
    ActivityMain main;

    /**
     * Side of the square set by AdjustImageLayout, 64 until that method first runs.
     */
    int imgwidth = 64;

    /**
     * Fades an image in over 500 ms the first time its URI finishes loading; later loads of the
     * same URI, as when a reused row is bound again, show it at once.
     */
    private static class ImageDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so every adapter instance shares one record; the synchronized wrapper guards
         * each single call, and URIs are only ever added to it.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed load delivers no bitmap, so its URI is not recorded and a later successful
            // load can still fade in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row; it is an inner class because it
     * reads the adapter's ctx to apply night colours.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView photo;
        public ImageView photo_content;
        public ImageView bt_more;
        /**
         * bt_like is wired to SpeakThis and bt_comment to StartDiscuss in onBindViewHolder,
         * whatever their names suggest.
         */
        public ImageView bt_like;
        public ImageView bt_comment;
        public ImageView bt_share;
        public TextView text_name;
        public TextView text_content;
        public TextView text_date;
        public TextView tvTitle;
        public TextView tvGroupName;
        public ImageView imgStatus;
        public ImageView group_photo;
        public LinearLayout llGroupHead;
        public ProgressBar pbFeedDownload;
        public LinearLayout llShare;
        public LinearLayout llFeedRoot;
        public LinearLayout llFeedPoster;
        CardView cvFeed;

        public ViewHolder(View v) {
            super(v);
            photo = v.findViewById(R.id.photo);
            text_name = v.findViewById(R.id.text_name);
            bt_more = v.findViewById(R.id.bt_more);
            photo_content = v.findViewById(R.id.photo_content);
            bt_like = v.findViewById(R.id.bt_like);
            bt_comment = v.findViewById(R.id.bt_comment);
            bt_share = v.findViewById(R.id.bt_share);
            text_content = v.findViewById(R.id.text_content);
            text_date = v.findViewById(R.id.text_date);
            tvTitle = v.findViewById(R.id.tvFeedTitle);
            tvGroupName = v.findViewById(R.id.tvListFeedGroupName);
            imgStatus = v.findViewById(R.id.imgFeedStat);
            group_photo = v.findViewById(R.id.groupPhoto);
            llGroupHead = v.findViewById(R.id.llFeedListGroupHeader);
            pbFeedDownload = v.findViewById(R.id.pbFeedDownload);
            llShare = v.findViewById(R.id.llShare);

            // Night colours are chosen when the holder is created, not on each bind, so a reused
            // row keeps the scheme that was current when it was inflated. llFeedRoot, llFeedPoster
            // and cvFeed are looked up only here and stay null otherwise.
            ConfigStorage cs = new ConfigStorage(ctx);
            if (cs.IsAutoNight() && cs.IsCurrentlyNight()) {
                llFeedRoot = v.findViewById(R.id.llFeedRoot);
                llFeedPoster = v.findViewById(R.id.llFeedPoster);
                cvFeed = v.findViewById(R.id.cvFeed);

                llFeedRoot.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                llFeedPoster.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                cvFeed.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
                text_name.setTextColor(ContextCompat.getColor(ctx, R.color.cardview_light_background));
                tvTitle.setTextColor(ContextCompat.getColor(ctx, R.color.cardview_light_background));
                text_content.setTextColor(ContextCompat.getColor(ctx, R.color.cardview_light_background));
                text_date.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimaryLight));
            }
        }
    }

    /**
     * Context used for resources, dialogs and starting activities; the casts to AppCompatActivity
     * in the click handlers need it to be one.
     */
    private Context ctx;
    /**
     * Both lists are replaced in the constructor by the same caller-supplied object; these empty
     * starting lists are never used.
     */
    private List<Feed> original_items = new ArrayList<>();
    private List<Feed> filtered_items = new ArrayList<>();
    /**
     * One filter per adapter, handed out by getFilter.
     */
    private ItemFilter mFilter = new ItemFilter();


    /**
     * items is kept by reference as both lists, so removals made by ConfirmRemoveFeed also change
     * the caller's list, and no copy exists until a filter publishes.
     */
    public FeedListAdapter(ActivityMain am, Context context, List<Feed> items) {
        this.main = am;
        ctx = context;
        this.original_items = items;
        this.filtered_items = items;
        // Both option sets show the launcher icon while loading, on failure and for an empty URI,
        // and cache in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_launcher)
                .showStubImage(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .displayer(new CircleBitmapDisplayer())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        optionsBox = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_launcher)
                .showStubImage(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageListener = new ImageDisplayListener();
        // logger is always null at this point, so each adapter fetches its logger here once.
        if (logger == null) {
            logger = ALogger.getLogger(FeedListAdapter.class);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, since RecyclerView adds the view itself; the ViewHolder
        // constructor then applies night colours.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_feed, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Decodes an outgoing image from its URI string through MyUtils, returning null for the
     * "NOTHING" marker, for a null decode, or after an IOException is printed.
     */
    private Bitmap LoadPhoto(String sfn) {
        Uri uri;
        Bitmap bitmap = null;
        if (!sfn.equals("NOTHING")) {
            uri = Uri.parse(sfn);
            try {
                bitmap = MyUtils.GetCorrectlyOrientedImage(ctx.getApplicationContext(), uri, "URI");
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // fill data
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Holders are reused, so any view state set below may linger from the row's previous feed;
        // photo_content visibility and the header colour are reset first for that reason.
        final Feed feed = filtered_items.get(position);

        holder.photo_content.setVisibility(View.GONE);
        holder.llGroupHead.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorPrimaryLighter));

        // Matching feeds are shown as coming from a fixed support sender, with IsOutgoing forced
        // to NO so they take the incoming attachment branch below. Because && binds before ||,
        // FeedId "3" matches in any group.
        if ((feed.FeedGroupId.equals("99")) && (feed.FeedId.equals("1")) || (feed.FeedId.equals("3"))) {
            feed.IsOutgoing = "NO";
            Warga w = new Warga();
            w.Name = "App Support";
            w.Photo = "maker1.jpg";
            feed.WFrom = w;
        }

        if (feed.WFrom != null) {
            holder.text_name.setText(feed.WFrom.getName());
            if (feed.WFrom.Photo != null && feed.WFrom.Photo.length() > 7) {
                imageLoader.displayImage(imgwebaddr + feed.WFrom.Photo, holder.photo, options, imageListener);
            } else {
                String laddr = "drawable://" + Long.toString(SetLetterImageEx(feed.WFrom.Name.toLowerCase()));
                holder.photo.setTag(laddr);
                imageLoader.displayImage(laddr, holder.photo, options, imageListener);
            }

            // Posters in group "99" are not looked up; for others the sender is fetched from the
            // local database by Email, and nothing happens when no row matches.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!feed.FeedGroupId.equals("99")) {
                        Dbase dbase = new Dbase(ctx);
                        Warga wf = dbase.GetWargaByEmail(feed.WFrom.Email);
                        if (wf != null) {
                            ActivityFriendDetails.navigate((AppCompatActivity) ctx, v, wf);
                        }
                    }
                }
            });
        } else {
            holder.text_name.setText("Unknown");
        }
        // Scale type and progress bar are reset on each bind; a bar made visible by a download
        // click stays until the row is bound again.
        holder.photo_content.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.pbFeedDownload.setVisibility(View.GONE);
        holder.tvGroupName.setText(feed.FeedGroupName);
        holder.tvTitle.setText(feed.FeedTitle);
        SpannableString ss = null;
        // Boldify bolds text between asterisk pairs and, through Italicy, italicises text between
        // underscore pairs, shrinking the markers.
        ss = Boldify(feed.FeedText, true, "*");
        holder.text_content.setText(ss);
        // addLinks returns true when it found at least one link; the text is made selectable only
        // when none was found.
        if (Linkify.addLinks(holder.text_content, Linkify.ALL)) {
            holder.text_content.setTextIsSelectable(false);
        } else {
            holder.text_content.setTextIsSelectable(true);
        }
        // The font setting is read on every bind, so a change shows the next time a row is bound:
        // 18 sp when big, otherwise 14 sp.
        ConfigStorage cfg = new ConfigStorage(ctx);
        if (cfg.IsChatFontBig()) {
            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.text_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.text_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        holder.text_content.setLinkTextColor(ContextCompat.getColor(ctx, R.color.colorPrimaryLight));

        // CheckPoint feeds get a dark header and hide the share row; SOS gets a red header but
        // leaves llShare with whatever visibility it had; every other type shows the share row.
        if (feed.FeedType.equals("CheckPoint")) {
            holder.llGroupHead.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorPrimaryDark));
            holder.llShare.setVisibility(View.GONE);
        } else if (feed.FeedType.equals("SOS")) {
            holder.llGroupHead.setBackgroundColor(ContextCompat.getColor(ctx, R.color.redCP));
        } else {
            holder.llShare.setVisibility(View.VISIBLE);
        }

        // Feed file content
        if (feed.IsOutgoing.equals("NO")) {
            // Incoming attachments are fetched by FeedPhoto from the feed folder; a FeedPhoto that
            // is null or contains "null" keeps the content image hidden.
            if ((feed.FeedPhoto != null) && (!feed.FeedPhoto.contains("null"))) {
                holder.photo_content.setVisibility(View.VISIBLE);
                // Types are matched by substring in this order, so any MIME type containing
                // "image" takes this branch before the others are tried.
                if (feed.FeedFileType.contains("image")) {
                    // Tapping opens the full image by its remote address, flagged as not local.
                    imageLoader.displayImage(imgwebaddr_feed + feed.FeedPhoto, holder.photo_content, optionsBox, imageListener);
                    holder.photo_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StartActivityFullImage(imgwebaddr_feed + feed.FeedPhoto, false, feed);
                        }
                    });
                } else if (feed.FeedFileType.contains("application/pdf")) {
                    // Non-image files show their name under the title and an icon chosen by
                    // FileStatus; a tap opens the downloaded copy or starts a download.
                    holder.tvTitle.setText(feed.FeedTitle + "\n\nFile: " + feed.FeedPhoto);
                    holder.photo_content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (feed.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                        holder.photo_content.setImageResource(R.drawable.ic_pdf_ready);
                    } else {
                        holder.photo_content.setImageResource(R.drawable.ic_pdf_needdownload);
                    }
                    holder.photo_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // FileStatus is read when the tap happens, from the captured feed
                            // object, so a change made to that object after binding is seen here.
                            if (feed.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                                OpenPDFFile(feed.FeedLocalFile, feed.FeedFileType);
                            } else {
                                // Nothing in this handler hides the bar again; the reset at the
                                // next bind does.
                                holder.pbFeedDownload.setVisibility(View.VISIBLE);
                                DownloadFile(imgwebaddr_feed + feed.FeedPhoto, feed.UID, feed.FeedPhoto, feed.FeedFileType);
                            }
                        }
                    });
                } else if (feed.FeedFileType.contains("video")) {
                    holder.tvTitle.setText(feed.FeedTitle + "\n\nFile: " + feed.FeedPhoto);
                    holder.photo_content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (feed.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                        // BuildThumb returns null when no frame can be taken, and then the image
                        // view keeps whatever it showed before.
                        Bitmap bmp = BuildThumb(feed.FeedLocalFile);
                        if (bmp != null) {
                            holder.photo_content.setImageBitmap(bmp);
                        }
                    } else {
                        holder.photo_content.setImageResource(R.drawable.ic_video_needdownload);
                    }
                    holder.photo_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (feed.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                                OpenVideoFile(feed.FeedLocalFile, feed.FeedFileType);
                            } else {
                                holder.pbFeedDownload.setVisibility(View.VISIBLE);
                                DownloadFile(imgwebaddr_feed + feed.FeedPhoto, feed.UID, feed.FeedPhoto, feed.FeedFileType);
                            }
                        }
                    });
                } else if ((feed.FeedFileType.contains("excel")) ||
                        (feed.FeedFileType.contains("msword")) ||
                        (feed.FeedFileType.contains("officedocument.spreadsheetml.sheet")) ||
                        (feed.FeedFileType.contains("powerpoint")) ||
                        (feed.FeedFileType.contains("officedocument.wordprocessingml.document"))) {
                    holder.tvTitle.setText(feed.FeedTitle + "\n\nFile: " + feed.FeedPhoto);
                    holder.photo_content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (feed.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                        holder.photo_content.setImageResource(R.drawable.ic_ready_file);
                    } else {
                        holder.photo_content.setImageResource(R.drawable.ic_needdownload_file);
                    }
                    holder.photo_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (feed.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                                OpenPDFFile(feed.FeedLocalFile, feed.FeedFileType);
                            } else {
                                holder.pbFeedDownload.setVisibility(View.VISIBLE);
                                DownloadFile(imgwebaddr_feed + feed.FeedPhoto, feed.UID, feed.FeedPhoto, feed.FeedFileType);
                            }
                        }
                    });
                } else {
                    // Any other type with a file gets a generic icon and no new click handler from
                    // this bind.
                    holder.photo_content.setImageResource(R.drawable.ic_form_mail);
                }
            } else {
                holder.photo_content.setVisibility(View.GONE);
            }
        } else {
            // Outgoing
            if ((feed.FeedLocalFile != null) && (!feed.FeedLocalFile.contains("null"))) {
                // For outgoing feeds FeedLocalFile holds where the file was attached from: it is
                // parsed as a URI for images and used as a plain path for PDFs and videos. Without
                // a local file, photo_content stays hidden from the reset at the top.
                holder.photo_content.setVisibility(View.VISIBLE);
                if (feed.FeedFileType.contains("image")) {
                    Bitmap photo1 = LoadPhoto(feed.FeedLocalFile);
                    // A null from LoadPhoto clears photo_content.
                    holder.photo_content.setImageBitmap(photo1);
                    holder.photo_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StartActivityFullImage(feed.FeedLocalFile, true, feed);
                        }
                    });
                } else if (feed.FeedFileType.contains("application/pdf")) {
                    // The full local path appears under the title here, where incoming files show
                    // only FeedPhoto.
                    holder.tvTitle.setText(feed.FeedTitle + "\n\nFile: " + feed.FeedLocalFile);
                    holder.photo_content.setImageResource(R.drawable.ic_pdf_ready);
                    holder.photo_content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.photo_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OpenPDFFileOutgoing(feed.FeedLocalFile, feed.FeedFileType);
                        }
                    });
                } else if (feed.FeedFileType.contains("video")) {
                    holder.tvTitle.setText(feed.FeedTitle + "\n\nFile: " + feed.FeedPhoto);
                    holder.photo_content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // BuildThumbOutgoing takes the local path unchanged, without the external
                    // storage prefix BuildThumb adds.
                    Bitmap bmp = BuildThumbOutgoing(feed.FeedLocalFile);
                    if (bmp != null) {
                        holder.photo_content.setImageBitmap(bmp);
                    }
                    holder.photo_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opened only once downloaded, so the path is the download's, as
                            // for an incoming video.
                            if (feed.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                                OpenVideoFile(feed.FeedLocalFile, feed.FeedFileType);
                            } else {
                                holder.pbFeedDownload.setVisibility(View.VISIBLE);
                                DownloadFile(imgwebaddr_feed + feed.FeedPhoto, feed.UID, feed.FeedPhoto, feed.FeedFileType);
                            }
                        }
                    });
                } else {
                    holder.photo_content.setImageResource(R.drawable.ic_form_mail);
                }
            }
        }

        // Group "0" hides the header; a null FeedGroupId skips this block and leaves the header as
        // the previous bind set it.
        if (feed.FeedGroupId != null) {
            if (feed.FeedGroupId.equals("0")) {
                holder.llGroupHead.setVisibility(View.GONE);
            } else {
                holder.llGroupHead.setVisibility(View.VISIBLE);
                // A GroupPhoto of null or the text "null" loads nothing, so the group image keeps
                // its last content.
                if ((feed.GroupPhoto != null) && (!feed.GroupPhoto.equals("null"))) {
                    imageLoader.displayImage(imgwebaddr_groupphoto + feed.GroupPhoto, holder.group_photo, options, imageListener);
                }
                holder.group_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dbase dbase = new Dbase(ctx);
                        TGroup gp = dbase.GetGroupById(feed.FeedGroupId);
                        if (gp != null) {
                            ActivityGroupInfo.navigate((AppCompatActivity) ctx, view, gp, ActivityGroupInfo.MODE_READ);
                        }
                    }
                });
            }
        }

        // getTimeAgo returns null for an unparsable, future or non-positive time.
        holder.text_date.setText(getTimeAgo(feed.getDate()));

        // Only outgoing feeds show a delivery icon; a status other than these three keeps the icon
        // from the previous bind.
        if (feed.IsOutgoing.equals("YES")) {
            holder.imgStatus.setVisibility(View.VISIBLE);
            if (feed.FeedStatus.equals(MessageDetails.STATUS_DELIVERED)) {
                holder.imgStatus.setImageResource(R.drawable.ic_chat_sent);
            }
            if (feed.FeedStatus.equals(MessageDetails.STATUS_INPROGRESS)) {
                holder.imgStatus.setImageResource(R.drawable.ic_chat_sending);
            }
            if (feed.FeedStatus.equals(MessageDetails.STATUS_NOTDELIVERED_PERMANENT)) {
                holder.imgStatus.setImageResource(R.drawable.ic_chat_failed);
            }
        } else {
            holder.imgStatus.setVisibility(View.GONE);
        }

        // More Menu
        holder.bt_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the index captured at bind time and only passed along;
                // ConfirmRemoveFeed finds the feed by object, not by this index.
                PopMenuMore(view, feed, position);
            }
        });

        // Speak
        holder.bt_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Speaking...", Snackbar.LENGTH_SHORT).show();
                // SpeakThis only broadcasts the feed; the speaking is left to the receiver that
                // handles REQUEST_SPEAKFEED.
                SpeakThis(feed);
            }
        });

        // Discuss
        holder.bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Discuss...", Snackbar.LENGTH_SHORT).show();
                // Nothing opens when the feed's group is not in the local database.
                StartDiscuss(feed);
            }
        });

        // Share to Social Media
        holder.bt_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Share to Social Media", Snackbar.LENGTH_SHORT).show();
                // A non-null FeedLocalFile is attached as EXTRA_STREAM through Uri.parse, without
                // the external storage prefix that OpenPDFFile adds.
                ShareToSocMed("Group: " + feed.FeedGroupName + "\nTitle: " + feed.FeedTitle, feed.FeedText, feed.FeedLocalFile);
            }
        });
    }

    /**
     * Builds a video thumbnail from a path relative to external storage and draws the play icon
     * over it at alpha 150 of 255. The icon's top-left sits 32 px up and left of the centre, e.g.
     * at (224, 160) for a 512x384 frame. Returns null when the platform cannot extract a frame, as
     * for a missing file.
     */
    private Bitmap BuildThumb(String sfn) {
        File f = new File(Environment.getExternalStorageDirectory() + "/" + sfn);
        String spath = f.getAbsolutePath();
        Bitmap bplay = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_video_play);
        Bitmap fgBmp = ThumbnailUtils.createVideoThumbnail(spath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (fgBmp != null) {
            Paint paint = new Paint();
            paint.setAlpha(150);
            // The frame is copied onto a new bitmap of the same size and config, and the icon is
            // then drawn over that copy.
            Bitmap bmOverlay = Bitmap.createBitmap(fgBmp.getWidth(), fgBmp.getHeight(), fgBmp.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(fgBmp, 0, 0, null);
            canvas.drawBitmap(bplay, (fgBmp.getWidth() / 2) - 32, (fgBmp.getHeight() / 2) - 32, paint);
            return bmOverlay;
        } else {
            return null;
        }
    }

    /**
     * Same drawing as BuildThumb, but sfn is already a full path and is used unchanged.
     */
    private Bitmap BuildThumbOutgoing(String sfn) {
        String spath = sfn;
        Bitmap bplay = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_video_play);
        Bitmap fgBmp = ThumbnailUtils.createVideoThumbnail(spath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (fgBmp != null) {
            Paint paint = new Paint();
            paint.setAlpha(150);
            Bitmap bmOverlay = Bitmap.createBitmap(fgBmp.getWidth(), fgBmp.getHeight(), fgBmp.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(fgBmp, 0, 0, null);
            canvas.drawBitmap(bplay, (fgBmp.getWidth() / 2) - 32, (fgBmp.getHeight() / 2) - 32, paint);
            return bmOverlay;
        } else {
            return null;
        }
    }

    /**
     * Opens the group chat with this feed attached, but only when FeedGroupId names a group in the
     * local database.
     */
    private void StartDiscuss(Feed feed) {
        Intent intent = new Intent(ctx, ActivityChatDetails.class);
        Dbase dbase = new Dbase(ctx);
        TGroup group = dbase.GetGroupById(feed.FeedGroupId);
        if (group != null) {
            intent.putExtra(ActivityChatDetails.KEY_GROUP, group);
            intent.putExtra(ActivityChatDetails.KEY_FEED, feed);
            ctx.startActivity(intent);
        }
    }

    /**
     * Builds the overflow menu in code; the items share group 1 and are ordered by the third
     * argument, with Re-Send added only for a permanently failed feed.
     */
    private void PopMenuMore(final View v, Feed feed, final int actpos) {
        final Feed feedx = feed;
        PopupMenu popup = new PopupMenu(ctx, v);
        popup.getMenu().add(1, R.id.action_feed_more_ra, 1, "Report Abuse");
        popup.getMenu().add(1, R.id.action_feed_more_copy, 2, "Copy");
        popup.getMenu().add(1, R.id.action_feed_more_delete, 3, "Delete");
        if (feed.FeedStatus.equals(MessageDetails.STATUS_NOTDELIVERED_PERMANENT)) {
            popup.getMenu().add(1, R.id.action_feed_more_resend, 4, "Re-Send");
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true after any item marks the click as handled.
                switch (item.getItemId()) {
                    case R.id.action_feed_more_copy:
                        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("feed content", feedx.FeedText);
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(ctx, "Feed Text Copied.", Toast.LENGTH_LONG);
                        toast.show();
                        break;
                    case R.id.action_feed_more_ra:
                        Toast.makeText(v.getContext(), "Under Construction...", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.action_feed_more_resend:
                        Dbase dbase = new Dbase(ctx);
                        // The database call takes the feed's UID, and the in-memory status is then
                        // set to in progress so the full refresh shows the sending icon without
                        // reloading.
                        dbase.FeedTryAgain(feedx.UID);
                        feedx.FeedStatus = MessageDetails.STATUS_INPROGRESS;
                        notifyDataSetChanged();
                        break;
                    case R.id.action_feed_more_delete:
                        ConfirmRemoveFeed(feedx, actpos);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Makes iv a square of side dwidth / style and requests a new layout, e.g. dwidth 720 and
     * style 3 give 240 px; a style of 0 throws ArithmeticException.
     */
    private void AdjustImageLayout(ImageView iv, int style) {
        imgwidth = dwidth / style;
        iv.getLayoutParams().height = imgwidth;
        iv.getLayoutParams().width = imgwidth;
        iv.requestLayout();
    }

    /**
     * The feed is removed as an object from original_items, and from filtered_items when a search
     * has made that a list of its own.
     */
    private void ConfirmRemoveFeed(final Feed feedToRemove, final int actpos) {
        // Nothing changes unless YES is pressed; the database row is removed by FeedId before
        // either list is touched.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Delete Feed");
        builder.setMessage("Sure to delete Feed '" + feedToRemove.FeedTitle + "' ?");
        builder.setCancelable(true);
        builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Dbase dbase = new Dbase(ctx);
                        dbase.RemoveFeed(feedToRemove.FeedId);
                        original_items.remove(feedToRemove);
                        if (filtered_items != original_items) filtered_items.remove(feedToRemove);
                        // After the removal the head item is replaced by a fresh Feed filled
                        // through CopyFeed, at the same index 0; this step is skipped when the
                        // list is now empty.
                        if (original_items.size() > 0) {
                            Feed feed = new Feed();
                            feed.CopyFeed(original_items.get(0));
                            original_items.remove(0);
                            original_items.add(0, feed);
                        }
                        // A full refresh is used, so no per-item removal animation plays.
                        notifyDataSetChanged();
                    }
                });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void ShareToSocMed(String title, String content, String contentfp) {
        if (contentfp != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Kawalo Android App\n" + title + "\n\nContent :\n" + content);
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentfp));
            sendIntent.setType("image/*");
            ctx.startActivity(Intent.createChooser(sendIntent, "Share content via:"));
        } else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Kawalo Android App\n" + title + "\n\nContent :\n" + content);
            ctx.startActivity(Intent.createChooser(sendIntent, "Share content via:"));
        }
    }

    /**
     * Sends a broadcast with action BCASTACTION_WARGAKITA carrying a BroadcastData addressed to
     * the main activity's receiver id, the speak request code and the feed itself.
     */
    private void SpeakThis(Feed feed) {
        // Do Activity Broadcast
        BroadcastData bcd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_MAIN);
        ReqResp rr = new ReqResp();
        rr.ReqCode = Constant.REQUEST_SPEAKFEED;
        bcd.SetRR(rr);
        Intent intent = new Intent();
        intent.setAction(Constant.BCASTACTION_WARGAKITA);
        intent.putExtra(Constant.EXTRA_BROADCASTDATA, bcd);
        intent.putExtra(Constant.EXTRA_BROADCASTDATA_FEED, feed);
        ctx.sendBroadcast(intent);
    }

    /**
     * ActivityShowFullImage gets either a remote address or a local URI string, with IsLocal
     * telling which, and FORCE_ROTATE is always false from here.
     */
    private void StartActivityFullImage(String sfn, boolean localfile, Feed feed) {
        Intent a = new Intent(ctx, ActivityShowFullImage.class);
        a.putExtra("Data", sfn);
        a.putExtra("IsLocal", localfile);
        a.putExtra("FORCE_ROTATE", false);
        a.putExtra("Feed", feed);
        ctx.startActivity(a);
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, which is the original list until a filter publishes.
        if (filtered_items != null) {
            return filtered_items.size();
        } else {
            return 0;
        }
    }

    private void OpenVideoFile(String spath, String ftype) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + spath);
            File newFile = new File(file.getAbsolutePath());
            // A missing file shows a toast and opens nothing.
            if (!newFile.exists()) {
                logger.info("OpenVideoFile().N.NOT EXIST=" + newFile.getAbsolutePath());
                Toast.makeText(ctx, "Open File Failed. Try open it from your Explorer App", Toast.LENGTH_LONG).show();
                return;
            }
            logger.info("OpenVideoFile().N.EXIST=" + newFile.getAbsolutePath());
            logger.info("OpenVideoFile().N.ABOVE=" + newFile.getName());
            // The authority must match the provider declared for this app and the file must lie
            // under a path it exposes, or getUriForFile throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(
                    ctx,
                    "zenvavia.com.wargakita1.provider",
                    newFile);

            intent = new Intent(Intent.ACTION_VIEW);
            logger.info("OpenVideoFile().uri=" + contentUri.toString());
            intent.setDataAndType(contentUri, "video/*");
            // The read grant lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The viewer is started directly, without a chooser; when no app handles the type the
            // catch shows a toast.
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
            }
        } else {
            logger.info("OpenVideoFile().spath=" + spath);
            File file = new File(Environment.getExternalStorageDirectory() + "/" + spath);
            logger.info("OpenVideoFile().file=" + file.getAbsolutePath());
            if (!file.exists()) {
                logger.info("OpenVideoFile().N.NOT EXIST=" + file.getAbsolutePath());
                Toast.makeText(ctx, "Open File Failed. Try open it from your Explorer App", Toast.LENGTH_LONG).show();
                return;
            }
            logger.info("OpenVideoFile().N.EXIST=" + file.getAbsolutePath());
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "video/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intentChooser = Intent.createChooser(intent, "Open File");
            try {
                ctx.startActivity(intentChooser);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same steps as OpenVideoFile for a downloaded document, except that ftype is sent as the MIME
     * type, which lets office files open through this method too.
     */
    private void OpenPDFFile(String spath, String ftype) {
        Intent intent;
        logger.info("OpenPDFFile().spath=" + spath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + spath);
            File newFile = new File(file.getAbsolutePath());
            if (!newFile.exists()) {
                logger.info("OpenPDFFile().N.NOT EXIST=" + newFile.getAbsolutePath());
                Toast.makeText(ctx, "Open File Failed. Try open it from your Explorer App", Toast.LENGTH_LONG).show();
                return;
            }
            logger.info("OpenPDFFile().N.EXIST=" + newFile.getAbsolutePath());
            logger.info("OpenPDFFile().N.ABOVE=" + newFile.getName());
            Uri contentUri = FileProvider.getUriForFile(
                    ctx,
                    "zenvavia.com.wargakita1.provider",
                    newFile);

            intent = new Intent(Intent.ACTION_VIEW);
            logger.info("OpenPDFFile().uri=" + contentUri.toString());
            intent.setDataAndType(contentUri, ftype);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
            }
        } else {
            File file = new File(Environment.getExternalStorageDirectory() + "/" + spath);
            if (!file.exists()) {
                logger.info("OpenPDFFile().NOT EXIST=" + file.getAbsolutePath());
                Toast.makeText(ctx, "Open File Failed. Try open it from your Explorer App", Toast.LENGTH_LONG).show();
                return;
            }
            logger.info("OpenPDFFile().EXIST=" + file.getAbsolutePath());
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), ftype);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intentChooser = Intent.createChooser(intent, "Open File");
            try {
                ctx.startActivity(intentChooser);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same steps as OpenPDFFile, except that spath is the full path the file was attached from.
     */
    private void OpenPDFFileOutgoing(String spath, String ftype) {
        Intent intent;
        // Log lines keep the OpenPDFFile prefix, so both methods appear under one name in the log.
        logger.info("OpenPDFFile().spath=" + spath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // spath is taken as the whole path, with no external storage prefix.
            File file = new File(spath);
            File newFile = new File(file.getAbsolutePath());
            if (!newFile.exists()) {
                logger.info("OpenPDFFile().N.NOT EXIST=" + newFile.getAbsolutePath());
                Toast.makeText(ctx, "Open File Failed. Try open it from your Explorer App", Toast.LENGTH_LONG).show();
                return;
            }
            logger.info("OpenPDFFile().N.EXIST=" + newFile.getAbsolutePath());
            logger.info("OpenPDFFile().N.ABOVE=" + newFile.getName());
            Uri contentUri = FileProvider.getUriForFile(
                    ctx,
                    "zenvavia.com.wargakita1.provider",
                    newFile);

            intent = new Intent(Intent.ACTION_VIEW);
            logger.info("OpenPDFFile().uri=" + contentUri.toString());
            intent.setDataAndType(contentUri, ftype);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
            }
        } else {
            File file = new File(spath);
            if (!file.exists()) {
                logger.info("OpenPDFFile().NOT EXIST=" + file.getAbsolutePath());
                Toast.makeText(ctx, "Open File Failed. Try open it from your Explorer App", Toast.LENGTH_LONG).show();
                return;
            }
            logger.info("OpenPDFFile().EXIST=" + file.getAbsolutePath());
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), ftype);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intentChooser = Intent.createChooser(intent, "Open File");
            try {
                ctx.startActivity(intentChooser);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hands the download to the main activity's service with REQUEST_DOWNLOAD_FEED, keyed by the
     * feed UID; without the activity only a toast is shown.
     */
    private void DownloadFile(String url, String messageuid, String fileName, String ftype) {
        if (main != null) {
            main.MyService.DownloadFile(url, messageuid, fileName, Constant.REQUEST_DOWNLOAD_FEED, ftype);
        } else {
            Toast.makeText(ctx, "Try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a SimpleText that bolds the text between asterisk pairs; onBindViewHolder uses
     * Boldify instead.
     */
    private SimpleText BoldifyAndItalic(String stext) {
        SimpleText st = SimpleText.from(stext).between("*", "*").bold();
        return st;
    }

    /**
     * Styles text between each pair of ks markers and hides the markers. Positions come from
     * stext, which is never changed, and each marker is overwritten by a single space, so lengths
     * stay equal and the same indices fit ssb. E.g. "a *b* c" pairs at 2 and 4: both become
     * spaces, 2..4 is bold, and each space is shrunk to a tenth. An unpaired last marker stays as
     * it is.
     */
    private SpannableString Boldify(String scontent, boolean withRelativeSizeSpan, String ks) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(scontent);
        String stext = scontent;
        int ni = 0;
        boolean paired = false;
        int is = 0;
        int is2 = 0;

        if (stext.indexOf(ks, 0) >= 0) {
            // ni++ after each hit moves the search past the marker just found, so each marker is
            // used once and the loop ends when indexOf returns -1.
            while ((ni = stext.indexOf(ks, ni)) >= 0) {
                if ((ni >= 0) && (ni < stext.length())) {
                    if (!paired) {
                        is = ni;
                        paired = true;
                    } else {
                        is2 = ni;
                        paired = false;
                        StyleSpan s = null;
                        // sks is the marker's own character, so with ks "*" the span is bold and
                        // with "_" it is italic.
                        String sks = stext.substring(is, is + 1);
                        if (sks.equals("*")) {
                            s = new StyleSpan(Typeface.BOLD);
                        }
                        if (sks.equals("_")) {
                            s = new StyleSpan(Typeface.ITALIC);
                        }
                        ssb.replace(is, is + 1, " ");
                        ssb.replace(is2, is2 + 1, " ");
                        // The span runs from the opening marker up to, not including, the closing
                        // one; INCLUSIVE_INCLUSIVE lets text later inserted at either edge take
                        // the style too.
                        ssb.setSpan(s, is, is2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        // shrink the blanked-out markers
                        if ((stext.length() > 0) && (is >= 0) && (is2 <= stext.length())) {
                            RelativeSizeSpan rsp = new RelativeSizeSpan((float) 0.10);
                            ssb.setSpan(rsp, is, is + 1, 0);
                            rsp = new RelativeSizeSpan((float) 0.10);
                            ssb.setSpan(rsp, is2, is2 + 1, 0);
                        }
                    }
                }
                ni++;
            }
        } else {
            // IF NO BOLD SPAN THEN CHECK FOR ITALIC SPAN
            Italicy(stext, ssb, "_");
            return new SpannableString(ssb);
        }
        // Italicy's return value is dropped here; its effect is the spans it adds to ssb.
        Italicy(stext, ssb, "_");
        SpannableString ss = new SpannableString(ssb);
        return ss;
    }

    /**
     * Adds spans for pairs of ks markers straight to ssb, as Boldify does, but leaves the markers
     * in place and only shrinks them. Null text or text under two characters is returned unstyled.
     * Positions come from scontent, which Boldify passes unchanged, so they line up with ssb
     * because Boldify swapped each marker one for one.
     */
    private SpannableString Italicy(String scontent, SpannableStringBuilder ssb, String ks) {
        if (scontent != null) {
            if (scontent.length() < 2) {
                return new SpannableString(ssb);
            }
        } else {
            return new SpannableString(ssb);
        }
        String stext = scontent;
        int ni = 0;
        boolean paired = false;
        int is = 0;
        int is2 = 0;

        if (stext.indexOf(ks, 0) >= 0) {
            while ((ni = stext.indexOf(ks, ni)) >= 0) {
                if ((ni >= 0) && (ni < stext.length())) {
                    if (!paired) {
                        is = ni;
                        paired = true;
                    } else {
                        is2 = ni;
                        paired = false;
                        StyleSpan s = null;
                        String sks = stext.substring(is, is + 1);
                        if (sks.equals("*")) {
                            s = new StyleSpan(Typeface.BOLD);
                        }
                        if (sks.equals("_")) {
                            s = new StyleSpan(Typeface.ITALIC);
                        }

                        // The markers stay visible at a tenth of the size, around the styled text
                        // between them.
                        ssb.setSpan(s, is, is2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        if ((stext.length() > 0) && (is >= 0) && (is2 <= stext.length())) {
                            RelativeSizeSpan rsp = new RelativeSizeSpan((float) 0.10);
                            ssb.setSpan(rsp, is, is + 1, 0);
                            rsp = new RelativeSizeSpan((float) 0.10);
                            ssb.setSpan(rsp, is2, is2 + 1, 0);
                        }
                    }
                }
                ni++;
            }
        } else {
            return new SpannableString(ssb);
        }

        SpannableString ss = new SpannableString(ssb);
        return ss;
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" string, read in the default locale and time zone, into a
     * phrase such as "3 hours ago". An unparsable string leaves time at 0, which returns null just
     * like a future time.
     */
    private String getTimeAgo(String sTime) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long time = 0;
        try {
            time = sdf.parse(sTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parsed time at or above this bound is returned as the original text.
        if (time >= 10000000000000L) {
            return sTime;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return null;
        }

        // TODO: localize
        final long diff = now - time;
        // Cuts worked through with integer division: 30 s gives "just now", 90 s "a minute ago",
        // 45 min "45 minutes ago", 75 min "an hour ago", 5 h "5 hours ago", 30 h "yesterday" and
        // 100 h "4 days ago"; from 90 to 119 minutes the hour division gives "1 hours ago".
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            return diff / DAY_MILLIS + " days ago";
        }
    }

    /**
     * Returns the single ItemFilter created with the adapter.
     */
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Searches original_items case-insensitively in FeedTitle and FeedText and replaces
     * filtered_items with the matches. Filter runs performFiltering on a worker thread and
     * publishResults on the UI thread, so the list swap and refresh happen on the UI thread.
     */
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // toLowerCase uses the default locale here and below; an empty constraint matches
            // every feed.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<Feed> list = original_items;

            // A null list yields null results, which publishResults skips.
            if (list == null) {
                return null;
            }

            int count = list.size();
            // A new list each time, so after the first filter filtered_items is a separate object
            // from original_items, which ConfirmRemoveFeed checks by identity.
            final ArrayList<Feed> nlist = new ArrayList<>(count);

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).FeedTitle.toLowerCase().contains(filterString) || (list.get(i).FeedText.toLowerCase().contains(filterString))) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                // Unchecked cast; values is always the ArrayList built in performFiltering.
                filtered_items = (List<Feed>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it changes whenever items move.
        return i;
    }

    // Drawable resource id of the letter avatar for the name's first character
    private long SetLetterImageEx(String name) {
        if (name.length() <= 0)
            return 0;
        // Only the first character counts and the cases are lower case, so callers lower-case the
        // name first, e.g. "bravo" gives letter_b.
        char c = name.charAt(0);
        switch (c) {
            case 'a':
                return R.drawable.letter_a;
            case 'b':
                return R.drawable.letter_b;
            case 'c':
                return R.drawable.letter_c;
            case 'd':
                return R.drawable.letter_d;
            case 'e':
                return R.drawable.letter_e;
            case 'f':
                return R.drawable.letter_f;
            case 'g':
                return R.drawable.letter_g;
            case 'h':
                return R.drawable.letter_h;
            case 'i':
                return R.drawable.letter_i;
            case 'j':
                return R.drawable.letter_j;
            case 'k':
                return R.drawable.letter_k;
            case 'l':
                return R.drawable.letter_l;
            case 'm':
                return R.drawable.letter_m;
            case 'n':
                return R.drawable.letter_n;
            case 'o':
                return R.drawable.letter_o;
            case 'p':
                return R.drawable.letter_p;
            case 'q':
                return R.drawable.letter_q;
            case 'r':
                return R.drawable.letter_r;
            case 's':
                return R.drawable.letter_s;
            case 't':
                return R.drawable.letter_t;
            case 'u':
                return R.drawable.letter_u;
            case 'v':
                return R.drawable.letter_v;
            case 'w':
                return R.drawable.letter_w;
            case 'x':
                return R.drawable.letter_x;
            case 'y':
                return R.drawable.letter_y;
            case 'z':
                return R.drawable.letter_z;
            // Digits, other letters and symbols fall back to letter_x.
            default:
                return R.drawable.letter_x;
        }
    }

}
