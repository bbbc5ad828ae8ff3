/*
 * Shows a dialog-styled screen where the user picks a from/to date-time range and a user filter,
 * then opens a patrol or guest report URL in WebActivity. onCreate reads the TGROUP and MODE
 * extras, fills both ends with defaults covering the last hour and wires the buttons. Each
 * calendar button sets isFrom and then runs datePicker, which chains into tiemPicker, so date_time
 * or date_time_to is built in two steps. The selection dialogs update tvUser and sGuestToWargaId,
 * and the Show button reads those fields with the two date strings to build the URL.
 */
package zenvavia.com.wargakita1;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityDlgDateRange extends AppCompatActivity {
    TGroup group;
    TextView tvDTRangTitle;
    TextView tvUser;
    Button butShow;
    Button butCancel;
    EditText edFrom;
    EditText edTo;
    int mYear;
    int mMonth;
    int mDay;
    int mHour;
    int mMinute;
    ImageButton imgbFrom;
    ImageButton imgbTo;
    /**
     * Set by the From and To buttons before the pickers open; both picker callbacks read it to
     * choose which string and field to write, so it must be set first.
     */
    boolean isFrom = true;
    /**
     * These two strings, not the text fields, go into the report URL; each is in yyyy-MM-dd
     * HH:mm:ss form except while a pick is in progress, when it briefly holds only the date part.
     */
    String date_time = "";
    String date_time_to = "";
    /**
     * Any nonzero MODE extra takes the guest report branch.
     */
    int mode = 0;     // 0 = patrol mode
    /**
     * Guest filter sent as guestuser: either the literal ALL or the user's own WarId in decimal.
     */
    String sGuestToWargaId ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlg_date_range);
        // Keeps the dialog open on outside touches, so a half-built range is not lost by a stray
        // tap.
        setFinishOnTouchOutside (false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final Bundle extras=getIntent().getExtras();
        SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
        Date  DefFrom = new Date();
        // Subtracts 3,600,000 ms, so opening at 14:30 gives a default start of 13:30:00 on the
        // same day.
        DefFrom.setTime(System.currentTimeMillis()- (60*60*1000));    // one hour ago. (in miliseconds)
        final String sDefFrom = simpleDate.format(DefFrom);
        Date  DefTo = new Date();
        final String sDefTo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).format(DefTo);

        if(extras!=null) {
            group=extras.getParcelable("TGROUP");
            // Bundle.getInt returns 0 for a missing key, so a missing MODE falls into patrol mode.
            mode=extras.getInt("MODE");
        }
        else{
            finish();
        }


        tvDTRangTitle = findViewById(R.id.tvDateRangeTitle);
        LinearLayout llPatRepUser = findViewById(R.id.llPatReportUser);
        tvUser = findViewById(R.id.tvPatReportUser);
        ImageButton imgbUser = findViewById(R.id.imgbSelectUser);

        if(mode==0) {   // patrol mode.
            tvDTRangTitle.setText("Display Patrol Reports");
            llPatRepUser.setVisibility(LinearLayout.VISIBLE);
            // The text shown here doubles as the patrol user filter; the Show button sends it as
            // patroluser.
            tvUser.setText("ALL");
            imgbUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogSelectScanUser();
                }
            });
        }
        else{   // guest reports mode
            tvDTRangTitle.setText("Display Guests Reports");
            llPatRepUser.setVisibility(LinearLayout.VISIBLE);
            tvUser.setText("My Guests");
            Dbase dbase = new Dbase(ActivityDlgDateRange.this);
            // Only admins of the group get the button to widen the guest filter; everyone else
            // stays on their own guests.
            if (dbase.IsMySelfAdminForThisGroup(group.GroupId)) imgbUser.setVisibility(ImageButton.VISIBLE);
            else  imgbUser.setVisibility(ImageButton.GONE);
            ConfigStorage cs = new ConfigStorage(this);
            // The guest filter starts as the user's own id, matching the My Guests label above.
            sGuestToWargaId= Long.toString(cs.GetMyProfile().WarId);
            imgbUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogSelectGuest();
                }
            });
        }

        butShow = findViewById(R.id.butPatrolShow);
        butCancel = findViewById(R.id.butPatrolCancel);

        edFrom = findViewById(R.id.edDateFromPatrol);
        edFrom.setText(sDefFrom);
        // The text field and the string start equal, so Show works without any picking and a
        // cancelled time pick can restore from the field.
        date_time=sDefFrom;

        edTo = findViewById(R.id.edDateToPatrol);
        edTo.setText(sDefTo);
        date_time_to=sDefTo;

        imgbFrom=findViewById(R.id.imgbDateFromPatrol);
        imgbTo=findViewById(R.id.imgbDateToPatrol);

        imgbFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFrom=true;
                // The picker always opens at the default start captured in onCreate, not at the
                // value currently shown.
                datePicker(DefFrom);
            }
        });

        imgbTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFrom=false;
                datePicker(DefTo);
            }
        });

        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        butShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode==0) {           // patrol report mode
                    // The user name is Uri-encoded because names may contain spaces or symbols;
                    // the date strings are wrapped in single quotes.
                    String sUrl = "http://reports.example/website/patrol_report_v35.php?groupid=" + group.GroupId + "&datefrom='" + date_time + "'&dateto='" + date_time_to + "'&patroluser=" + Uri.encode(tvUser.getText().toString());
                    StartWeb(sUrl, "Patrol Report");
                }
                else{           // guest report mode
                    // The group name is encoded; sGuestToWargaId is either ALL or a plain number.
                    String sUrl = "http://reports.example/website/guest_report_v35.php?groupid=" + group.GroupId + "&groupname=" + Uri.encode(group.GroupName) + "&datefrom='" + date_time + "'&dateto='" + date_time_to + "'&guestuser=" + sGuestToWargaId;
                    StartWeb(sUrl, "Guest Report");
                }
            }
        });
    }

    private void datePicker(final Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog takes, so no adjustment is
        // needed.
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day are set on a calendar that starts at now; the date-only
                // format drops the time part anyway.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat  simpleDate =  new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                if(isFrom) {
                    date_time = simpleDate.format(c.getTime());
                }
                else{
                    date_time_to = simpleDate.format(c.getTime());
                }
                // Chaining to the time picker completes the value; until onTimeSet runs, the
                // chosen string holds only a date.
                tiemPicker(date);
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    private void tiemPicker(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        // The time dialog opens at the same Date the date dialog used, with hour in 24-hour form.
        mMinute = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                // A pick of 9:05 gives 09:05, and the next line turns a yyyy-MM-dd date into
                // yyyy-MM-dd 09:05:00.
                String sT = String.format(Locale.getDefault(),"%02d:%02d", mHour, mMinute);
                if(isFrom) {
                    date_time = date_time + " " + sT + ":00";
                    edFrom.setText(date_time);
                }
                else{
                    date_time_to = date_time_to + " " + sT + ":00";
                    edTo.setText(date_time_to);
                }
            }
        }, mHour, mMinute, true);
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // On cancel the date-only string is replaced by the text field's last full value,
                // so the range keeps its previous end instead of a partial one.
                if(isFrom) {
                    date_time = edFrom.getText().toString();
                }
                else{
                    date_time_to = edTo.getText().toString();
                }
            }
        });
        timePickerDialog.show();
    }

    private void StartWeb(String url, String sTitle){
        Intent i = new Intent(getApplicationContext(), WebActivity.class);
        i.putExtra("URL", url);
        i.putExtra("TITLE", sTitle);
        // Opens WebActivity with the URL and title passed as extras under request code 6666.
        startActivityForResult(i,6666);
    }

    private void DialogSelectScanUser() {
        AlertDialog.Builder listDialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        listDialog.setTitle(getString(R.string.m_selectuser));

        Dbase dbase = new Dbase(ActivityDlgDateRange.this);

        List<String> item = new ArrayList<>();
        final List<Warga> wargaList = dbase.GetListCanScanUsers(group.GroupId);
        // A null list means no dialog is shown and the filter is left unchanged.
        if(wargaList==null) {
            return;
        }

        // ALL sits at index 0, so each user is shifted by one: tapping the third entry (n = 2)
        // picks wargaList.get(1).
        item.add("ALL");
        for (int n = 0; n < wargaList.size(); n++) {
            item.add(wargaList.get(n).Name);
        }

        final String[] users = item.toArray(new String[item.size()]);

        listDialog.setItems(users, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int n) {
                if(n == 0) {
                    tvUser.setText("ALL");
                }
                else{
                    // The chosen user's name becomes the patrol filter text read by the Show
                    // button.
                    tvUser.setText(wargaList.get(n-1).Name);
                }
            }
        });
        listDialog.create().show();
    }

    private void DialogSelectGuest() {
        AlertDialog.Builder listDialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        listDialog.setTitle(getString(R.string.m_selectuser));

        Dbase dbase = new Dbase(ActivityDlgDateRange.this);

        List<String> item = new ArrayList<>();
        final List<Warga> wargaList = dbase.GetListCanScanUsers(group.GroupId);
        // The user list is consulted only for this null check; the guest dialog's entries are
        // fixed.
        if(wargaList==null) {
            return;
        }

        // The entry reads All, but picking it sets the label and filter to ALL.
        item.add("All");
        item.add("My Guests");
        final String[] users = item.toArray(new String[item.size()]);

        listDialog.setItems(users, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int n) {
                if(n == 0) {
                    tvUser.setText("ALL");
                    // The literal ALL is sent as guestuser in place of a numeric id.
                    sGuestToWargaId="ALL";
                }
                else{
                    tvUser.setText("My Guests");
                    ConfigStorage cs = new ConfigStorage(ActivityDlgDateRange.this);
                    // Re-reads the profile to restore the user's own id as the filter.
                    sGuestToWargaId= Long.toString(cs.GetMyProfile().WarId);
                }
            }
        });
        listDialog.create().show();
    }
}
