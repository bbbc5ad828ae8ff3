/*
 * Walks the user through a fixed chain of runtime permission requests, one permission at a time,
 * then closes the screen. A non-cancelable dialog starts the chain. After a 500 ms delay, each
 * AskPermission_ method either requests its permission and stops, leaving
 * onRequestPermissionsResult to resume at the next step, or, if the permission is already granted,
 * calls the next step directly. From the OK button the order is read storage, write storage,
 * camera, phone state, record audio, write calendar, then Done. A denial on any handled request
 * code shows a warning, and the activity finishes five seconds later; the GotoMain flag from the
 * launching intent decides where it goes next.
 */
package zenvavia.com.wargakita1;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult switches on them to
     * tell which step of the chain answered, so each must stay distinct.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 2;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 3;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 4;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 5;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 6;
    private static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 7;
    private static final int MY_PERMISSIONS_REQUEST_MANAGE_DOCUMENTS = 8;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 9;
    private static final int AFR_WHITELIST = 111;


    /**
     * Most recent warning dialog built by AlertBox. ShowWarning's delayed task dismisses whatever
     * this field holds when it runs.
     */
    AlertDialog alertbox;
    /**
     * Defaults to true, but is replaced by the GoToMain extra whenever the intent has any extras,
     * and becomes false if that key is absent. When true, Done opens ActivityMain and Cancel shows
     * the warning instead of closing at once.
     */
    boolean GotoMain=true;
    /**
     * While false, onCreate builds the Cancel button and shows the confirmation dialog, and
     * ShowWarning skips its login navigation before finishing.
     */
    boolean runmain=false;

    /**
     * Filled from Build in onCreate and only written to the log in the shown code.
     */
    private String manufacturer = "";
    private String model = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        //===============DEVICE MANUFACTURER / MODEL============================
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        Log.i("ICEMEN", "" + manufacturer);
        Log.i("ICEMEN", "" + model);

        // getExtras returns null when the intent carries no extras, which keeps GotoMain at its
        // default of true.
        Bundle extras=getIntent().getExtras();
        if (extras!=null)
            GotoMain=extras.getBoolean("GoToMain");

        AlertDialog.Builder alert = new AlertDialog.Builder(PermissionActivity.this, R.style.AppCompatAlertDialogStyle);
        alert.setTitle(getString(R.string.pa_title));
        // Not cancelable, so Back or a tap outside cannot dismiss it; the user must pick OK or
        // Cancel.
        alert.setCancelable(false);
        alert.setMessage(getString(R.string.pa_plsconfirm));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BeginPermissionRequest();
            }
        });
        if (!runmain) {
            alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With GotoMain set, declining takes the same warning-then-finish path as a
                    // denied permission; without it the screen closes immediately.
                    if (GotoMain) {
                        AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                        ShowWarning();
                    } else
                        finish();
                }
            });
            alert.show();
        }
    }

    private void BeginPermissionRequest() {
        // The no-argument Handler binds to the calling thread's looper, here the UI thread, so the
        // first request runs there 500 ms after OK is tapped.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                AskPermission_READ_EXTSTORAGE();
            }
        }, 500);
    }

    /**
     * Requests MANAGE_DOCUMENTS if it is missing. When it is already granted it calls no further
     * step, and its grant in the callback triggers nothing either. Like every AskPermission_
     * method, it returns false whatever happens.
     */
    private boolean AskPermission_MANAGE_DOCUMENTS() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MANAGE_DOCUMENTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.MANAGE_DOCUMENTS}, MY_PERMISSIONS_REQUEST_MANAGE_DOCUMENTS);
        }
        return false;
    }

    /**
     * Step after CALL_PHONE on the contacts path. It moves on to RECORD_AUDIO, directly when
     * already granted or through the callback after a fresh grant.
     */
    private boolean AskPermission_GET_ACCOUNTS() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
            Log.i("ICEMEN", "AskPermission_GET_ACCOUNTS...");
        } else {
            Log.i("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_GET_ACCOUNTS.Already.OK");
            AskPermission_RECORD_AUDIO();
        }
        return false;
    }

    /**
     * Shared step, reached from READ_PHONE_STATE on the main path and from GET_ACCOUNTS on the
     * contacts path. Both paths then continue to WRITE_CALENDAR.
     */
    private boolean AskPermission_RECORD_AUDIO() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            Log.i("ICEMEN", "AskPermission_RECORD_AUDIO...");
        } else {
            AskPermission_WRITE_CALENDAR();
        }
        return false;
    }

    /**
     * Last step. When the permission is already granted it shows the all-OK toast and calls Done;
     * a fresh grant reaches Done through the callback without the toast.
     */
    private boolean AskPermission_WRITE_CALENDAR() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR}, MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
            Log.i("ICEMEN", "AskPermission_WRITE_CALENDAR...");
        } else {
            Toast.makeText(this, "All App permission(s) OK", Toast.LENGTH_SHORT).show();
            Done();
        }
        return false;
    }

    private boolean AskPermission_READ_PHONE_STATE() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            Log.i("ICEMEN", "AskPermission_READ_PHONE_STATE...");
        } else {
            AskPermission_RECORD_AUDIO();
        }
        return false;
    }

    /**
     * Head of a second chain: READ_CONTACTS, CALL_PHONE, GET_ACCOUNTS, then RECORD_AUDIO, where it
     * joins the main path. BeginPermissionRequest starts at read storage instead.
     */
    private boolean AskPermission_READ_CONTACTS() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            Log.i("ICEMEN", "AskPermission_READ_CONTACTS...");
        } else {
            AskPermission_CALL_PHONE();
        }
        return false;
    }

    private boolean AskPermission_CALL_PHONE() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            Log.i("ICEMEN", "AskPermission_CALL_PHONE...");
        } else {
            Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_CALL_PHONE.Already.OK");
            AskPermission_GET_ACCOUNTS();
        }
        return false;
    }

    private boolean AskPermission_CAMERA() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            Log.i("ICEMEN", "AskPermission_CAMERA...");
        } else {
            Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_CAMERA.Already.OK");
            AskPermission_READ_PHONE_STATE();
        }
        return false;
    }

    /**
     * First step of the main chain. If the permission is missing, this method only fires the
     * request and returns; the next step waits for onRequestPermissionsResult with code 4.
     */
    private boolean AskPermission_READ_EXTSTORAGE() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            Log.i("ICEMEN", "AskPermission_READ_EXTSTORAGE...");
        } else {
            Log.i("ICEMEN", "MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.Already.OK");
            // Already granted, so the next step runs at once, still inside this call. A device
            // that has every permission walks the whole chain to Done this way without any prompt.
            AskPermission_WRITE_EXTSTORAGE();
        }
        return false;
    }

    private boolean AskPermission_WRITE_EXTSTORAGE() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            Log.i("ICEMEN", "AskPermission_WRITE_EXTSTORAGE...");
        } else {
            Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.Already.OK");
            AskPermission_CAMERA();
        }
        return false;
    }

    /**
     * Resumes the chain after each system prompt. Each request asks for a single permission, so
     * only grantResults[0] is checked, and an empty array counts as a denial. A grant calls the
     * same next step that the matching AskPermission_ method would call. A denial shows the
     * warning and schedules finishing. A request code with no case here does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_CAMERA.OK");
                    AskPermission_READ_PHONE_STATE();
                } else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }
            }
            break;
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_READ_PHONE_STATE.OK");
                    AskPermission_RECORD_AUDIO();
                } else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_CALL_PHONE.OK");
                    AskPermission_GET_ACCOUNTS();
                } else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_READ_CONTACTS.OK");
                    AskPermission_CALL_PHONE();
                } else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    AskPermission_WRITE_EXTSTORAGE();
                    Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.OK");
                } else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.OK");
                    AskPermission_CAMERA();
                } else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }

                return;
            }
            case MY_PERMISSIONS_REQUEST_MANAGE_DOCUMENTS: {
                // A MANAGE_DOCUMENTS grant starts no further step; only a denial is acted on.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                }
                else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }

                return;
            }
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AskPermission_WRITE_CALENDAR();
                } else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }

                return;
            }
            case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("WargaKitaPerm", "MY_PERMISSIONS_REQUEST_GET_ACCOUNTS.OK");
                    AskPermission_RECORD_AUDIO();

                } else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }
            }
            break;
            case MY_PERMISSIONS_REQUEST_WRITE_CALENDAR: {
                // A fresh WRITE_CALENDAR grant ends the chain through Done.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Done();

                } else {
                    AlertBox("WARNING !!", getString(R.string.pa_permission_warning));
                    ShowWarning();
                }
            }
            break;
        }
    }

    /**
     * Each call builds a new dialog and overwrites alertbox, so ShowWarning can dismiss only the
     * latest one. Unlike the confirmation dialog, this one is cancelable.
     */
    private void AlertBox(String title, String message) {
        alertbox = new AlertDialog.Builder(PermissionActivity.this).create();

        alertbox.setTitle(title);
        alertbox.setCancelable(true);
        alertbox.setMessage(message);
        alertbox.show();

    }

    /**
     * After 5000 ms, dismisses the warning and then always calls finish. When runmain is true it
     * first opens ActivityLogin if GotoMain holds, or calls finish if it does not.
     */
    private void ShowWarning() {
        Handler okHandler = new Handler();

        // run a runnable after 5000ms(5sec).
        okHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // close alertbox.
                if (alertbox != null)
                    alertbox.dismiss();
                if (runmain) {
                    if (GotoMain) {
                        Intent i = new Intent(getBaseContext(), ActivityLogin.class);
                        startActivity(i);
                    } else
                        finish();
                }
                finish();
            }
        }, 5000);

    }

    /**
     * Ends the chain. It opens ActivityMain only when GotoMain is true, then closes this screen in
     * both cases so that Back does not return to it.
     */
    private void Done() {

        if (GotoMain) {
            Intent intent = new Intent();
            intent.setClass(this, ActivityMain.class);
            startActivity(intent);
        }
        finish();

    }


}
