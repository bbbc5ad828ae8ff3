/*
 * Fills a list of checkpoint rows, each showing the checkpoint name with the last user who checked
 * it, its description, and how long ago the last check was. The constructor reads the screen size
 * and the user's profile from ConfigStorage, so it needs an Activity context. getView builds each
 * row from values and, for every row except the last, compares its LastCheck with the next row's
 * to show the time taken between the two checks. getTimeAgo gives the age against the device
 * clock, and GetTrackTime gives the interval between two timestamps in localized units.
 */
package zenvavia.com.wargakita1.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.model.CheckPoint;
import zenvavia.com.wargakita1.model.Warga;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CheckPointListAdapter extends ArrayAdapter<CheckPoint> {
    private Context context;
    private List<CheckPoint> values = new ArrayList<CheckPoint>();
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    int imgwidth = 64;
    public boolean isrefresh = false;
    int dwidth, dheight;
    Warga me;

    /**
     * The cast to Activity throws a ClassCastException for any other Context. imgwidth is the
     * screen width divided by 6.5, so a 1080-pixel-wide screen gives 166.
     */
    public CheckPointListAdapter(Context context, List<CheckPoint> values) {
        super(context, R.layout.row_checkpoint, values);
        this.context=context;
        this.values = values;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        dheight = dm.heightPixels;
        dwidth = dm.widthPixels;
        imgwidth = (int)(dwidth/6.5);

        ConfigStorage cfg = new ConfigStorage(context);
        me = cfg.GetMyProfile();
    }

    /**
     * Inflates a new row on every call and ignores convertView, so no row view is reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.row_checkpoint, parent, false);
        CheckPoint warga = values.get(position);

        TextView tvDateTime = rowView.findViewById(R.id.tvCPDT);
        ImageView imgGuestStatus = rowView.findViewById(R.id.imgGuestStat);
        LinearLayout lyt_parent = rowView.findViewById(R.id.lyt_parent);
        TextView tvCPTitle  = rowView.findViewById(R.id.tvCPTitle);

        TextView tvCPZone  = rowView.findViewById(R.id.tvCPZone);

        String title = warga.ChkPointName + " ("+warga.LastCheckUserName+")";
        tvCPTitle.setText(title);
        tvCPZone.setText(warga. ChkPointDesc);
        tvDateTime.setText(getTimeAgo(warga.LastCheck));


        // The last row has no following entry to compare with, so it shows only its age. Other
        // rows append the travel time from the next row's LastCheck to this row's, and a null age
        // becomes an empty string so the text starts with the separator.
        if (position+1 >= values.size()) {
            tvDateTime.setText(getTimeAgo(warga.LastCheck));
        }
        else {
            String strTime = context.getString(R.string.travel_time);

            String timeAgo = getTimeAgo(warga.LastCheck);
            tvDateTime.setText((timeAgo != null ? timeAgo : "") + " - " +strTime + " " + GetTrackTime(values.get(position+1).LastCheck, values.get(position).LastCheck));
        }

        return rowView;
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss string in the device time zone and buckets its age against the
     * current time. A string that fails to parse leaves time at 0, which returns null, as does any
     * future time. Example: 75 minutes ago is under 90 minutes and gives "an hour ago", 49 minutes
     * gives "49 mins ago", and 30 hours gives "yesterday".
     */
    private String getTimeAgo(String createdAt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long time = 0;
        try {
            time = sdf.parse(createdAt).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // values too large for a millisecond timestamp are shown unchanged
        if (time >= 10000000000000L) {
            return createdAt;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return null;
        }

        final long diff = now - time;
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

    private String ToIndoDate(String date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date last;
        try {
            last = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            last = null;
        }

        SimpleDateFormat sm = new SimpleDateFormat("EEE, d MMM ''yy HH:mm");

        return sm.format(last);

    }

    /**
     * Returns the interval from recordsDateTime to mydateTime. Both are parsed as yyyy-MM-dd
     * HH:mm:ss at the same fixed GMT+7 offset, so the difference does not depend on the device
     * zone. If either string fails to parse, the raw recordsDateTime is returned.
     */
    public String GetTrackTime(String recordsDateTime, String mydateTime)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault());

        Date last = null;
        Date now = null;

        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            TimeZone tz = TimeZone.getTimeZone("GMT+7");
            sdf.setTimeZone(tz);

            last = sdf.parse(recordsDateTime);
            now = sdf.parse(mydateTime);

            sdf.format(last);
        } catch (ParseException e) {
            e.printStackTrace();
            return recordsDateTime;
        }

        // Whole days come first, and under one day the difference is tried as whole hours, then
        // whole minutes. Example: 10:00:00 to 12:30:00 is 2 hours, which is above 1, so the result
        // is "2 " plus travel_hours. A gap of 1 hour 20 minutes is 1 hour, which is not above 1,
        // so it falls through to "80 " plus travel_minutes. Under a minute gives travel_now, and a
        // day or more gives travel_long.
        int days = (int) ((now.getTime() - last.getTime()) / DAY_MILLIS);

        if (days == 0) {
            days = (int) (now.getTime() - last.getTime()) / HOUR_MILLIS;
            if (days > 1)
                return Integer.toString(days)+" "+context.getString(R.string.travel_hours);

            days = (int) (now.getTime() - last.getTime()) / MINUTE_MILLIS;
            if (days > 0 )
                return Integer.toString(days)+" "+context.getString(R.string.travel_minutes);

            return context.getString(R.string.travel_now);
        } else if (days > 30)
        {
            return context.getString(R.string.travel_long);
        }
        else
        {
            return context.getString(R.string.travel_long);
        }
    }
}
