/*
 * A sign-up screen that checks the name, email and password fields and then sends a registration
 * request through a bound NetService. The result comes back later as a broadcast. The service is
 * bound and the broadcast receiver registered in onResume, and both are released in onPause, so
 * MyService stays null until the binding completes. For a regular user, local tables are wiped
 * before the request is sent. When the screen is started with an "ISWSD" extra, it instead
 * registers a WSD account whose email is built from the stored owner profile. HandleBroadcast then
 * stores the new record, shows a dialog, and either opens the main screen or closes.
 */
package zenvavia.com.wargakita1;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.data.Tools;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

import org.apache.log4j.Logger;

public class ActivityRegistration extends AppCompatActivity {
    private View parent_view;
    private Button btnSignUp;
    private EditText inputName, inputEmail, inputCity, inputPass, inputPassConfirm;
    private TextView tvSignup, tvWSDInfo, tvClue;
    private ProgressBar progressBar;
    private Logger logger = null;
    private MyServiceBroadcastReceiver MySvcReceiver;
    IntentFilter svcfilter;
    /**
     * Set only in onCreate when the ISWSD extra is present. It switches the Level sent, the
     * request code, the email prefix check and what happens after a successful sign-up.
     */
    boolean IsWSDUser = false;
    /**
     * Keeps "SIGNIN" unless WSD mode is detected; onBackPressed compares it with "ISWSD" to decide
     * whether to stop the service.
     */
    String mode="SIGNIN";
    /**
     * Holds the submitted name and email until the reply arrives, when it gets the server-assigned
     * WarId and is stored.
     */
    Warga w = new Warga();

    /**
     * Stays null until onServiceConnected runs and is reset to null on disconnect, so
     * ProcessRegistration checks it before sending.
     */
    public NetService MyService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The cast assumes the binder is NetService's local MyBinder, which only holds when
            // the service runs in this app's process.
            MyService = ((NetService.MyBinder) binder).getService();
            if (MyService != null) {
                logger.info("Service Starting...");

                // Starting the service as well as binding it lets it keep running after onPause
                // unbinds it.
                StartMyService(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            MyService = null;
            logger.info("Service Disconnected.");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        parent_view = findViewById(android.R.id.content);

        inputName = findViewById(R.id.input_name);
        inputPass = findViewById(R.id.input_pass);
        inputPassConfirm = findViewById(R.id.input_passconfirm);
        inputCity = findViewById(R.id.input_city);
        inputEmail = findViewById(R.id.input_email);
        tvSignup = findViewById(R.id.tvSignup);
        tvWSDInfo = findViewById(R.id.tvWSDInfo);
        tvClue = findViewById(R.id.tvWSDNameClue);
        btnSignUp = findViewById(R.id.btn_signup);
        progressBar = findViewById(R.id.pbRegister);

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        Tools.systemBarLolipop(this);
        if (logger == null)
            logger = ALogger.getLogger(ActivityLogin.class);

        // Must run here because onResume, which always follows onCreate, registers MySvcReceiver
        // with svcfilter.
        Prepare();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Any non-null string under "ISWSD" turns on WSD mode; the value itself is not read.
            if (extras.getString("ISWSD") != null) {
                mode = "ISWSD";
                tvClue.setVisibility(View.VISIBLE);
                inputName.setHint(getString(R.string.are_wsd_namehint));
                IsWSDUser = true;
                tvSignup.setText(getString(R.string.are_wsd_title));
                btnSignUp.setText(getString(R.string.are_wsd_signup));

                ConfigStorage cfg = new ConfigStorage(this);
                Warga wOwner = cfg.GetMyProfile();

                String OwnerEmail = wOwner.Email;
                String txt = getString(R.string.are_wsd_owner) + wOwner.Name;
                tvWSDInfo.setVisibility(View.VISIBLE);
                txt += "\n\n" + tvWSDInfo.getText().toString();
                tvWSDInfo.setText(txt);

                // WSD account email is derived from the owner's email with a "WSD_" prefix
                String a = OwnerEmail.substring(0, OwnerEmail.lastIndexOf("@"));
                String b = OwnerEmail.substring(OwnerEmail.lastIndexOf("@"), OwnerEmail.length());
                a = "WSD_" + a + b;
                inputEmail.setText(a);
                inputEmail.setEnabled(false);
            }
        }
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Checks run in the order name, email, password. The first failure shows its message, focuses
     * that field and stops, so only one error is shown at a time.
     */
    private void submitForm() {
        if (!validateName())
            return;

        if (!validateEmail())
            return;

        if (!validatePassword())
            return;

        ProcessRegistration();
    }

    /**
     * Sends the request and returns at once, always with true. The button stays hidden and the
     * progress bar visible until HandleBroadcast receives a reply. If the service is not bound
     * yet, the form is restored so the user can try again.
     */
    private boolean ProcessRegistration()
    {
        progressBar.setVisibility(View.VISIBLE);
        btnSignUp.setVisibility(View.GONE);
        String msg = getString(R.string.are_signingup);
        Snackbar.make(parent_view, msg, Snackbar.LENGTH_SHORT).show();
        hideKeyboard();

        if(MyService != null)
        {
            ReqResp rr = new ReqResp();
            rr.JsonAdd("Name", inputName.getText().toString());
            rr.JsonAdd("Email", inputEmail.getText().toString());
            rr.JsonAdd("Password", inputPass.getText().toString());

            if(IsWSDUser)
                rr.JsonAdd("Level", "WSD");
            else
                rr.JsonAdd("Level", "USER");

            ConfigStorage cfg = new ConfigStorage(this);
            // Owner details are sent for both levels. When no profile is stored, the literal
            // "EMPTY" is sent in both fields.
            Warga w1 = cfg.GetMyProfile();
            if(w1 != null)
            {
                rr.JsonAdd("WSDOwnerEmail",w1.Email);
                rr.JsonAdd("WSDOwnerName",w1.Name);
            }
            else
            {
                rr.JsonAdd("WSDOwnerEmail","EMPTY");
                rr.JsonAdd("WSDOwnerName","EMPTY");
            }

            // Kept so HandleBroadcast can store these values together with the id from the server.
            w.Name = inputName.getText().toString();
            w.Email = inputEmail.getText().toString();

            if(IsWSDUser)
            {
                rr.SetRequest(Constant.RECEIVER_ACTIVITYID_REGISTER, Constant.REQUEST_REGISTER_WSD);
                MyService.SvcRegisterWSD(rr);
            }
            else
            {
                // Clear all locally stored data before registering a new user
                DataClear();

                // HandleBroadcast matches replies against these same constants, so the request
                // code chosen here decides which reply branch runs.
                rr.SetRequest(Constant.RECEIVER_ACTIVITYID_REGISTER, ReqResp.REQUEST_REGISTER);
                MyService.UserRegister(rr);
            }
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            btnSignUp.setVisibility(View.VISIBLE);
            Snackbar.make(parent_view, getString(R.string.are_signingup_tryagain), Snackbar.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Deletes every row from each listed table but keeps the tables themselves. It then clears the
     * FL list in ConfigStorage and resets the chat-foreground flag. The Warga table is emptied
     * too, so the new user's record added on success becomes its only row.
     */
    private void DataClear()
    {
        Dbase db = new Dbase(this);
        db.ExecuteSQL("DELETE FROM ChatMsg");
        db.ExecuteSQL("DELETE FROM FileUploader");
        db.ExecuteSQL("DELETE FROM Feed");
        db.ExecuteSQL("DELETE FROM Warga");
        db.ExecuteSQL("DELETE FROM LinkGroup");
        db.ExecuteSQL("DELETE FROM TGroup");
        db.ExecuteSQL("DELETE FROM TGroupTemp");
        db.ExecuteSQL("DELETE FROM TCheckPoint");
        db.ExecuteSQL("DELETE FROM WargaTemp");
        db.ExecuteSQL("DELETE FROM LinkWarga");
        db.ExecuteSQL("DELETE FROM Guest");
        db.ExecuteSQL("DELETE FROM WSDData");

        ConfigStorage cfg = new ConfigStorage(this);
        cfg.ClearFL();
        cfg.SetChatOnForeground(false);
    }

    private boolean validateName() {
        // Trimming makes a name of only spaces count as empty.
        if (inputName.getText().toString().trim().isEmpty()) {
            String msg = getString(R.string.err_msg_name);
            Snackbar.make(parent_view, msg, Snackbar.LENGTH_SHORT).show();
            requestFocus(inputName);
            return false;
        }

        return true;
    }

    /**
     * The emptiness check trims, but the length check uses the raw text. For example, "    a" is
     * not blank and has length 5, so it passes. The confirmation must then match the password
     * exactly, spaces included.
     */
    private boolean validatePassword() {
        if (inputPass.getText().toString().trim().isEmpty()) {
            String msg = getString(R.string.err_msg_password);
            Snackbar.make(parent_view, msg, Snackbar.LENGTH_SHORT).show();
            requestFocus(inputPass);
            return false;
        }
        else if (inputPass.getText().length() < 5) {
            String msg = getString(R.string.err_msg_passwordless5);
            Snackbar.make(parent_view, msg, Snackbar.LENGTH_SHORT).show();
            requestFocus(inputPass);
            return false;
        }

        if(!inputPass.getText().toString().equals(inputPassConfirm.getText().toString()))
        {
            String msg = getString(R.string.err_msg_passwordnotsame);
            Snackbar.make(parent_view, msg, Snackbar.LENGTH_SHORT).show();
            requestFocus(inputPass);
            return false;
        }
        return true;
    }

    /**
     * Rejects a city that is blank after trimming, showing the city error and focusing that field.
     */
    private boolean validateCity() {
        if (inputCity.getText().toString().trim().isEmpty()) {
            String msg = getString(R.string.err_msg_city);
            Snackbar.make(parent_view, msg, Snackbar.LENGTH_SHORT).show();
            requestFocus(inputCity);
            return false;
        }
        return true;
    }

    private boolean validateEmail() {
        // The trimmed value is used only for these checks; ProcessRegistration reads the field
        // text again.
        String email = inputEmail.getText().toString().trim();

        // Only WSD accounts may use an email starting with "WSD"
        if(!IsWSDUser)
        {
            if(email.startsWith("WSD") || email.startsWith("wsd"))
            {
                String msg = getString(R.string.err_msg_email);
                Snackbar.make(parent_view, msg, Snackbar.LENGTH_SHORT).show();
                requestFocus(inputEmail);
                return false;
            }
        }

        if (email.isEmpty() || !isValidEmail(email)) {
            String msg = getString(R.string.err_msg_email);
            Snackbar.make(parent_view, msg, Snackbar.LENGTH_SHORT).show();
            requestFocus(inputEmail);
            return false;
        }
        return true;
    }

    /**
     * matcher().matches() requires the whole string to fit the platform email pattern, not just a
     * part of it.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Every screen listening for the shared broadcast action receives these intents. This receiver
     * drops any intent without extras or BroadcastData, or addressed to another screen.
     */
    public class MyServiceBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            if(extra == null)
                return;

            BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
            if(bd == null)
            {
                logger.info("BCAST.bd.NULL");
                return;
            }
            if(bd.to.isEmpty())
                return;

            if(bd.to.equals(Constant.RECEIVER_ACTIVITYID_REGISTER)) {
                HandleBroadcast(bd);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration and binding in onResume; replies broadcast while the screen
        // is paused are not received.
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(MySvcReceiver, svcfilter);
        Intent intent = new Intent(this, NetService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    private void Prepare() {
        MySvcReceiver = new ActivityRegistration.MyServiceBroadcastReceiver();
        svcfilter =
                new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    /**
     * Sends a start intent with STARTROUTINE false and this screen's id as originator. It does
     * nothing when the service is not bound.
     */
    public void StartMyService(boolean routine)
    {
        if(MyService != null)
        {
            Intent svcIntent = new Intent(this, NetService.class);
            svcIntent.putExtra("STARTROUTINE", false);
            svcIntent.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_REGISTER);
            startService(svcIntent);
        }
    }

    /**
     * A service-ready notice is ignored. Any other reply restores the button before branching on
     * the request code. On success, both branches store w with the new id. Only a regular sign-up
     * also saves w as this device's profile, while on failure only a regular sign-up clears the
     * logged-in flag. The error code "EMAIL_EXIST" selects a specific message; any other error
     * asks the user to try again.
     */
    private void HandleBroadcast(BroadcastData bd)
    {
        if(bd == null)
            return;
        ReqResp rr = bd.rr;
        if(rr == null)
            return;

        if(!rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY))
        {
            progressBar.setVisibility(View.GONE);
            btnSignUp.setVisibility(View.VISIBLE);

            logger.info("BCAST.rr.ReqCode="+rr.ReqCode);
            ConfigStorage cfg = new ConfigStorage(this);

            logger.info("BCAST.rr.RespCode="+rr.RespCode);
            logger.info("BCAST.rr.ErrorCode="+rr.ErrorCode);

            if(rr.ReqCode.equals(ReqResp.REQUEST_REGISTER))
            {
                if(rr.RespCode.equals("OK"))
                {
                    logger.info("BCAST.rr.NewInsertId="+rr.NewInsertId);
                    Dbase db = new Dbase(this);
                    // NewInsertId must be a decimal number; any other text makes parseLong throw
                    // NumberFormatException.
                    w.WarId = Long.parseLong(rr.NewInsertId);
                    db.AddWarga(w);
                    // Replaces the profile that ProcessRegistration read for the owner fields.
                    cfg.SetMyProfile(w);

                    AlertBox(getString(R.string.are_signingup_success), getString(R.string.are_signingup_plslogin), true);
                }
                else
                {
                    cfg.SetLoggedIn(false);
                    if(rr.ErrorCode.equals("EMAIL_EXIST"))
                    {
                        AlertBox(getString(R.string.are_signingup_failed), getString(R.string.are_signingup_emailexist), false);
                    }
                    else
                    {
                        AlertBox(getString(R.string.are_signingup_failed), getString(R.string.are_signingup_tryagain), false);
                    }
                }
            }

            if(rr.ReqCode.equals(Constant.REQUEST_REGISTER_WSD))
            {
                if(rr.RespCode.equals("OK"))
                {
                    logger.info("BCAST.rr.NewInsertId="+rr.NewInsertId);
                    Dbase db = new Dbase(this);
                    w.WarId = Long.parseLong(rr.NewInsertId);
                    // The owner profile is not overwritten here, so it still names the owner for
                    // later WSD sign-ups.
                    db.AddWarga(w);

                    AlertBox(getString(R.string.are_wsdsigningup_success), getString(R.string.are_wsdsigningup_plslogin), true);
                }
                else
                {
                    if(rr.ErrorCode.equals("EMAIL_EXIST"))
                    {
                        AlertBox(getString(R.string.are_wsdsigningup_failed), getString(R.string.are_wsdsigningup_emailexist), false);
                    }
                    else
                    {
                        AlertBox(getString(R.string.are_wsdsigningup_failed), getString(R.string.are_wsdsigningup_tryagain), false);
                    }
                }
            }
        }
    }

    /**
     * okexit is true only after a successful sign-up. On OK, a regular sign-up clears the
     * logged-in flag and opens ActivityMain, while a WSD sign-up simply finishes back to its
     * caller. With okexit false, OK only dismisses the dialog and leaves the form open for another
     * try.
     */
    private void AlertBox(String title, String msg, final boolean okexit)
    {
        final ConfigStorage cfg = new ConfigStorage(this);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (okexit) {
                            if(!IsWSDUser) {
                                cfg.SetLoggedIn(false);
                            }

                            if(!IsWSDUser)
                                StartActivityMain();
                            else
                                finish();
                        } else {
                            dialog.cancel();
                        }
                    }
                });

        AlertDialog alertDialog1 = alertDialog.create();
        alertDialog1.show();
    }

    /**
     * finish() removes this screen from the back stack, so back from the main screen does not
     * return to it.
     */
    private void StartActivityMain()
    {
        Intent t = new Intent(getApplicationContext(), ActivityMain.class);
        startActivity(t);
        finish();
    }

    /**
     * super already finishes the activity. Outside WSD mode, Kill also shuts down the network
     * service.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!mode.equals("ISWSD"))
            Kill();
    }

    /**
     * Closes the service's connection, removes its foreground notification and stops it, but only
     * when the service is bound. The screen finishes in either case.
     */
    private void Kill()
    {
        if(MyService != null)
        {
            MyService.KillConnection();
            MyService.stopForeground(true);
            stopService(new Intent(this, NetService.class));
        }
        finish();
    }
}
