/*
 * Binds guest records to list rows, each showing name, purpose, number, creator, a relative time
 * and a status icon. A tap acts on the guest according to who taps it. The addressee, a group
 * admin or someone allowed to add guests for that group moves the guest from in, to acknowledged,
 * to out, then removed, with a confirmation dialog at each step. Anyone else gets a detail screen.
 * Confirmed steps write to Dbase, update the guest object and the shared values list, and refresh
 * this adapter and the parent FriendsListAdapter; ack and checkout also broadcast the guest.
 * Filtering replaces filtered_values, which backs getCount, getItem and getView, while values
 * stays the full list.
 */
package zenvavia.com.wargakita1.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenvavia.com.wargakita1.ActivityInputDialog;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.Warga;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GuestListAdapter extends ArrayAdapter<Guest> implements Filterable {

    private Context context=null;
    /**
     * Holds the caller's list reference itself, the same one handed to super, so removals made
     * here change the list the caller and the ArrayAdapter see.
     */
    private List<Guest> values=new ArrayList<Guest>();
    /**
     * Starts as the very same reference as values; after any filter run it is a separate list,
     * which is why DeleteValues compares identity before removing from it as well.
     */
    private List<Guest> filtered_values=new ArrayList<Guest>();
    /**
     * Parent adapter that is told about status changes and deletions; may be null, in which case
     * only this adapter refreshes.
     */
    private FriendsListAdapter paradapter=null;

    /**
     * Request code for both detail screens; the result is delivered to the hosting Activity's
     * onActivityResult, not to this adapter.
     */
    int ARESULT_DLGGUEST_CHGPHOTO=1975;
    int dheight,dwidth;
    int imgwidth=64;
    /**
     * Loaded once at construction and used by getView to decide blinking; SetListener and
     * DlgGuestDetail reload the profile on every tap instead.
     */
    Warga me;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * The context must be an Activity: it is cast here for display metrics and later for
     * startActivityForResult, and any other Context throws ClassCastException.
     */
    public GuestListAdapter(Context context, List<Guest> values, FriendsListAdapter fa)
    {
        super(context, R.layout.row_guest, values);
        this.context = context;
        this.values=values;
        this.filtered_values=values;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        dheight = displaymetrics.heightPixels;
        dwidth = displaymetrics.widthPixels;
        // Dividing by the double 6.5 makes this floating-point division, so a 1080 px wide screen
        // gives 166.15, truncated to 166.
        imgwidth=(int) ((double)(dwidth/6.5));
        this.paradapter=fa;

        me=new ConfigStorage(context).GetMyProfile();
    }
    @Override
    public int getCount() {
        return filtered_values.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public Guest getItem(int i) {
        return filtered_values.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so no row is recycled
        // and each row's listeners capture only their own guest.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView=inflater.inflate(R.layout.row_guest, parent, false);
        final Guest gu=filtered_values.get(position);
        TextView tv = rowView.findViewById(R.id.GuestName);
        TextView tvw = rowView.findViewById(R.id.tvGuestNo);

        TextView tvdate = rowView.findViewById(R.id.date);
        ImageButton img = rowView.findViewById(R.id.imgGuestStat);

        final LinearLayout lyt=rowView.findViewById(R.id.lyt_parent);

        LinearLayout lytGuest=rowView.findViewById(R.id.lytGuestRow);

        LinearLayout ll1=rowView.findViewById(R.id.llg1);
        LinearLayout ll2=rowView.findViewById(R.id.llg2);
        FrameLayout fl=rowView.findViewById(R.id.flStat);

        ConfigStorage conf=new ConfigStorage(context);
        // Night colors are applied only when auto-night is on and it is currently night; otherwise
        // the freshly inflated row keeps its layout colors, so no reset branch is needed.
        if ((conf.IsAutoNight() && conf.IsCurrentlyNight()))
        {
            lyt.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            tv.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            tvw.setTextColor(ContextCompat.getColor(context, R.color.grey_soft));
        }

        tv.setText(gu.GuestName + ", "+gu.GuestPurpose);
        tvdate.setText(getTimeAgo(gu.GuestDT));
        // Three independent checks; a status matching none of the constants leaves the image as
        // inflated.
        if (gu.GuestStatus.equals(Constant.GUEST_STATUS_IN))
            img.setImageResource(R.drawable.ic_guestin);
        if (gu.GuestStatus.equals(Constant.GUEST_STATUS_ACK))
            img.setImageResource(R.drawable.ic_guestack);
        if (gu.GuestStatus.equals(Constant.GUEST_STATUS_OUT))
            img.setImageResource(R.drawable.ic_guestout);

        tvw.setText(gu.GuestNumber+" by : "+gu.GuestCreator);

        // Blink the status icon for incoming guests addressed to me
        if (gu.GuestToWargaId.equals(me.WarId) && gu.GuestStatus.equals(Constant.GUEST_STATUS_IN))
        {
            // Fades from fully opaque to transparent in 1000 ms, then reverses, and repeats
            // indefinitely, so one full pulse takes about two seconds.
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(1000); //You can manage the blinking time with this parameter
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            img.startAnimation(anim);
        }
        else
            img.clearAnimation();

        // Five separate views route to the same handler, so tapping the name, date, icon, row body
        // or status frame behaves identically.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetListener(gu, lyt);
            }
        });
        tvdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetListener(gu, lyt);
            }
        });
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetListener(gu, lyt);
            }
        });
        lytGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetListener(gu, lyt);
            }
        });
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetListener(gu, lyt);
            }
        });
        return rowView;
    }
    private void SetListener(final Guest gu, View lyt)
    {


        ConfigStorage conf=new ConfigStorage(context);
        Dbase db=new Dbase(context);
        Warga me=conf.GetMyProfile();
        boolean isAdmin = db.IsMySelfCanAddGuestForThisGroup(gu.GuestGroupId);
        boolean isGroupAdmin = db.IsMySelfAdminForThisGroup(gu.GuestGroupId);
        Log.i("zenvavia", "onClick.GuestListAdapter().me.ID=" + me.WarId+",GuestToWargaId="+gu.GuestToWargaId);
        if (gu.GuestToWargaId.equals(me.WarId) || isGroupAdmin || isAdmin ) {

            if (gu.GuestStatus.equals(Constant.GUEST_STATUS_IN))
                AckGuest(gu);
            else if (gu.GuestStatus.equals(Constant.GUEST_STATUS_ACK)) {
                OutGuest(gu);
            }
            else {
                //status out
                RemoveGuest(gu.UID);
            }
        }
        else
        {
            // The Snackbar is shown first and the detail screen is then launched over it.
            Snackbar.make(lyt, "Show Guest Detail", Snackbar.LENGTH_SHORT).show();

            DlgGuestDetail(gu);


        }
    }
    /**
     * Scans values linearly by UID and stops at the first match. It stores netst in NetStatus and
     * refreshes both adapters. Callers have already set GuestStatus on that same object, since
     * filtered rows hold references taken from values. An empty list or an unknown UID changes
     * nothing.
     */
    private void UpdateValues(String uid, String netst)
    {
        if (values==null)
            return;
        if (values.size()<=0)
            return;
        for (int gc=0;gc<values.size();gc++)
        {
            if (values.get(gc).UID.equals(uid))
            {
                values.get(gc).NetStatus=netst;
                notifyDataSetChanged();
                if (paradapter!=null)
                {
                    paradapter.InvalidateUpdateGuest(values.get(gc));
                    Log.i("zenvavia", "Updating values.at=" + gc + ",to=" + netst );
                }
                return;
            }
        }

    }
    /**
     * Removes the first guest with this UID from values. When filtering has made filtered_values a
     * separate list, the same object is removed there too; when both names point to one list, the
     * single remove covers both. The parent is notified only if present.
     */
    private void DeleteValues(String uid)
    {
        if (values==null)
            return;
        if (values.size()<=0)
            return;
        for (int gc=0;gc<values.size();gc++)
        {
            if (values.get(gc).UID.equals(uid))
            {
                Guest removed=values.remove(gc);
                if (filtered_values!=values)
                    filtered_values.remove(removed);
                notifyDataSetChanged();
                if (paradapter!=null)
                {
                    paradapter.notifyDataSetChanged();
                    paradapter.InvalidateDeleteGuest();
                    Log.i("zenvavia", "DeleteValues.at=" + gc + ",guid=" +uid );
                }
                return;
            }
        }
    }
    /**
     * The ACK button persists the new status, stamps AckDT, marks the guest for resend, refreshes
     * the lists, then broadcasts. Show Detail opens the read-only screen instead.
     */
    private void AckGuest(final Guest gu)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Ack This Guest?");
        builder.setMessage("Acknowledge Guest Visit");
        builder.setCancelable(true);
        builder.setPositiveButton("ACK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                Dbase db=new Dbase(context);
                Log.i("zenvavia", "AckGuest().GuestId=" + gu.GuestId);

                Log.i("zenvavia", "AckGuest().UID=" + gu.UID);
                Log.i("zenvavia", "AckGuest().GuetName=" + gu.GuestName);
                db.UpdateGuest(gu.UID, Constant.GUEST_STATUS_ACK);
                gu.GuestStatus=Constant.GUEST_STATUS_ACK;
                // Uses the same pattern that getTimeAgo parses, so stored timestamps round-trip
                // through it.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = new Date();
                gu.AckDT=df.format(date);
                db.UpdateGuestResend(gu.UID);
                UpdateValues(gu.UID, Constant.GUEST_STATUS_ACK);
                BroadcastThis(Constant.RECEIVER_ACTIVITYID_MAIN, Constant.BROADCAST_NSDC_ACKGUEST, gu);
            }
        });
        builder.setNegativeButton("Show Detail", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                DlgGuestDetailReadOnly(gu);
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
    /**
     * Wraps the request code in a ReqResp inside BroadcastData addressed to destinationID,
     * attaches the guest under the key GUEST, and sends it with the app's shared action so
     * receivers can filter on it.
     */
    private void BroadcastThis(String destinationID, String reqresult, Guest gu)
    {
        BroadcastData bd=new BroadcastData(destinationID);
        ReqResp rr=new ReqResp();rr.ReqCode=reqresult;
        bd.SetRR(rr);
        Intent in=new Intent();in.setAction(Constant.BCASTACTION_WARGAKITA);
        in.putExtra(Constant.EXTRA_BROADCASTDATA,bd);
        in.putExtra("GUEST", gu);
        context.sendBroadcast(in);
    }

    /**
     * Mirrors AckGuest but moves the guest to OUT and stamps CheckOutDT; after this a tap on the
     * row leads to RemoveGuest.
     */
    private void OutGuest(final Guest gu)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Check Out This Guest?");
        builder.setMessage("Check Out Guest Visit");
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();

                Dbase db=new Dbase(context);
                db.UpdateGuest(gu.UID, Constant.GUEST_STATUS_OUT);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = new Date();
                gu.GuestStatus=Constant.GUEST_STATUS_OUT;
                gu.CheckOutDT=df.format(date);
                UpdateValues(gu.UID, Constant.GUEST_STATUS_OUT);
                db.UpdateGuestResend(gu.UID);
                BroadcastThis(Constant.RECEIVER_ACTIVITYID_MAIN, Constant.BROADCAST_NSDC_CHECKOUTGUEST, gu);
            }
        });
        builder.setNegativeButton("Show Detail", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                DlgGuestDetailReadOnly(gu);
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Deletes the database row first and then the in-memory entry, so both adapters refresh only
     * after storage has changed; Cancel does nothing.
     */
    private void RemoveGuest(final String guuid)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Remove This Guest?");
        builder.setMessage("Remove Guest from List");
        builder.setCancelable(true);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                Dbase db=new Dbase(context);
                db.RemoveGuest(guuid);
                DeleteValues(guuid);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * The derived values are 60000, 3600000 and 86400000 ms, all well inside int range.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * Parses the stored timestamp with the local-time pattern; on ParseException time stays 0,
     * which the range check below turns into a null result.
     */
    private String getTimeAgo(String bc) {
        String df="yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(df, Locale.getDefault());
        long time = 0;
        try {
            time = sdf.parse(bc).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Any parsed time at or above 10^13 ms is returned as the raw input string instead of a
        // relative phrase.
        if (time >= 10000000000000L)
            return bc;

        long now = System.currentTimeMillis();
        // Future timestamps and unparsed ones (time 0) return null rather than a negative or bogus
        // age.
        if ( time > now || time <= 0) {
            return null;
        }

        // TODO: localize
        final long diff = now - time;
        // Integer division truncates. For example, diff 125000 ms fails the first two checks and
        // gives 125000/60000 = 2, so "2 mins ago". 55 minutes gives "an hour ago", 30 hours gives
        // "yesterday", and 100 hours gives 360000000/86400000 = 4, so "4 days ago".
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " mins ago";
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
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     * Matching is a case-insensitive substring test on GuestName or GuestNumber, and an empty
     * query matches every guest. Each run scans the full values list, so editing the query never
     * narrows an earlier result.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence sequence) {
            String filterString = sequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            List<Guest> list = values;
            int count = list.size();
            final ArrayList<Guest> nlist =new ArrayList<>(count);
            String filterableString;
            String filterableString2;
            for (int i=0; i<count;i++) {
                filterableString = list.get(i).GuestName;
                filterableString2 = list.get(i).GuestNumber;
                if (filterableString.toLowerCase().contains(filterString) || filterableString2.toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }
            results.values = nlist;results.count = nlist.size();
            return results;
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence sequence, FilterResults results) {
            // Replaces filtered_values with a fresh list, which separates it from values from now
            // on.
            filtered_values = (List<Guest>) results.values;
            notifyDataSetChanged();
        }
    }
    /**
     * Opens ActivityInputDialog prefilled with the guest's fields. The photo is a local path for
     * outgoing guests and the stored photo otherwise, and USEPHOTO is set only when either photo
     * string is longer than 5 characters.
     */
    private void DlgGuestDetail( final Guest gu)
    {
        Intent in=new Intent(context, ActivityInputDialog.class);
        if (gu.WTo!= null)
            in.putExtra("TITLE", "Guest Information to " + gu.WTo.Name);
        else
            in.putExtra("TITLE", "Guest Information");
        in.putExtra("BUTSAVE_TEXT", "OK");
        in.putExtra("EDTXT1_TEXT", gu.GuestPersonalId);
        in.putExtra("EDTXT2_TEXT", gu.GuestName);
        in.putExtra("EDTXT3_TEXT", gu.GuestPurpose);
        in.putExtra("EDTXT4_TEXT", gu.GuestNumber);
        in.putExtra("RESULT_UID", gu.UID);

        // Exact, case-sensitive comparison with "YES"; any other value takes the remote-photo
        // branch.
        if (gu.IsOutgoing.equals("YES"))
            in.putExtra("GUEST_PHOTO_LOCAL",gu.GuestPhotoLocal);
        else
            in.putExtra("GUEST_PHOTO",gu.GuestPhoto);
        if ((gu.GuestPhoto != null && gu.GuestPhoto.length() > 5) || (gu.GuestPhotoLocal != null && gu.GuestPhotoLocal.length() > 5))
            in.putExtra("USEPHOTO", "USEPHOTO");

        in.putExtra("CB_ISADMIN", false);
        ConfigStorage cfg = new ConfigStorage(context);
        Warga me = cfg.GetMyProfile();
        Dbase db=new Dbase(context);
        // When my profile name differs from the guest's creator, ALWAYS_CANCEL is added for the
        // dialog activity to read.
        if (!gu.GuestCreator.equals(me.Name))
            in.putExtra("ALWAYS_CANCEL","TRUE");
        ((Activity)context).startActivityForResult(in, ARESULT_DLGGUEST_CHGPHOTO);

    }
    /**
     * Read-only variant: the save button reads CLOSE and cancel is hidden. USEPHOTO is always set,
     * whether or not a photo exists, and no creator check is made.
     */
    private void DlgGuestDetailReadOnly( final Guest gu)
    {
        Log.i("zenvavia", "DlgGuestDetailReadOnly.gu.IsOutgoing=" + gu.IsOutgoing);
        Intent in=new Intent(context, ActivityInputDialog.class);
        if (gu.WTo!= null)
            in.putExtra("TITLE", "Guest Information to " + gu.WTo.Name);
        else
            in.putExtra("TITLE", "Guest Information");
        in.putExtra("BUTSAVE_TEXT", "CLOSE");

        in.putExtra("BUTCANCEL_GONE", "YES");

        in.putExtra("EDTXT1_TEXT", gu.GuestPersonalId);
        in.putExtra("EDTXT2_TEXT", gu.GuestName);
        in.putExtra("EDTXT3_TEXT", gu.GuestPurpose);
        in.putExtra("EDTXT4_TEXT", gu.GuestNumber);
        in.putExtra("RESULT_UID", gu.UID);

        if (gu.IsOutgoing.equals("YES"))
            in.putExtra("GUEST_PHOTO_LOCAL",gu.GuestPhotoLocal);
        else
            in.putExtra("GUEST_PHOTO",gu.GuestPhoto);
        in.putExtra("USEPHOTO", "USEPHOTO");

        in.putExtra("CB_ISADMIN", false);
        ((Activity)context).startActivityForResult(in, ARESULT_DLGGUEST_CHGPHOTO);

    }
}
