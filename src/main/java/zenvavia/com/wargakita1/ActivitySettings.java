/*
 * Shows a settings screen where each toggle is loaded from ConfigStorage when the screen opens and
 * written back as soon as the user changes it, so the stored values are the only state the toggles
 * share. A single ConfigStorage instance created in onCreate is shared by all the toggle
 * listeners. The currency symbol works differently: it is stored only when the user leaves with
 * Back. onBackPressed also compares the night setting with the value captured at start and tells
 * the caller, through the result, whether it must redraw. The strict-mode toggle saves only after
 * a group and permission check passes.
 */
package zenvavia.com.wargakita1;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.TGroup;

import java.util.Locale;

public class ActivitySettings extends AppCompatActivity {
    public DevicePolicyManager devicePolicyManager;
    public ComponentName deviceAdmin;

    ActionBar actionBar;

    TextView tvVersion;
    ToggleButton tbMuteInout, tbSpeakChat, tbSpeakFeed,tbMonBriker, tbChatFontSize,tbChatFullDate;
    ToggleButton tbMutePatrol, tbMuteGuest,tbMuteIuran,tbMuteStrict, tbSpeakNews,tbSpeakIndo,tbRunStrict;
    ToggleButton tbKeepNotif,tbNightView;

    Button butMakeChg;
    EditText edCurrency;


    private static final int AFR_WHITELIST = 911;

    /**
     * Night setting as stored when the screen opened; onBackPressed compares it with the stored
     * value at exit to decide whether the caller gets a REDRAW result.
     */
    boolean prevnmode = false;
    boolean needredraw = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nactivity_settings);
        setTitle("Settings");

        // Adds the fullscreen flag to the existing window attributes instead of replacing them, so
        // flags that are already set stay in place.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attributes);

        final ConfigStorage cfg = new ConfigStorage(this);

        tvVersion = findViewById(R.id.tvVersion);
        tbMuteInout=findViewById(R.id.tobuInoutReportMute);
        tbChatFontSize=findViewById(R.id.tobuCHatBigFont);
        tbChatFullDate=findViewById(R.id.tobuCHatFullDate);
        tbSpeakFeed=findViewById(R.id.tobuSpeakFeed);
        tbSpeakChat=findViewById(R.id.tobuSpeakChat);
        tbSpeakIndo=findViewById(R.id.tobuSpeakInIndo);
        tbRunStrict=findViewById(R.id.tobuRunStrict);
        tbMonBriker=findViewById(R.id.tobuMonBriker);
        tbMutePatrol=findViewById(R.id.tobuPatrolReportMute);
        tbMuteGuest=findViewById(R.id.tobuGuestReportMute);
        tbMuteIuran=findViewById(R.id.tobuIuranReportMute);
        tbMuteStrict=findViewById(R.id.tobuStrictReportMute);

        tbSpeakNews=findViewById(R.id.tobuSpeakNews);
        tbKeepNotif=findViewById(R.id.tobuKeepNotif);
        tbNightView=findViewById(R.id.tobuNightMode);
        // Read before any listener can change the setting, so it holds the value on entry.
        prevnmode=cfg.IsAutoNight();
        // Click listeners fire only on user taps, not on setChecked, so for these toggles the
        // order of attaching the listener and restoring the checked state does not matter.
        tbNightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbNightView.isChecked()){
                    cfg.SetAutoNight(true);
                }else{
                    cfg.SetAutoNight(false);
                }
            }
        });
        tbNightView.setChecked(cfg.IsAutoNight());


        tbMuteInout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbMuteInout.isChecked()){
                    cfg.SetMuteInout(true);
                }else{
                    cfg.SetMuteInout(false);
                }
            }
        });
        tbMuteInout.setChecked(cfg.IsMuteInout());


        tbKeepNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbKeepNotif.isChecked()){
                    cfg.SetKeepNotify(true);
                }else{
                    cfg.SetKeepNotify(false);
                }
            }
        });
        tbKeepNotif.setChecked(cfg.IsKeepNotify());

        // The currency field has no listener; its text is saved only in onBackPressed.
        edCurrency=findViewById(R.id.edCurrency);
        edCurrency.setText(cfg.GetCurrencySymbol());


        tbSpeakNews.setChecked(cfg.IsSpeakNews());
        tbSpeakNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbSpeakNews.isChecked()){
                    cfg.SetSpeakNews(true);
                }else{
                    cfg.SetSpeakNews(false);
                }
            }
        });

        tbMutePatrol.setChecked(cfg.IsMutePatrol());
        tbMutePatrol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbMutePatrol.isChecked()){
                    cfg.SetMutePatrol(true);
                }else{
                    cfg.SetMutePatrol(false);
                }
            }
        });


        tbMuteGuest.setChecked(cfg.IsMuteGuest());
        tbMuteGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbMuteGuest.isChecked()){
                    cfg.SetMuteGuest(true);
                }else{
                    cfg.SetMuteGuest(false);
                }
            }
        });

        tbMuteIuran.setChecked(cfg.IsMuteIuran());
        tbMuteIuran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbMuteIuran.isChecked()){
                    cfg.SetMuteIuran(true);
                }else{
                    cfg.SetMuteIuran(false);
                }
            }
        });


        tbMuteStrict.setChecked(cfg.IsStrictReportMute());
        tbMuteStrict.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbMuteStrict.isChecked()){
                    cfg.SetStrictReportMute(true);
                }else{
                    cfg.SetStrictReportMute(false);
                }
            }
        });


       tbMonBriker.setChecked(cfg.IsMonitorBriker());
        tbMonBriker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbMonBriker.isChecked()){
                    cfg.SetMonitorBriker(true);
                }else{
                    cfg.SetMonitorBriker(false);
                }
            }
        });


        tbSpeakFeed.setChecked(cfg.IsSpeakOnFeed());
        tbSpeakFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbSpeakFeed.isChecked()){
                    cfg.SetSpeakOnFeed(true);
                }else{
                    cfg.SetSpeakOnFeed(false);
                }
            }
        });

        tbSpeakChat.setChecked(cfg.IsSpeakOnChat());
        tbSpeakChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbSpeakChat.isChecked()){
                    cfg.SetSpeakOnChat(true);
                }else{
                    cfg.SetSpeakOnChat(false);
                }
            }
        });


        tbSpeakIndo.setChecked(cfg.IsSpeakInIndo());
        tbSpeakIndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tbSpeakIndo.isChecked()){
                    cfg.SetSpeakInIndo(true);
                }else{
                    cfg.SetSpeakInIndo(false);
                }
                // The language choice is stored at once, but the message tells the user it applies
                // only after leaving the app and logging in again.
                Toast.makeText(ActivitySettings.this,"Exit and Re-Login App Required to take effect",Toast.LENGTH_SHORT).show();
            }
        });



        String Ver="";
        Ver = ConfigStorage.sAPPVERSION + " ("+ConfigStorage.sAPPBUILD+")";

        tvVersion.setText(Ver);

        // These toggles use checked-change listeners, which setChecked would trigger. Restoring
        // the state before attaching the listener keeps the initial load from writing back to
        // storage.
        tbChatFontSize.setChecked(cfg.IsChatFontBig());
        tbChatFontSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cfg.SetChatFontBig(b);
            }
        });

        tbChatFullDate.setChecked(cfg.IsChatDTFull());
        tbChatFullDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cfg.SetChatDTFull(b);
            }
        });


        // Restored before the listener is attached, so opening the screen does not run the group
        // and admin check below.
        tbRunStrict.setChecked(cfg.IsStrictMode());
        tbRunStrict.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Strict mode needs a patrol group in storage; with none, nothing is saved and the
                // user is asked to enable scan mode first.
                Dbase dbase = new Dbase(ActivitySettings.this);
                TGroup tGroup = cfg.GetPatrolGroup();
                if (tGroup != null){
                    // Saves only if the current user is admin of that group in the local database,
                    // or if the stored profile's email matches one fixed account. Otherwise the
                    // toast says the change is discarded. The toggle keeps its new checked state
                    // either way, so storage and display can differ until the screen is reopened.
                    if (!dbase.IsMySelfAdminForThisGroup(tGroup.GroupId)){
                        if (!cfg.GetMyProfile().Email.equals("support@vendor.example")){
                            Toast.makeText(ActivitySettings.this,"Group Admin of '"+tGroup.GroupName+"' is required.\nAction will not be saved.",Toast.LENGTH_SHORT).show();
                        }else{
                            //for dev and admin
                            cfg.SetStrictMode(b);
                            // In both saving branches, Android 6.0 (API 23) and later go on to
                            // ActivateDevPolAdmin, while older versions just confirm with a toast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ActivateDevPolAdmin();
                            }else{
                                Toast.makeText(ActivitySettings.this,"Strict Mode Set...",Toast.LENGTH_SHORT).show();
                            }
                        }

                    }else{
                        cfg.SetStrictMode(b);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivateDevPolAdmin();
                        }else{
                            Toast.makeText(ActivitySettings.this,"Strict Mode Set...",Toast.LENGTH_SHORT).show();
                        }
                    }
                }else{
                    Toast.makeText(ActivitySettings.this,"Please activate Scan Mode for Group first...",Toast.LENGTH_SHORT).show();
                }
            }
        });


        Button butPerm = findViewById(R.id.butSettingsPermCheck);
        butPerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Android 6.0 and later the runtime permission screen opens with GoToMain false
                // and this activity finishes. Finishing this way skips onBackPressed, so neither
                // the currency symbol nor a result is set on this path. Earlier versions grant
                // permissions at install, so only a confirmation is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent i = new Intent(getBaseContext(), PermissionActivity.class);
                    i.putExtra("GoToMain", false);
                    startActivity(i);
                    finish();
                }else{
                    Toast.makeText(ActivitySettings.this,"All App permission(s) OK",Toast.LENGTH_SHORT).show();
                }
            }
        });


        Button butPolicy = findViewById(R.id.butSettingsShowPolicy);
        butPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Branches on the device's default language code; both branches open the same
                // page, with request code 123.
                String str = Locale.getDefault().getLanguage();
                Intent i;
                if (str.equals("en")){
                    i=new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/website/privacypolicy_term.htm"));
                    startActivityForResult(i,123);
                }else{
                    i=new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/website/privacypolicy_term.htm"));
                    startActivityForResult(i,123);
                }

            }
        });
    }


    /**
     * Reports whether the system exempts this package from battery optimizations. Before Android
     * 6.0 those optimizations do not exist, so it returns true.
     */
    private boolean IsIgnoringBattery(){
        String packageName="";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean idle=false;
            Intent intent = new Intent();
            packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            idle=pm.isIgnoringBatteryOptimizations(packageName);
            return idle;
        }
        return true;
    }

    // ============= Strict Mode =============
    void ActivateDevPolAdmin(){
        // Only shows a message; the caller has already saved the strict-mode flag before reaching
        // here.
        Toast.makeText(this,"Strict Mode Not Set. Only for older device.",Toast.LENGTH_SHORT).show();
    }



    @Override
    public void onBackPressed() {
        // Stores the currency text exactly as typed, including an empty string, before the result
        // is decided.
        ConfigStorage cfg = new ConfigStorage(this);
        cfg.SetCurrencySymbol(edCurrency.getText().toString());

        // Example: the screen opens with auto night off, the user switches it on and presses Back.
        // Stored true differs from false, so RESULT_OK with REDRAW true is returned. Switching on
        // and then off again leaves the values equal and returns 0, which is RESULT_CANCELED.
        if (prevnmode==cfg.IsAutoNight()) {
            setResult(0);
        }else{
            Intent rIntent = new Intent();
            rIntent.putExtra("REDRAW", true);
            setResult(RESULT_OK, rIntent);
        }
        // super.onBackPressed finishes the activity, so the result has to be set before this call.
        super.onBackPressed();
    }
}
