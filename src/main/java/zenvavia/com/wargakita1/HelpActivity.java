/*
 * Shows a three-page help guide whose two title/body pairs change as the user moves with Next and
 * Dismiss, plus an About dialog and two runtime-log buttons. onCreate binds the views and sets the
 * linked guide text. Intent extras can replace the main text and the first titles and bodies, and
 * DrawPage runs only after a button press. The page field, kept within 1..maxpage, drives both
 * button handlers and DrawPage, which relabels the buttons so Dismiss acts as back after page 1
 * and Next closes the screen on the last page.
 */
package zenvavia.com.wargakita1;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.TRuntime;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends AppCompatActivity {
    TextView tvMain;
    TextView tvTitle1;
    TextView tvTitle2;
    TextView tvHelp1;
    TextView tvHelp2;
    TextView tvUrl1;
    TextView tvUrl2;

    Button butDismiss;
    /**
     * Current page, counted from 1; GotoNextPage and GotoPrevPage keep it within 1..maxpage.
     */
    int page = 1;
    int maxpage = 3;

    Button butNext;
    /**
     * The layout's own Next caption, kept so page 2 can restore it after page 3 has relabeled the
     * button.
     */
    CharSequence nextLabel;
    Button butShowRT;
    Button butDelRT;
    Button butHelpAbout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        tvMain = findViewById(R.id.tvHelpMainTitle);
        tvTitle1 = findViewById(R.id.tvHelpTitle1);
        tvTitle2 = findViewById(R.id.tvHelpTitle2);
        tvHelp1 = findViewById(R.id.tvHelp1);
        tvHelp2 = findViewById(R.id.tvHelp2);
        tvUrl1 = findViewById(R.id.tvHelpUrl1);
        tvUrl2 = findViewById(R.id.tvHelpUrl2);
        butDismiss = findViewById(R.id.butHelpDismiss);
        butNext = findViewById(R.id.butHelpNext);
        // Must be read before any DrawPage call changes the caption.
        nextLabel = butNext.getText();
        butShowRT = findViewById(R.id.butHelpRuntime);
        butDelRT = findViewById(R.id.butHelpDelRuntime);
        butHelpAbout = findViewById(R.id.butHelpAbout);

        butHelpAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog ad = new AboutAlertDialog().create(HelpActivity.this);
                ad.show();
            }
        });


        ConfigStorage cs = new ConfigStorage(this);
        // The runtime-log buttons appear only when the stored profile email matches one fixed
        // account and runtime logging is on in MyApplication; otherwise they are GONE, so they
        // take no layout space.
        if (cs.GetMyProfile().Email.equals("developer@mail.example") && MyApplication.USE_LOG_RUNTIME){
            butShowRT.setVisibility(View.VISIBLE);
            butDelRT.setVisibility(View.VISIBLE);
        }else{
            butShowRT.setVisibility(View.GONE);
            butDelRT.setVisibility(View.GONE);
        }
        butDelRT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dbase db = new Dbase(HelpActivity.this);
                // Deletes the stored runtime records without confirmation.
                db.DeleteRuntime();
            }
        });
        butShowRT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dbase db = new Dbase(HelpActivity.this);

                List<TRuntime> list = db.GetListRuntime();
                ArrayList<TRuntime> runlist = new ArrayList<TRuntime>();
                // Copied into an ArrayList because putParcelableArrayListExtra takes that type,
                // which also requires TRuntime to be Parcelable.
                runlist.addAll(list);

                Intent i = new Intent(getApplicationContext(), StatActivity.class);
                i.putParcelableArrayListExtra("LIST_RUNTIME", runlist);
                startActivity(i);
            }
        });


        butDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 1 this button closes the screen; on later pages it steps back, matching
                // the captions set in DrawPage.
                if (page == 1){
                    finish();
                }else{
                    GotoPrevPage();
                }
            }
        });

        butNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the Next button carries the dismiss caption and closes the
                // screen.
                if (page == maxpage){
                    finish();
                }else{
                    GotoNextPage();
                }
            }
        });

        //Create link to website
        String url;
        // The language setting picks which guide page is linked; Linkify turns the address into a
        // clickable span, and LinkMovementMethod lets taps open it.
        if (cs.IsSpeakInIndo()){
            url = "Kawalo for Family - Guide http://guide.example/website/UsageForFamily/usageforfamily.html";
        }else {
            url = "Kawalo for Family - Guide http://guide.example/website/UsageForFamily_en/usageforfamily.html";
        }


        SpannableString spans = new SpannableString(url);
        Linkify.addLinks(spans, Linkify.WEB_URLS);

        tvMain.setText(spans);
        tvMain.setMovementMethod(LinkMovementMethod.getInstance());

        Bundle bundle = getIntent().getExtras();
        // Extras replace the default text: the caller's main title gets the same
        // language-dependent guide link appended, and TITLE1, TITLE2, HELP1 and HELP2 fill the
        // first page. The first page change calls DrawPage, which overwrites these with string
        // resources.
        if (bundle != null){
            String main = bundle.getString("MAIN_TITLE");
            main = main + "\nKawalo for Family Guide http://guide.example/website/" + (cs.IsSpeakInIndo() ? "UsageForFamily" : "UsageForFamily_en") + "/usageforfamily.html";

            SpannableString spans2 = new SpannableString(main);
            Linkify.addLinks(spans2, Linkify.WEB_URLS);
            // The movement method set on tvMain above still applies, so the new link stays
            // tappable.
            tvMain.setText(spans2);

            tvTitle1.setText(bundle.getString("TITLE1"));
            tvTitle2.setText(bundle.getString("TITLE2"));
            tvHelp1.setText(bundle.getString("HELP1"));
            tvHelp2.setText(bundle.getString("HELP2"));

        }
    }

    private void GotoNextPage() {
        page++;
        // The Next handler finishes on the last page instead of calling this, so this clamp only
        // guards other callers.
        if (page > maxpage){
            page = maxpage;
        }

        DrawPage();
    }

    private void GotoPrevPage() {
        page--;
        // Same clamp at the low end: going back from page 1 stays on page 1.
        if (page <= 0){
            page = 1;
        }

        DrawPage();
    }

    private void DrawPage() {
        // Page 1 leaves butNext alone because it can only be reached from page 2, where the
        // caption was already restored.
        if (page == 1){
            butDismiss.setText(getString(R.string.help_ui_dismiss));
            tvTitle1.setText(getString(R.string.help_joingroup_title));
            tvTitle2.setText(getString(R.string.help_profile_title));
            tvHelp1.setText(getString(R.string.help_joingroup));
            tvHelp2.setText(getString(R.string.help_profile));
            tvUrl1.setText(getString(R.string.help_joingroup_videourl));
            tvUrl2.setText(getString(R.string.help_profile_videourl));
        }
        if (page == 2){
            butDismiss.setText(getString(R.string.help_ui_prevtip));
            butNext.setText(nextLabel);
            tvTitle1.setText(getString(R.string.help_inviteasfriend_title));
            tvTitle2.setText(getString(R.string.help_invitetogroup_title));
            tvHelp1.setText(getString(R.string.help_inviteasfriend));
            tvHelp2.setText(getString(R.string.help_invitetogroup));
            // Pages 2 and 3 have no video links, so both URL views are cleared.
            tvUrl1.setText("");
            tvUrl2.setText("");
        }
        if (page == 3){
            butDismiss.setText(getString(R.string.help_ui_prevtip));
            butNext.setText(getString(R.string.help_ui_dismiss));
            tvTitle1.setText(getString(R.string.help_setmemberauth_title));
            tvTitle2.setText(getString(R.string.help_createnfc_title));
            tvHelp1.setText(getString(R.string.help_setmemberauth));
            tvHelp2.setText(getString(R.string.help_createnfc));
            tvUrl1.setText("");
            tvUrl2.setText("");
        }


        // Each page change replays the slide-in animation on the four text views; the URL views
        // are not animated.
        tvTitle1.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        tvTitle2.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        tvHelp1.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        tvHelp2.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));

    }

    /**
     * Returns the cached identifier unless it is the "EMPTY" marker or shorter than five
     * characters. In that case it tries the telephony device id, which needs READ_PHONE_STATE
     * granted, then falls back to the Android ID, saving what it gets in ConfigStorage. If no
     * TelephonyManager is available it returns an empty string and saves nothing.
     */
    private String GetDeviceImei() {
        ConfigStorage cfg = new ConfigStorage(this);

        if (cfg.GetDeviceIMEI().equals("EMPTY") || cfg.GetDeviceIMEI().length()<5) {

            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceid = "";
            if (tm != null) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    deviceid = tm.getDeviceId();
                    cfg.SetDeviceIMEI(deviceid);
                }

                // Fall back to the Android ID when no device id is available
                if (deviceid == null || deviceid.length() == 0) {
                    deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    cfg.SetDeviceIMEI(deviceid);
                }
            }

            return deviceid;
        }else{
            return cfg.GetDeviceIMEI();
        }
    }

    /**
     * Builds the About dialog: a padded TextView with the app name, version, build, about text and
     * device identifier, with clickable links, inside a cancelable dialog whose OK button only
     * dismisses. Each call runs GetDeviceImei, so opening About can look up and store the
     * identifier.
     */
    public class AboutAlertDialog {
        public AlertDialog create(Context main_a_instance) {
            final TextView message = new TextView(main_a_instance);
            // setPadding takes pixels, so this spacing does not scale with screen density.
            message.setPadding(20, 20, 20, 20);
            message.setLinkTextColor(Color.BLUE);
            String text = getString(R.string.app_name) + " Android Application\n" + ConfigStorage.sAPPVERSION + "\n" + ConfigStorage.sAPPBUILD + "\n" + main_a_instance.getText(R.string.about_text);
            text = text + "\n\nThis Device IMEI : " + GetDeviceImei();
            final SpannableString s =
                    new SpannableString(text);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            message.setText(s);
            message.setMovementMethod(LinkMovementMethod.getInstance());

            return new AlertDialog.Builder(main_a_instance)
                    .setTitle("About")
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("OK", null)
                    .setView(message)
                    .create();
        }
    }
}
