/*
 * Runs an internet speed test from a phone joined to one of the saved mesh networks, and shows the
 * ping, download and upload rates. A press on the progress bar first matches the phone's Wi-Fi
 * address against the client addresses stored for each mesh. On a match it takes a location,
 * either the network provider's cached fix or the first update, picks the nearest server region
 * from a bundled JSON asset and a random host in that region, and runs SpeedTestTask. The task
 * pings the host, then downloads and uploads through a speed test socket whose callbacks post
 * rates to the views and store them in the "com.file.user" preferences. serverList,
 * currentLocation, stTask and isRunTestMode are shared between the press handler, the location
 * callback and the task.
 */
package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.speedTest.PingProcess;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.model.Mesh;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;
import fr.bmartel.speedtest.model.SpeedTestMode;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener, so the callbacks below receive the updates that getLocation
 * requests.
 */
public class SpeedTestActivity extends AppCompatActivity implements LocationListener {
    private static final String TAG = SpeedTestActivity.class.getSimpleName();
    private final long SPEED_TEST_PERIOD = 30 *1000;

    private ProgressBar speedTestPb = null;
    private TextView txtStartSpeed = null;
    private TextView txtMeshNode = null;
    private TextView txtUpdateTime = null;
    private TextView txtPin = null;
    private TextView txtDlSpeed = null;
    private TextView txtUlSpeed = null;

    /**
     * Coordinates of each region, in the asset's order, so an index into this list is also an
     * index into the JSON "speed_test_servers" array that getNearestSpeedTestServer parses again.
     */
    private ArrayList<LatLog> serverList = null;
    /**
     * Position used to choose the server; null while a press waits for a location update, which is
     * the condition onLocationChanged checks.
     */
    private LatLog currentLocation = null;

    private LocationManager lms = null;

    /**
     * Location permissions still missing at the last resume; its length doubles as the request
     * code.
     */
    private String[] params = null;

    /**
     * Each dialog is built on first use and then reused; dismissDialog hides the first three when
     * the screen pauses.
     */
    private AlertDialog requestPermissionDialog = null;
    private AlertDialog gpsDialog = null;
    private AlertDialog netWorkIssueDialog = null;
    private AlertDialog connectApWiFiDialog = null;


    /**
     * True when the next press should start a test, false when it should cancel one; flipped after
     * each press that finds a mesh connection.
     */
    private boolean isRunTestMode = true;
    /**
     * Result of the last getConnectedMesh call.
     */
    private boolean isConnectedMesh = false;

    /**
     * Task of the most recent test, which cancelSpeedTestTask cancels.
     */
    private SpeedTestTask stTask = null;
    /**
     * Preferences holding the saved mesh list and the last test's time, node and speeds.
     */
    private SharedPreferences userPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speed_test);

        ScreenHelper.keepScreenOn(this);
        initToolbar();
        initTextView();

        // The preferences must be opened before setTxtUpdateTime, which reads the last test's time
        // and node from them.
        userPref = super.getApplication().getSharedPreferences(
                "com.file.user", Activity.MODE_PRIVATE);
        setTxtUpdateTime();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (netWorkIssueDialog != null && netWorkIssueDialog.isShowing()) {
        }

        // super.onBackPressed finishes the activity, and the override then swaps in these exit
        // animations.
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The click listener, server list, saved speeds and location check are set up on every
        // resume, so a return from the Wi-Fi, location or app settings screens picks up any change
        // made there.
        initSpeedTestPB();
        initSpeedTestData();
        initLocationManager();

        // Only missing permissions are requested, and their count is passed as the request code so
        // onRequestPermissionsResult can compare it with the number of results.
        params = permissionList();
        if (params.length != 0) {
            requestPermission(params, params.length);
        }
    }

    private void initSpeedTestData() {
        serverList = loadServiceList();
        String fDLSpeed = PreferencesUtils.getStringSpfs(userPref, "download_speed");
        String fULSpeed = PreferencesUtils.getStringSpfs(userPref, "upload_speed");
        // Saved speeds are shown only when both exist. Text size comes from the stored number,
        // e.g. "120.50" gives 30dp text and "8.20" gives 40dp.
        if (fDLSpeed.length() != 0 && fULSpeed.length() != 0) {
            setSpeedTextSize(txtDlSpeed, Float.valueOf(fDLSpeed));
            setSpeedTextSize(txtUlSpeed, Float.valueOf(fULSpeed));
            txtDlSpeed.setText(fDLSpeed);
            txtUlSpeed.setText(fULSpeed);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides any open dialog when another screen, such as a settings page opened from one,
        // covers this one; onResume can show the GPS and permission dialogs again if their cause
        // remains.
        dismissDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates still awaited for a press are no longer wanted once the screen is gone.
        if (lms != null)
            lms.removeUpdates(this);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.activity_speed_test_title));

        // The toolbar's navigation icon acts like the back key, with the same exit animation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initSpeedTestPB() {
        speedTestPb = (ProgressBar) findViewById(R.id.pb_run_speed_test);
        speedTestPb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String connMeshName = getConnectedMesh();

                LOG.d(TAG, "connMeshName" + connMeshName);
                LOG.d(TAG, "isConnectedMesh" + isConnectedMesh);
                // getConnectedMesh sets isConnectedMesh anew on each press, from the phone's
                // current Wi-Fi address.
                if (isConnectedMesh == false) {
                    showNetWorkIssueDialog();
                } else {
                    LOG.d(TAG, "isRunTest A:" + isRunTestMode);
                    // Starting a test: getLocation either runs the task at once from a cached fix
                    // or only registers for updates. In both cases btnBarInCancelState runs right
                    // after and shows the running state, and progress 1 marks the start.
                    if (isRunTestMode == true) {
                        getLocation();
                        btnBarInCancelState(connMeshName);
                        speedTestPb.setProgress(1);
                        LOG.d(TAG, "[PRESS] speedTestPb :" + speedTestPb.getProgress());
                    } else {
                        // Cancelling: stops location updates and the task, then shows the run
                        // button again.
                        cancelSpeedTestTask();
                        btnBarInRedState();
                    }
                    isRunTestMode = isRunTestMode ? false : true;
                }
                LOG.d(TAG, "isRunTest B:" + isRunTestMode);
            }
        });
    }

    private void initTextView() {
        txtStartSpeed = (TextView) findViewById(R.id.txt_start_speed);
        txtUpdateTime = (TextView) findViewById(R.id.txt_speed_test_update_time);
        txtMeshNode = (TextView) findViewById(R.id.txt_speed_test_update_mesh_node);
        txtPin = (TextView) findViewById(R.id.txt_pin);
        txtDlSpeed = (TextView) findViewById(R.id.txt_internet_download_speed);
        txtUlSpeed = (TextView) findViewById(R.id.txt_internet_upload_speed);
    }

    /**
     * Shows the stored time and node of the last started test; an empty stored value leaves that
     * view blank.
     */
    private void setTxtUpdateTime() {
        String lastTime = PreferencesUtils.getStringSpfs(userPref, "speed_test_time");
        String lastNode = PreferencesUtils.getStringSpfs(userPref, "speed_test_node");

        if (lastTime.length() == 0) {
            txtUpdateTime.setText("");
        } else {
            txtUpdateTime.setText(String.format(Locale.US, "Last speed test: %s", lastTime));
        }

        if (lastNode.length() == 0) {
            txtMeshNode.setText("");
        } else {
            txtMeshNode.setText(PreferencesUtils.getStringSpfs(userPref, "speed_test_node"));
        }
    }

    @NonNull
    private String getCurrentTime() {

        Date current = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Log.d(TAG, "sdf.format(current):" + sdf.format(current));
        return sdf.format(current);
    }

    /**
     * Offers the Wi-Fi settings screen when the phone's address matches no saved mesh client. The
     * isShowing and isFinishing check keeps a second window from opening and skips the show on a
     * closing activity.
     */
    private void showNetWorkIssueDialog() {
        if (netWorkIssueDialog == null) {
            netWorkIssueDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.activity_speed_test_speed_dialog_title)
                    .setMessage(R.string.activity_speed_test_speed_dialog_message)
                    .setPositiveButton(getString(R.string.activity_speed_test_speed_dialog_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })

                    .setNegativeButton(getString(R.string.activity_speed_test_speed_dialog_btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        }

        if (!netWorkIssueDialog.isShowing() && !isFinishing()) {
            netWorkIssueDialog.show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LOG.i(TAG, "location update : " + location.getLatitude() + "," + location.getLongitude());
        LatLog updatedLocation = getLocationLatLog(location);

        // Only the first fix after currentLocation is cleared by a press starts a test, and the
        // updates are removed then.
        if (currentLocation == null) {
            lms.removeUpdates(this);
            currentLocation = updatedLocation;
            LOG.i("currentLocation onLocationChanged", currentLocation.toString());
            // currentLocation must be set before this call, since executeSpeedTestTask builds the
            // task from it.
            executeSpeedTestTask();
        }
    }

    /**
     * Provider status changes are only logged; they neither start nor stop a test.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.d(TAG, "loc: onStatusChanged:");
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d(TAG, "loc: onProviderEnabled:");
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d(TAG, "loc: onProviderDisabled:");
    }

    /**
     * Reads each region's lat and lon from the asset, narrowing them to float before LatLog stores
     * them as double. A JSON error ends the loop, so the list keeps only the regions read before
     * it.
     */
    private ArrayList<LatLog> loadServiceList() {
        ArrayList<LatLog> list = new ArrayList();
        JSONArray jarr;
        try {
            jarr = new JSONObject(loadJSONFromAsset()).getJSONArray("speed_test_servers");
            int length = jarr.length();
            for (int i = 0; i < length; i++) {
                JSONObject job = (JSONObject) jarr.get(i);
                float latitude = (float) job.getDouble("lat");
                float longitude = (float) job.getDouble("lon");

                list.add(new LatLog(latitude, longitude));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Nullable
    private String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("speed_test_servers.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            LOG.e(TAG, "Exception occurs!!");
            return null;
        }
        return json;
    }

    /**
     * Expects both the GPS and network providers to be on; if either is off, the GPS settings
     * dialog appears. That dialog is only a prompt, and a press still runs the normal path.
     */
    private void initLocationManager() {
        lms = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER) && lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // GPS enabled
            LOG.d(TAG, "GPS ON : " + lms.isProviderEnabled(LocationManager.GPS_PROVIDER));
            LOG.d(TAG, "GPS ON : " + lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } else {
            LOG.d(TAG, "GPS OFF :");
            showGpsSettingDialog();
        }
    }

    /**
     * Offers the system location source settings, and is built once and reused like the other
     * dialogs.
     */
    private void showGpsSettingDialog() {

        if (gpsDialog == null) {
            gpsDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.activity_speed_test_gps_dialog_title)
                    .setMessage(R.string.activity_speed_test_gps_dialog_message)
                    .setPositiveButton(getString(R.string.activity_speed_test_speed_dialog_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whiich) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })

                    .setNegativeButton(getString(R.string.activity_speed_test_speed_dialog_btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        }

        if (!gpsDialog.isShowing() && !isFinishing()) {
            gpsDialog.show();
        }
    }


    /**
     * True as soon as any one permission needs a rationale; the loop stops at the first such
     * permission.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        boolean flag = false;
        for (String p : permissions) {
            flag = ActivityCompat.shouldShowRequestPermissionRationale(this, p) ? true : false;
            if (flag) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * requestCode is the number of permissions asked for, which onRequestPermissionsResult relies
     * on.
     */
    private void requestPermission(String[] permissions, int requestCode) {
        if (shouldShowRequestPermissionRationale(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    /**
     * Lists whichever of the fine and coarse location permissions are not granted, so the array
     * has 0, 1 or 2 entries.
     */
    private String[] permissionList() {
        int hasFindPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasaccessPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        List<String> permissions = new ArrayList<>();
        if (hasFindPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (hasaccessPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        return permissions.toArray(new String[permissions.size()]);
    }

    /**
     * Cannot be cancelled, and both buttons finish the activity. The positive one first opens this
     * app's details page in system settings, where location access can be granted.
     */
    private void showRequestReasonDialog() {
        if (requestPermissionDialog == null) {
            requestPermissionDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_permission_title)
                    .setMessage(R.string.dialog_location_permission_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_permission_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.dialog_permission_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
        }

        if (!requestPermissionDialog.isShowing() && !isFinishing()) {
            requestPermissionDialog.show();
        }
    }

    /**
     * Dismisses each built dialog that is on screen; dialogs never built are null and are skipped.
     */
    private void dismissDialog() {
        if (requestPermissionDialog != null && requestPermissionDialog.isShowing()) {
            requestPermissionDialog.dismiss();
        }

        if (gpsDialog != null && gpsDialog.isShowing()) {
            gpsDialog.dismiss();
        }

        if (netWorkIssueDialog != null && netWorkIssueDialog.isShowing()) {
            netWorkIssueDialog.dismiss();
        }
    }

    /**
     * The request code equals the number of permissions asked for, so a matching result count is
     * checked. For example, two missing permissions give code 2 and two results. Any denied result
     * shows the reason dialog, which ends the activity whichever button is pressed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == requestCode) {
            boolean isAllPermissionGranted = true;

            for (int result : grantResults) {
                // With &=, a single denied result turns the whole check false.
                isAllPermissionGranted &= result == PackageManager.PERMISSION_GRANTED ? true : false;
            }

            if (!isAllPermissionGranted) {
                showRequestReasonDialog();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Switches the screen to running. It shows the mesh room name and stores the start time and
     * node as the last test. It also colours the status red, turns the button into cancel and
     * zeroes both speeds. The stored time is when the test started, while btnBarInRedState later
     * shows the time it ended.
     */
    private void btnBarInCancelState(String connMeshName) {

        txtMeshNode.setText(connMeshName);
        PreferencesUtils.saveStringSpfs(userPref, "speed_test_time", getCurrentTime());
        PreferencesUtils.saveStringSpfs(userPref, "speed_test_node", connMeshName);
        txtUpdateTime.setText(R.string.activity_speed_test_running);
        txtUpdateTime.setTextColor(Color.parseColor("#e2231a"));
        txtStartSpeed.setText(R.string.activity_speed_test_btn_cancel_speed_test);
        txtDlSpeed.setText("0");
        txtUlSpeed.setText("0");
    }

    /**
     * Looks for the phone's Wi-Fi address among the clients of every saved mesh and returns that
     * mesh's room name, or an empty string. The loops keep going after a match, so when several
     * clients match, the last matching mesh in list order wins. With no Wi-Fi service or no saved
     * list, it returns empty and isConnectedMesh stays false.
     */
    private String getConnectedMesh() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        ArrayList<Mesh> meshList = PreferencesUtils.getMeshListSpfs(userPref, "mesh_list");

        String meshName = "";
        isConnectedMesh = false;

        if (wifiMgr != null && meshList != null) {
            if (meshList.size() != 0) {
                String currentIp = getWifiIPAddress(wifiMgr);
                LOG.e(TAG, "currentIp :" + currentIp);
                for (Mesh m :
                        meshList) {
                    List<Client> clientList = m.getClientList();
                    if (clientList.size() != 0) {
                        for (Client c :
                                clientList) {

                            LOG.e(TAG, "c.getIp() :" + c.getIp());
                            if (c.getIp().equals(currentIp)) {
                                meshName = m.getRoom();
                                isConnectedMesh = true;
                            }
                        }
                    }
                }
            }
        }
        return meshName;
    }

    private String getWifiIPAddress(WifiManager wifiMgr) {
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        return Formatter.formatIpAddress(ip);
    }

    /**
     * Puts the button back into its run state, with a full bar and a grey status showing the
     * current time. It runs after a finish, a failure or a cancel; every call from the task goes
     * through runOnUiThread.
     */
    private void btnBarInRedState() {
        txtStartSpeed.setText(R.string.activity_speed_test_btn_run_speed_test);
        speedTestPb.setProgress(100);
        txtUpdateTime.setText(String.format(Locale.US, "Last speed test: %s", getCurrentTime()));
        txtUpdateTime.setTextColor(Color.parseColor("#c9caca"));
    }

    /**
     * Needs both location permissions; without either, no test starts, even though the press
     * handler still shows the running state.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            String provider = "network";
            // A cached network-provider fix starts the test at once, with no wait for updates.
            Location lastLocation = lms.getLastKnownLocation(provider);

            if (lastLocation != null) {
                LOG.i(TAG, "got the last known location!");
                LatLog latLog = getLocationLatLog(lastLocation);
                LOG.i(TAG, "currentLocation getLocation :" + currentLocation);
                LOG.i(TAG, "latLog :" + latLog);
                if (latLog != null) {
                    currentLocation = latLog;
                    LOG.i(TAG, "lastLocation = " + currentLocation.toString());
                    executeSpeedTestTask();
                }
            } else {
                currentLocation = null;
                // No cached fix: currentLocation is cleared so onLocationChanged accepts the next
                // fix. Updates come from both providers with a 10000 ms minimum interval and a 500
                // m minimum distance.
                lms.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 500, this);
                lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 500, this);
                LOG.e(TAG, "lastLocation is null");
            }
        }
    }

    private void executeSpeedTestTask() {
        // A fresh task is built for each test, because an AsyncTask can be executed only once. Its
        // constructor chooses the server from currentLocation on this thread.
        stTask = new SpeedTestTask(currentLocation);
        if (stTask != null) {
            stTask.execute();
        }
    }

    private void cancelSpeedTestTask() {
        // A cancel before the fix came also ends the wait for it, so no test starts later.
        lms.removeUpdates(this);
        if (stTask != null) {
            stTask.cancel(true);
        }
    }

    /**
     * Converts a fix to a LatLog and logs the altitude, which LatLog does not keep. A null fix
     * shows a toast and returns null.
     */
    @Nullable
    private LatLog getLocationLatLog(Location location) {

        LatLog log;
        if (location != null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            double altitude = location.getAltitude();

            LOG.i(TAG, "longitude = " + longitude);
            LOG.i(TAG, "latitude = " + latitude);
            LOG.i(TAG, "altitude = " + altitude);

            log = new LatLog(latitude, longitude);
        } else {
            Toast.makeText(this, "Can't get your location", Toast.LENGTH_LONG).show();
            log = null;
        }
        return log;
    }

    /**
     * Values of 100 or more get 30dp text and lower values get 40dp; e.g. 99.99 stays at 40dp and
     * 100.00 drops to 30dp.
     */
    private void setSpeedTextSize(TextView text, double speed) {
        if (speed >= 100) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        } else {
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        }
    }


    /**
     * Runs one test off the UI thread: ping, then download, then upload. View changes go through
     * post or runOnUiThread because doInBackground runs on a background thread.
     */
    private class SpeedTestTask extends AsyncTask<Void, Void, String> {

        /**
         * Paths on the chosen host: an image to download and a script that receives the upload.
         */
        private static final String DL_URI = "/speedtest/random2000x2000.jpg";
        private static final String UL_URI = "/speedtest/upload.php";
        /**
         * Host name without ":8080", so the http URLs built below use the default port 80.
         */
        private String HOST;

        /**
         * Uses the given address as the host, with no server lookup.
         */
        public SpeedTestTask(String address) {
            HOST = address;
        }

        public SpeedTestTask(LatLog latlog) {
            // Nearest region, then a random host in it; e.g. "name:8080" becomes "name". If the
            // JSON lookup fails, the host is an empty string.
            HOST = getNearestSpeedTestServer(latlog, serverList).replace(":8080", "");
            LOG.d(TAG, "HOST :" + HOST);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The ping gates the whole test. If the host is unreachable, or ping throws, no transfer
         * starts, the button is reset to its red state and the task returns null.
         */
        @Override
        protected String doInBackground(Void... params) {
            boolean isHostReachable = false;

            PingProcess pingProcess = new PingProcess(HOST);
            LOG.d(TAG, "doInBackground ");
            try {
                pingProcess.ping();
                if (pingProcess.isReachable() == true) {

                    // The ping time is shown after the ping label, e.g. 12.5 appears as the label
                    // followed by "12.5".
                    final float pingNumber = pingProcess.getPingTime();
                    txtPin.post(new Runnable() {
                        @Override
                        public void run() {
                            txtPin.setText(getResources().getString(R.string.activity_speed_test_ping) + String.valueOf(pingNumber));
                        }
                    });

                    isHostReachable = true;
                } else {
                    LOG.e(TAG, String.format(Locale.US, "Something wrong! [%s]", pingProcess.getErrorState()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnBarInRedState();
                        }
                    });
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnBarInRedState();
                    }
                });
            }

            if (isHostReachable) {
                // One socket carries both phases; the listener starts the upload when the download
                // ends.
                final SpeedTestSocket speedTestSocket = new SpeedTestSocket();

                speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
                    @Override
                    public void onCompletion(SpeedTestReport report) {
                        // Completion and progress reports carry their own mode, which picks the
                        // download or upload handler.
                        if (report.getSpeedTestMode() == SpeedTestMode.DOWNLOAD) onDownloadFinished(report); else onUploadFinished(report);
                    }

                    @Override
                    public void onProgress(float percent, SpeedTestReport report) {
                        if (report.getSpeedTestMode() == SpeedTestMode.DOWNLOAD) onDownloadProgress(percent, report); else onUploadProgress(percent, report);
                    }

                    @Override
                    public void onError(SpeedTestError speedTestError, String errorMessage) {
                        // Errors come without a report, so the socket's current mode decides which
                        // phase failed.
                        if (speedTestSocket.getSpeedTestMode() == SpeedTestMode.DOWNLOAD) onDownloadError(speedTestError, errorMessage); else onUploadError(speedTestError, errorMessage);
                    }

                    public void onDownloadFinished(SpeedTestReport report) {
                        LOG.i(TAG, "[DL FINISHED] rate in octet/s : " + report.getTransferRateOctet());
                        LOG.i(TAG, "[DL FINISHED] rate in bit/s   : " + report.getTransferRateBit());
                        LOG.d(TAG, "onDownloadFinished is cancel :" + isCancelled());
                        if (!isCancelled()) {
                            // Bits per second divided by 1E06 gives megabits per second; e.g.
                            // 25,300,000 bit/s shows as 25.30.
                            final double fDlSpeed = ((report.getTransferRateBit().doubleValue()) / 1E06);
                            txtDlSpeed.post(new Runnable() {
                                @Override
                                public void run() {
                                    setSpeedTextSize(txtDlSpeed, fDlSpeed);
                                    txtDlSpeed.setText(String.format(Locale.US, "%.2f", fDlSpeed));
                                    speedTestPb.setProgress(50);
                                }
                            });

                            // The upload of 1000000 octets starts only after a download that was
                            // not cancelled, and it goes to the same host.
                            speedTestSocket.startUpload("http://" + HOST + UL_URI, 1000000);
                            // Stores the view's text at this moment under download_speed, which
                            // initSpeedTestData reads back on resume.
                            PreferencesUtils.saveStringSpfs(userPref, "download_speed", txtDlSpeed.getText().toString());
                            LOG.d(TAG, "DOWNLOAD_SPEED :" + txtDlSpeed.getText().toString());
                        } else {
                            // A cancelled download does not go on to upload; the button returns to
                            // its run state.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnBarInRedState();
                                }
                            });
                        }
                    }

                    // A failed download still moves on to the upload, with the bar set to halfway.
                    public void onDownloadError(SpeedTestError speedTestError, String errorMessage) {
                        LOG.e(TAG, "Download error");
                        LOG.d(TAG, "onDownloadError is cancel :" + isCancelled());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speedTestPb.setProgress(50);
                            }
                        });

                        speedTestSocket.startUpload("http://" + HOST + UL_URI, 1000000);
                    }

                    public void onUploadFinished(SpeedTestReport report) {
                        LOG.i(TAG, "[UL FINISHED] rate in octet/s : " + report.getTransferRateOctet());
                        LOG.i(TAG, "[UL FINISHED] rate in bit/s   : " + report.getTransferRateBit());
                        LOG.d(TAG, "onUploadFinished is cancel :" + isCancelled());

                        // Only an upload that finished without a cancel writes the final upload
                        // rate, and it ends the test with btnBarInRedState.
                        if (!isCancelled()) {
                            // Same conversion as the download; e.g. 5,120,000 bit/s shows as 5.12.
                            final double fUlSpeed = ((report.getTransferRateBit().doubleValue()) / 1E06);

                            txtUlSpeed.post(new Runnable() {
                                @Override
                                public void run() {
                                    setSpeedTextSize(txtUlSpeed, fUlSpeed);
                                    txtUlSpeed.setText(String.format(Locale.US, "%.2f", fUlSpeed));
                                }
                            });
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnBarInRedState();
                                }
                            });
                            LOG.d(TAG, "UPLOAD_SPEED :" + txtUlSpeed.getText().toString());

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnBarInRedState();
                                }
                            });
                        }
                    }

                    // An upload error ends the test, and the upload view keeps whatever value it
                    // last showed.
                    public void onUploadError(SpeedTestError speedTestError, String errorMessage) {
                        LOG.e(TAG, "Upload error");
                        LOG.d(TAG, "onUploadError is cancel :" + isCancelled());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnBarInRedState();
                            }
                        });
                        LOG.d(TAG, "[ UP Error] speedTestPb :" + speedTestPb.getProgress());
                    }

                    // The download fills the first half of the bar; e.g. percent 40 gives progress
                    // 20.
                    public void onDownloadProgress(float percent, SpeedTestReport report) {
                        LOG.i(TAG, "[DL PROGRESS] progress : " + percent + "%");
                        LOG.i(TAG, "[DL PROGRESS] rate in octet/s : " + report.getTransferRateOctet());
                        LOG.i(TAG, "[DL PROGRESS] rate in bit/s   : " + report.getTransferRateBit());
                        LOG.d(TAG, "onDownloadProgress is cancel :" + isCancelled());
                        if (!isCancelled()) {
                            // During progress the rate is divided by 1,048,576, so 10,485,760
                            // bit/s shows as 10.00.
                            final double fDlSpeed = ((report.getTransferRateBit().doubleValue()) / 1.048576E06);
                            speedTestPb.setProgress((int) ((percent) / 2));
                            LOG.d(TAG, "[DL PROGRESS] speedTestPb :" + speedTestPb.getProgress());

                            txtDlSpeed.post(new Runnable() {
                                @Override
                                public void run() {
                                    setSpeedTextSize(txtDlSpeed, fDlSpeed);
                                    txtDlSpeed.setText(String.format(Locale.US, "%.2f", fDlSpeed));
                                }
                            });
                            // The view's current text is stored again at each progress step.
                            PreferencesUtils.saveStringSpfs(userPref, "download_speed", txtDlSpeed.getText().toString());
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnBarInRedState();
                                }
                            });
                        }
                    }

                    // The upload fills the second half of the bar; e.g. percent 40 gives 40 / 2 +
                    // 50 = 70.
                    public void onUploadProgress(float percent, SpeedTestReport report) {
                        LOG.i(TAG, "[UL PROGRESS] progress : " + percent + "%");
                        LOG.i(TAG, "[UL PROGRESS] rate in octet/s : " + report.getTransferRateOctet());
                        LOG.i(TAG, "[UL PROGRESS] rate in bit/s   : " + report.getTransferRateBit());
                        LOG.d(TAG, "onUploadProgress is cancel :" + isCancelled());
                        if (!isCancelled()) {
                            // Divides by 1,048,576 like the download progress; e.g. 2,097,152
                            // bit/s shows as 2.00.
                            final double fUlSpeed = ((report.getTransferRateBit().doubleValue()) / 1.048576E06);
                            speedTestPb.setProgress((int) (percent / 2) + 50);
                            LOG.d(TAG, "[UL PROGRESS] speedTestPb :" + speedTestPb.getProgress());
                            txtUlSpeed.post(new Runnable() {
                                @Override
                                public void run() {
                                    setSpeedTextSize(txtUlSpeed, fUlSpeed);
                                    txtUlSpeed.setText(String.format(Locale.US, "%.2f", fUlSpeed));
                                }
                            });
                            // upload_speed is saved only here, from progress reports.
                            // initSpeedTestData needs both saved speeds before it shows either.
                            PreferencesUtils.saveStringSpfs(userPref, "upload_speed", txtUlSpeed.getText().toString());
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnBarInRedState();
                                }
                            });
                        }
                    }

                    // Only logs whether the task was cancelled; nothing else changes.
                    public void onInterruption() {
                        LOG.d(TAG, "onInterruption is cancel :" + isCancelled());
                    }
                });
                // Starts the download phase; everything after it is driven by the listener
                // callbacks.
                speedTestSocket.startDownload("http://" + HOST + DL_URI);
            }

            // The result is always null; onPostExecute only logs it.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            LOG.d(TAG, "onPostExecute");
            super.onPostExecute(s);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            LOG.d(TAG, "onProgressUpdate :" + values);
        }
    }

    /**
     * Latitude and longitude in degrees, of a server region or of the phone; toString gives
     * "[lat,lon]" for the logs.
     */
    class LatLog {
        double lat = 0;
        double lon = 0;

        LatLog(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public String toString() {
            return "[" + lat + "," + lon + "]";
        }
    }

    /**
     * Parses the asset again, takes the region at the nearest index and returns the "host" of a
     * random entry in its "servers" array. An empty array gives index 0, whose lookup throws
     * JSONException, so the result is an empty string.
     */
    private String getNearestSpeedTestServer(LatLog current, ArrayList<LatLog> list) {
        String serverStr = "";
        int regionIndex = findNearestServerRegion(current, list);

        JSONArray jarr;
        try {
            jarr = new JSONObject(loadJSONFromAsset()).getJSONArray("speed_test_servers");

            JSONArray servers = ((JSONObject) jarr.get(regionIndex)).getJSONArray("servers");
            int serverIndex = getRandomIndex(servers.length());
            serverStr = ((JSONObject) servers.get(serverIndex)).getString("host");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serverStr;
    }

    /**
     * Returns the index of the region closest to currentLatLog, measured with
     * Location.distanceBetween; e.g. regions 9000 km, 300 km and 700 km away give index 1.
     */
    private int findNearestServerRegion(LatLog currentLatLog, ArrayList<LatLog> list) {
        // Starts above any distance on Earth in metres, so the first region in the list always
        // replaces it; with an empty list the method returns region 0.
        double minDistance = Float.MAX_VALUE;
        int index = 0;

        // Ties keep the earlier region, because only a strictly smaller distance moves the index.
        for (int i = 0; i < list.size(); i++) {
            LatLog node = list.get(i);
            // distance in metres between the position and the region; the smallest one wins
            float[] distance = new float[1];
            Location.distanceBetween(currentLatLog.lat, currentLatLog.lon, node.lat, node.lon, distance);
            double regionDistance = distance[0];
            if (regionDistance < minDistance) {
                minDistance = regionDistance;
                index = i;
            }
        }

        return index;
    }

    /**
     * Returns a uniform index from 0 to arrayLength - 1, e.g. 0, 1 or 2 for three servers, and 0
     * when the array is empty.
     */
    private int getRandomIndex(int arrayLength) {
        int i = 0;

        if (arrayLength != 0) {
            Random r = new Random();
            i = r.nextInt(arrayLength);
        }
        return i;
    }
}
