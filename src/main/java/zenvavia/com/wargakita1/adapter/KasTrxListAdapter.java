/*
 * Shows each cash transaction as a list row with its description, a grouped amount tagged "(D)" or
 * "(C)", a direction icon and a reformatted date. Tapping the description, amount, date or icon
 * opens ActivityInputDialog in read-only mode, filled from that row's transaction. While isrefresh
 * is true, drawing the last position passes that transaction's Balance to the owning ActivityKas
 * through SetBalance. The context must be an Activity, because the constructor reads screen
 * metrics through it and ShowKasTrx starts the detail dialog from it.
 */
package zenvavia.com.wargakita1.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenvavia.com.wargakita1.ActivityInputDialog;
import zenvavia.com.wargakita1.ActivityKas;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.model.KasTrx;
import zenvavia.com.wargakita1.model.Warga;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KasTrxListAdapter extends ArrayAdapter<KasTrx> {
    /**
     * Millisecond units used only by getTimeAgo to bucket elapsed time.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    private Context context = null;
    int dheight;
    int dwidth;

    /**
     * The same list handed to the superclass, so a getView position indexes both alike.
     */
    private List<KasTrx> values = new ArrayList<>();
    Warga me;
    private ActivityKas parentKas = null;
    int imgwidth = 64;
    /**
     * Set by the caller; only while it is true does rendering the last row update the shown
     * balance.
     */
    public boolean isrefresh=false;
    public KasTrxListAdapter(Context context, ActivityKas parentKas, List<KasTrx> objects) {
        super(context, R.layout.row_kastrx, objects);
        this.context = context;
        this.values = objects;
        this.parentKas = parentKas;


        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dheight = displayMetrics.heightPixels;
        dwidth = displayMetrics.widthPixels;
        // Width is divided by 6.5 and truncated, so a 1080 px wide screen gives 166.
        imgwidth = (int) ((double)dwidth/6.5);
        // Loads the current user's profile once, when the adapter is built.
        ConfigStorage chs = new ConfigStorage(context); me = chs.GetMyProfile();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call inflates a new row and attaches new listeners.
        View rowView = inflater.inflate(R.layout.row_kastrx, parent, false);
        final KasTrx kx = values.get(position);
        TextView tvDate = rowView.findViewById(R.id.date);
        ImageView imgGuest = rowView.findViewById(R.id.imgGuestStat);
        LinearLayout lyt_kasparent= rowView.findViewById(R.id.lyt_kasparent);

        TextView tvKasAmount = rowView.findViewById(R.id.tvTrxValue);
        TextView tvKasDescr = rowView.findViewById(R.id.tvTrxDescr);

        tvKasDescr.setText(kx.KasTrxDesc);
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        // Amounts are numeric strings, and a credit of "0" marks a debit row. Integer.parseInt
        // throws on text that is not a whole number within int range. The pattern groups digits,
        // so 1500000 shows as 1,500,000 with the locale's separator.
        if (kx.KasTrxCredit.equals("0")){//debit
            tvKasAmount.setText(decimalFormat.format(Integer.parseInt(kx.KasTrxDebit)) + " (D)");
        }else{ //credit
            tvKasAmount.setText(decimalFormat.format(Integer.parseInt(kx.KasTrxCredit)) + " (C)");
        }


        // The last row's Balance is taken as the running balance for the list.
        if (position == values.size() - 1 && isrefresh==true) {parentKas.SetBalance(kx.Balance);}


        tvDate.setText(ToIndoDate(kx.KasTrxDT));
        // If neither field is "0", neither branch runs and the icon keeps its layout default.
        if (kx.KasTrxCredit.equals("0")){//debit
            imgGuest.setImageResource(R.drawable.ic_kasin);
        }else if (kx.KasTrxDebit.equals("0")){ //credit
            imgGuest.setImageResource(R.drawable.ic_kasout);
        }

        tvKasDescr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShowKasTrx(kx);
            }
        });
        tvKasAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShowKasTrx(kx);
            }
        });
        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowKasTrx(kx);
            }
        });
        imgGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowKasTrx(kx);
            }
        });
        // Makes the row container clickable, so a tap outside the four child views is taken here
        // and does nothing.
        lyt_kasparent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return  rowView;
    }
    /**
     * The amount field is prefilled from the non-zero side. The credit checkbox is always disabled
     * and is checked only when the debit is "0". Request code 0 means any result arrives in the
     * hosting Activity's onActivityResult.
     */
    private void ShowKasTrx(KasTrx trx){
        Intent intent = new Intent(context, ActivityInputDialog.class);
        intent.putExtra("TITLE", "Transaction Detail");
        intent.putExtra("BUTSAVE_TEXT", "OK");
        intent.putExtra("EDTXT1_HINT", "Enter transaction amount");intent.putExtra("EDTXT1_DECIMAL", "YES");
        intent.putExtra("EDTXT2_HINT", "Enter transaction description");
        intent.putExtra("CB_ISADMIN", false);
        intent.putExtra("CB_ISCREDIT", true);
        intent.putExtra("USEPHOTO", "USEPHOTO");
        if (trx.KasTrxDebit.equals("0")){
            //credit
            intent.putExtra("EDTXT1_TEXT",trx.KasTrxCredit);
            intent.putExtra("CB_ISCREDIT_DISABLED","YES");
            intent.putExtra("CB_ISCREDIT_CHECKED", true);
        }else{
            //debit
            intent.putExtra("EDTXT1_TEXT",trx.KasTrxDebit);
            intent.putExtra("CB_ISCREDIT_DISABLED","YES");
            intent.putExtra("CB_ISCREDIT_CHECKED", false);
        }

        intent.putExtra("EDTXT2_TEXT", trx.KasTrxDesc);
        intent.putExtra("EDTXT3_TEXT", trx.KasTrxDT);
        intent.putExtra("GUEST_PHOTO", trx.KasPhoto);
        intent.putExtra("READONLY","READONLY");
        Activity act = (Activity) context;
        act.startActivityForResult(intent, 0);
    }
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone. A parse failure leaves time
     * at 0, so the method returns null, as it does for a future time. For example, 75 minutes ago
     * gives "an hour ago", 3 hours gives "3 hours ago" and 50 hours gives "2 days ago".
     */
    private String getTimeAgo(String date) {
        long time = 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.getDefault());
        try{
            Date d2 = simpleDateFormat.parse(date);
            time = d2.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // timestamps beyond this range are returned unchanged
        if (time >= 10000000000000L) return date;
        long now = System.currentTimeMillis();
        if(time > now || time <= 0) return null;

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
    /**
     * Rewrites a "yyyy-MM-dd HH:mm:ss" string as a short weekday, the day, a short month, an
     * apostrophe with a two-digit year, then hours and minutes.
     */
    private String ToIndoDate(String date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.getDefault());
        Date d2 = null;

        try{
            d2 = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The doubled quote prints a literal apostrophe. With no locale given, day and month names
        // follow the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM ''yy HH:mm");
        return sdf.format(d2);
    }
}
