/*
 * Runs as an Android service that finds the user's IoT device, connects to its AWS IoT MQTT
 * endpoint and keeps the device's shadow state copied into the "com.file.user" shared preferences.
 * The work is split between background threads (certificate, device list, lookup, shadow read) and
 * a main-thread handler. Each thread reports a response code through MsgHandler, and the matching
 * check method then moves on, retries up to a bounded count, or announces failure. Progress and
 * failures go out as local broadcasts with action "com.example.localbroadcasttest" and a "message"
 * extra. Incoming MQTT messages arrive as local broadcasts, and each one triggers a fresh shadow
 * read; the parsed network, node and client lists are written to preferences before BCST_GET_INFO
 * is sent.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.melreza.sdk.device.response.IoTDeviceInfoResponse;
import com.melreza.sdk.device.response.UserIoTDevice;
import com.melreza.webservice.sdk.iot.AskeyIoTUtils;
import com.melreza.webservice.sdk.iot.callback.MqttConnectionCallback;
import com.melreza.webservice.sdk.iot.callback.MqttServiceConnectedCallback;
import com.melreza.webservice.sdk.model.auth.v3.DeviceProvidersQueryOptions;
import com.melreza.webservice.sdk.service.iot.AskeyIoTService;
import com.melreza.webservice.sdk.service.web.AskeyWebService;
import com.melreza.webservice.sdk.task.DeviceOAuthApiCallback;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.model.Mesh;
import crop.computer.askey.spiderwifimesh.dashboard.model.Network;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.GetCertThread;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.ListIotDeviceThread;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.LookUpIotThread;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.useruinfo.UserInfo;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttControlService extends Service {
    private static String TAG = MqttControlService.class.getSimpleName();

    /**
     * Values for the "message" extra of broadcasts sent by the private sendBroadcast; listeners
     * tell status events apart by these strings, since every event shares one action.
     */
    public final static String BCST_REFRESH = "refresh";
    public final static String BCST_START_SERVICE = "start_service";
    public final static String BCST_GET_INFO = "getInfo_Finish";
    public final static String BCST_LOOKUP_FAILED = "lookup_failed";
    public final static String BCST_GET_SHADOW_FAILED = "get_shadow_failed";
    public final static String BCST_SHADOWS_NOT_EXIT = "shadows_not_exit";
    public final static String BCST_GET_DEVICE_LIST_FAILED = "get_device_list_failed";
    public final static String BCST_SHADOWS_RECONECT_MQTT = "reconnecting MQTT";

    /**
     * Static, so these can be read without a service instance; initUserData sets the account on
     * each onCreate, and the MQTT callbacks set and clear the flag.
     */
    public static UserInfo userAccount;
    public static boolean isMqttConnected = false;

    private MsgHandler handler;
    private SharedPreferences userPref;

    private LookUpIotThread lookUpIotThread = null;
    private ListIotDeviceThread listIotDeviceThread = null;
    private Thread workThread;

    /**
     * Holds the result of the last lookup that returned 200, and stays null until then. While it
     * is null, connectMqtt and getShadowState fall back to lookUpDevice.
     */
    private static IoTDeviceInfoResponse deviceInfoResponse;

    /**
     * parReportData replaces this and the three lists below together on each parsed shadow. The
     * save methods call size on them and iterate them, so all four must be set before
     * saveNetworkData runs.
     */
    private Network networkReportedData = null;

    private ArrayList<Mesh> meshList = null;
    private ArrayList<Client> clientsList = null;
    private ArrayList<BlkClient> blkClientsList = null;

    private MqttChangedReceiver receiver = null;

    /**
     * Holds one retry counter per stage. Each check method stops retrying once its counter reaches
     * 5 and broadcasts failure; returnToDefaultRetryCount clears all four.
     */
    private int retryLookup = 0;
    private int retryGetShadow = 0;
    private int retryListIot = 0;
    private int retryActivate = 0;

    /**
     * Holds the module and uuid last read from preferences by lookUpDevice or changeIotDevice;
     * after a successful lookup, activation uses deviceUuid.
     */
    private String deviceModule;
    private String deviceUuid;

    /**
     * Returns the static lookup result, which is null until a lookup returns 200.
     */
    public static IoTDeviceInfoResponse getDeviceInfoResponse() {
        return deviceInfoResponse;
    }

    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            // Any write that changes "uuid", except the one checkIotList makes, restarts discovery
            // by requesting a new certificate.
            if ("uuid".equals(key)) {
                getCertificate();
            }
        }
    };


    /**
     * The IoT service calls this after configAWSIot. Only success moves on, to connectAwsIot; an
     * error is just logged and nothing is retried.
     */
    private MqttServiceConnectedCallback mqttServiceConnectedCallback = new MqttServiceConnectedCallback() {

        @Override
        public void onMqttServiceConnectedSuccess() {
            Log.i(TAG, "onMqttServiceConnectedSuccess");
            connectAwsIot();
        }

        @Override
        public void onMqttServiceConnectedError() {
            Log.e(TAG, "onMqttServiceConnectedError()");
        }
    };

    private MqttConnectionCallback mqttConnectionCallback = new MqttConnectionCallback() {
        @Override
        public void onConnected() {
            Log.i(TAG, "onConnected()");
            // Subscriptions are made before the flag is set, so isMqttConnected becomes true only
            // after subscribeTopic has returned.
            subscribeTopic();
            isMqttConnected = true;
        }

        @Override
        public void unConnected(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus awsIotMqttClientStatus) {
            Log.e(TAG, "unConnected()");

            Log.e(TAG, "awsIotMqttClientStatus :" + awsIotMqttClientStatus.name());
            Log.e(TAG, "awsIotMqttClientStatus :" + awsIotMqttClientStatus.toString());
            Log.e(TAG, "awsIotMqttClientStatus :" + awsIotMqttClientStatus.ordinal());

            // Only the status whose string form is "Reconnecting" clears the flag and notifies;
            // other statuses are only logged. The broadcast and toast are posted to the handler,
            // which was created in onCreate, so they run on the main thread.
            if (awsIotMqttClientStatus.toString().equals("Reconnecting")) {
                isMqttConnected = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(BCST_SHADOWS_RECONECT_MQTT);
                        Toast.makeText(MqttControlService.this, "The MqttConnection is Reconnecting", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Handles the device-list result while fewer than 5 retries have been used. A 200 with a
     * matching device saves the first device and looks it up, while a 200 without one broadcasts
     * BCST_SHADOWS_NOT_EXIT and stops. Code 9998 is only logged, and any other code lists again
     * after 3 seconds. Example: five failures in a row raise retryListIot from 0 to 5, each
     * scheduling one more list, and the result after that broadcasts BCST_GET_DEVICE_LIST_FAILED
     * whatever its code.
     */
    private void checkIotList(int responseCode) {
        if (retryListIot < 5) {
            if (responseCode == 200) {
                if (listIotDeviceThread.isAp5630Existed()) {
                    // userPrefListener is left out while "uuid" is saved, so only the lookup on
                    // the next line carries the chain on.
                    userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
                    saveDeviceUuid(listIotDeviceThread.getFirstDevice());
                    userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
                    lookUpDevice();
                    // The counter is reset only when a device is found; the 200 case with no match
                    // leaves it as it is.
                    retryListIot = 0;
                } else {
                    MqttControlService.this.sendBroadcast(BCST_SHADOWS_NOT_EXIT);
                    Toast.makeText(MqttControlService.this, "Ap5630 iot device is not exited", Toast.LENGTH_LONG).show();
                }

            } else if (responseCode == 9998) {
                LOG.e(TAG, "API_JAVA_EXCEPTION");

            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getIotDeviceInfo();
                    }
                }, 3000L);
                retryListIot++;
            }
        } else {
            MqttControlService.this.sendBroadcast(BCST_GET_DEVICE_LIST_FAILED);
            Toast.makeText(MqttControlService.this, "get iot device info error :", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On 200, the thread's result becomes deviceInfoResponse, and then activation, MQTT setup and
     * a first shadow read start in that order. Both connectMqtt and getShadowState need
     * deviceInfoResponse set, or they look the device up again. Code 400005 starts over from the
     * device list, 9998 does nothing further, and any other code looks up again at once, with no
     * delay, counting toward the limit of 5.
     */
    private void checkLookUpDevice(int responseCode) {
        if (retryLookup < 5) {
            switch (responseCode) {
                case 200:
                    retryLookup = 0;
                    deviceInfoResponse = lookUpIotThread.getDeviceInfoResponse();
                    // deviceUuid was read from preferences by the lookUpDevice or changeIotDevice
                    // call that started this lookup.
                    activateDevice(deviceUuid);
                    connectMqtt();
                    getShadowState();
                    break;
                case 400005:
                    getIotDeviceInfo();
                    Toast.makeText(this, "device.lookup.notfound", Toast.LENGTH_SHORT).show();
                    break;
                case 9998:
                    break;
                default:
                    lookUpDevice();
                    retryLookup++;
                    break;
            }
        } else {
            MqttControlService.this.sendBroadcast(BCST_LOOKUP_FAILED);
            Toast.makeText(MqttControlService.this, "LOOKUP_IOT_DEVICE_Failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Within this class, GET_SHADOW_ERROR is sent only by parErrorData and by a parse failure in
     * parReportData, so the 200 branch here only resets the counter. Code 400006 restarts from the
     * device list. Other codes, including 0 for unreadable bodies, read the shadow again after 3
     * seconds, until 5 retries are used.
     */
    private void checkGetShadow(int responseCode) {
        if (retryGetShadow < 5) {
            if (responseCode == 200) {
                retryGetShadow = 0;
            } else if (responseCode == 400006) {
                getIotDeviceInfo();
                Toast.makeText(MqttControlService.this, "The iot device is deleted", Toast.LENGTH_SHORT).show();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getShadowState();
                    }
                }, 3000L);
                retryGetShadow++;
            }
        } else {
            MqttControlService.this.sendBroadcast(BCST_GET_SHADOW_FAILED);
            Toast.makeText(MqttControlService.this, "GET_SHADOW_Failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the device's model, unique id, id and display name; checkUuidExited and lookUpDevice
     * read "module" and "uuid" back.
     */
    private void saveDeviceUuid(UserIoTDevice device) {
        PreferencesUtils.saveStringSpfs(userPref, "module", device.getDevicemodel());
        PreferencesUtils.saveStringSpfs(userPref, "uuid", device.getUniqueid());
        PreferencesUtils.saveStringSpfs(userPref, "device_id", device.getDeviceid());
        PreferencesUtils.saveStringSpfs(userPref, "device_display_name", device.getDisplayname());
    }

    /**
     * onBind returns this binder, so bound clients can call getService and then use refresh,
     * changeIotDevice or getIotDeviceInfo directly.
     */
    public ServiceBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "MainService onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "MainService onUnbind");
        return super.onUnbind(intent);
    }

    public class ServiceBinder extends Binder {
        public MqttControlService getService() {
            return MqttControlService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler must exist before getCertificate, because the certificate thread reports to
        // it.
        handler = new MsgHandler(this);
        initPref();
        initUserData();

        // The startup chain is: certificate (GET_CERT_FINISH), then device list
        // (LIST_IOT_DEVICE_FINISH) or lookup (LOOKUP_IOT_DEVICE_FINISH), then activation, MQTT
        // connect and shadow read (GET_SHADOW_ERROR on failure).
        getCertificate();
        registerServiceReceiver();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
    }

    private void initPref() {
        userPref = getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    }

    /**
     * Copies the stored account email and password into the static userAccount each time the
     * service is created.
     */
    private void initUserData() {
        String userEmail = UserPreference.getAccountEmail(getApplicationContext());
        String userPwd = UserPreference.getAccountPassword(getApplicationContext());
        userAccount = new UserInfo(userEmail, userPwd);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterServiceReceiver();
        // Undoes both registrations made in onCreate.
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    /**
     * Starts the first stage and broadcasts BCST_START_SERVICE right away, before the certificate
     * result arrives; that result comes back as GET_CERT_FINISH.
     */
    private void getCertificate() {
        GetCertThread getCertThread = new GetCertThread(handler, getApplicationContext());
        getCertThread.start();

        sendBroadcast(BCST_START_SERVICE);
    }

    /**
     * Returns true only when both "module" and "uuid" are non-empty, in which case startup skips
     * the device list and goes straight to lookup. getStringSpfs must return a non-null string,
     * since length is called on it.
     */
    private boolean checkUuidExited() {
        return PreferencesUtils.getStringSpfs(userPref, "module").length() != 0
                && PreferencesUtils.getStringSpfs(userPref, "uuid").length() != 0;
    }

    /**
     * Reads module and uuid fresh on each call, so a uuid just saved by checkIotList is used. Any
     * lookup still running is interrupted and replaced, so lookUpIotThread, which
     * checkLookUpDevice reads, is always the newest thread.
     */
    private void lookUpDevice() {
        deviceModule = PreferencesUtils.getStringSpfs(userPref, "module");
        deviceUuid = PreferencesUtils.getStringSpfs(userPref, "uuid");
        if (lookUpIotThread != null && lookUpIotThread.isAlive()) {
            lookUpIotThread.interrupt();
        }
        lookUpIotThread = new LookUpIotThread(handler, getApplicationContext(), deviceModule, deviceUuid);
        lookUpIotThread.start();

    }

    /**
     * Uses the same interrupt-and-replace pattern for the list thread; checkIotList reads its
     * results from whichever thread is stored here.
     */
    public void getIotDeviceInfo() {
        if (listIotDeviceThread != null && listIotDeviceThread.isAlive()) {
            listIotDeviceThread.interrupt();
        }
        listIotDeviceThread = new ListIotDeviceThread(handler, getApplicationContext());
        listIotDeviceThread.start();
    }

    /**
     * Needs a REST endpoint from the lookup. The endpoint is turned into an MQTT endpoint, and the
     * device info is also stored statically in UserInfo before configuring. Without an endpoint,
     * the device is looked up again.
     */
    private void connectMqtt() {
        if (deviceInfoResponse != null && deviceInfoResponse.getRestEndpoint() != null) {
            UserInfo.setDeviceInfoResponse(deviceInfoResponse);
            AskeyIoTService.getInstance(getApplicationContext()).configAWSIot(AskeyIoTUtils.translatMqttUseEndpoint(deviceInfoResponse.getRestEndpoint()), mqttServiceConnectedCallback);
        } else {
            lookUpDevice();
        }
    }

    /**
     * Makes three subscriptions on the one shadow topic from the lookup: get, delta, and the topic
     * plus "/accepted". connectMqtt configures MQTT only when deviceInfoResponse is set, so that
     * value is present when onConnected reaches this.
     */
    private void subscribeTopic() {
        AskeyIoTService.getInstance(getApplicationContext()).subscribeGetShadowMqtt(deviceInfoResponse.getShadowTopic());
        AskeyIoTService.getInstance(getApplicationContext()).subscribeMqttDelta(deviceInfoResponse.getShadowTopic());
        AskeyIoTService.getInstance(getApplicationContext()).subscribeMqtt(deviceInfoResponse.getShadowTopic() + "/accepted");
    }

    /**
     * BCST_GET_INFO is sent only after both save steps, so listeners that read preferences find
     * the new data.
     */
    private void saveNetworkData() {
        saveNetworkInfo();
        saveNodeInfo();
        MqttControlService.this.sendBroadcast(BCST_GET_INFO);
    }

    /**
     * Besides counts and lists, this stores the network's bh id and key through UserPreference.
     */
    private void saveNetworkInfo() {
        PreferencesUtils.saveNetworkReportedData(userPref, networkReportedData);
        PreferencesUtils.saveIntSpfs(userPref, "mesh_node_number", meshList.size());
        PreferencesUtils.saveIntSpfs(userPref, "mesh_client_number", clientsList.size());
        PreferencesUtils.saveIntSpfs(userPref, "blk_client_number", blkClientsList.size());
        PreferencesUtils.saveBlkClientListSpfs(userPref, blkClientsList, "blk_client_list");
        UserPreference.setBhSsid(this,networkReportedData.getBhId());
        UserPreference.setBhPwd(this,networkReportedData.getBhKey());
    }

    /**
     * Each node's room is saved with the node's unique id as the key. Both flags are ORs over all
     * nodes. Example: for three nodes where only the second is rebooting, system_rebooting is
     * saved as true. mesh_blk_client_number counts clients whose isHasBlk is true, checked after
     * checkLocalNameAndType has run on each one.
     */
    private void saveNodeInfo() {
        boolean isNewFwAvailable = false;
        boolean isSystemRebooting = false;
        int blkNo = 0;
        for (Mesh m : meshList) {
            PreferencesUtils.saveStringSpfs(userPref, m.getUnique(), m.getRoom());
            isNewFwAvailable = isNewFwAvailable | m.isNeedFwUpgrade();
            isSystemRebooting = isSystemRebooting | m.isRebooting();
        }

        for (Client c : clientsList) {
            c.checkLocalNameAndType(getApplication());
            if (c.isHasBlk()) {
                blkNo++;
            }
        }

        LOG.d(TAG, "isNewFwAvailable :" + isNewFwAvailable);
        PreferencesUtils.saveBooleanSpfs(userPref, "new_fw_available", isNewFwAvailable);
        PreferencesUtils.saveBooleanSpfs(userPref, "system_rebooting", isSystemRebooting);
        PreferencesUtils.saveMeshListSpfs(userPref, meshList, "mesh_list");
        PreferencesUtils.saveClientListSpfs(userPref, clientsList, "client_list");
        PreferencesUtils.saveIntSpfs(userPref, "mesh_blk_client_number", blkNo);
    }

    /**
     * Receives only the two MQTT actions from its filter. Either action is just logged, and every
     * received broadcast starts a new shadow read over the API instead of using the message
     * payload.
     */
    public class MqttChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String receivedMessage;
            String getShadowMessage;

            if (action.equals("mqtt_receiver_message")) {
                receivedMessage = intent.getStringExtra("mqtt_message_data_tag");
                Log.i(TAG, receivedMessage);
            } else if (action.equals("mqtt_get_shadow")) {
                getShadowMessage = intent.getStringExtra("mqtt_get_shadow_data_tag");
                Log.i(TAG, getShadowMessage);
            }

            getShadowState();
        }
    }

    /**
     * Registers on the app's local broadcast bus; unregisterServiceReceiver removes the same
     * receiver instance.
     */
    public void registerServiceReceiver() {
        receiver = new MqttChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("mqtt_receiver_message");
        filter.addAction("mqtt_get_shadow");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    public void unregisterServiceReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Connects using the user id as the file name, with the cert and pk read from UserInfo at
     * connect time. The result arrives on mqttConnectionCallback.
     */
    private void connectAwsIot() {
        String fileName = UserPreference.getUserId(getApplicationContext());
        String cert = UserInfo.getCert();
        String pk = UserInfo.getPk();

        AskeyIoTService.getInstance(getApplicationContext()).connectToAWSIot(fileName, cert, pk, mqttConnectionCallback);
    }

    // Synchronized: each MQTT message starts its own worker, and they share the fields below.
    private synchronized void parReportData(String shadowState) {
        try {
            networkReportedData = new Network(shadowState);
            clientsList = networkReportedData.getClientsList();
            meshList = networkReportedData.getMeshList();
            blkClientsList = networkReportedData.getBlkClientsList();
            saveNetworkData();
        } catch (JSONException e) {
            e.printStackTrace();
            // An unreadable shadow is read again like a failed one.
            MessageHandler.sendMeaasge(handler, MessageHandler.GET_SHADOW_ERROR, 0);
        }
    }

    /**
     * Runs on the shadow worker thread for any response without "state"; a missing "message"
     * becomes an empty string.
     */
    private void parErrorData(String shadowState) {
        int errorCode;
        String errorMessage;
        try {
            JSONObject jsonObject = new JSONObject(shadowState);
            errorCode = jsonObject.has("code") ? jsonObject.getInt("code") : 0;
            errorMessage = jsonObject.has("message") ? jsonObject.getString("message") : "";
            LOG.i(TAG, "errorCode :" + errorCode);
            LOG.i(TAG, "errorMsg :" + errorMessage);
            // The parsed code goes back through the handler as GET_SHADOW_ERROR, so checkGetShadow
            // runs on the main thread; a body without "code" reports 0, which falls into the retry
            // branch.
            MessageHandler.sendMeaasge(handler, MessageHandler.GET_SHADOW_ERROR, errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
            MessageHandler.sendMeaasge(handler, MessageHandler.GET_SHADOW_ERROR, 0);
        }
    }

    /**
     * Each call starts a new worker thread, and workThread keeps only the latest one. Without a
     * device id, the device is looked up again instead, and when that lookup succeeds it ends in
     * another shadow read.
     */
    private void getShadowState() {
        if (deviceInfoResponse == null || deviceInfoResponse.getDeviceid() == null) {
            lookUpDevice();
        } else {
            workThread = new Thread(getShadowRunnable);
            workThread.start();
        }
    }

    /**
     * Performs the blocking API read off the main thread; readApiThingShadow must return non-null,
     * since contains is called on its result. A body containing the text "state" is parsed as a
     * report, and anything else is handled as an error body.
     */
    private Runnable getShadowRunnable = new Runnable() {
        @Override
        public void run() {
            String shadowState = AskeyIoTService.getInstance(MqttControlService.this.getApplicationContext()).readApiThingShadow(deviceInfoResponse.getDeviceid());
            LOG.d(TAG, "shadowState :" + shadowState);
            if (shadowState.contains("state")) {
                parReportData(shadowState);
            } else {
                parErrorData(shadowState);
            }
        }
    };

    /**
     * Public entry for switching devices. It clears all retry counters, then starts a lookup the
     * same way lookUpDevice does, reading module and uuid from preferences, so callers must save
     * the new device there first.
     */
    public void changeIotDevice() {
        returnToDefaultRetryCount();
        deviceModule = PreferencesUtils.getStringSpfs(userPref, "module");
        deviceUuid = PreferencesUtils.getStringSpfs(userPref, "uuid");
        if (lookUpIotThread != null && lookUpIotThread.isAlive()) {
            lookUpIotThread.interrupt();
        }
        lookUpIotThread = new LookUpIotThread(handler, getApplicationContext(), deviceModule, deviceUuid);
        lookUpIotThread.start();
    }

    private void returnToDefaultRetryCount() {
        retryGetShadow = 0;
        retryListIot = 0;
        retryLookup = 0;
        retryActivate = 0;
    }

    /**
     * BCST_REFRESH goes out before the read starts. Unlike changeIotDevice, this does not reset
     * the retry counters.
     */
    public void refresh() {
        MqttControlService.this.sendBroadcast(BCST_REFRESH);
        // Before a successful lookup getShadowState looks the device up instead of reading.
        getShadowState();
    }

    /**
     * Overloads Context.sendBroadcast with a String parameter. Every status shares one action and
     * differs only in the "message" extra, and LocalBroadcastManager delivers it only to receivers
     * inside this app.
     */
    private void sendBroadcast(String msg) {
        Intent intent = new Intent();
        intent.setAction("com.example.localbroadcasttest");
        intent.putExtra("message", msg);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * A null or empty id returns without activating. The model and app id come from string
     * resources, not from the looked-up device, and the result arrives on deviceOAuthApiCallback.
     */
    private void activateDevice(String uniqueID) {
        if (uniqueID == null || uniqueID.length() == 0) {
            return;
        }
        LOG.d(TAG, "activate: " + uniqueID);
        DeviceProvidersQueryOptions options = new DeviceProvidersQueryOptions();
        options.setDeviceAuthUniqueId(uniqueID);
        options.setDeviceModel(getString(R.string.model_ap5640w_ap5650w));
        options.setDeviceAuthAppId(getString(R.string.device_auth_app_id));

        AskeyWebService.getInstance(this).activeDeviceV3(options, this.getString(R.string.device_auth_app_id),
                deviceOAuthApiCallback);
    }

    /**
     * On success, retryActivate is reset, so a later activation again gets up to 5 immediate
     * retries.
     */
    private DeviceOAuthApiCallback deviceOAuthApiCallback = new DeviceOAuthApiCallback() {
        @Override
        public void bindingDeviceSuccess(int code) {
            LOG.d(TAG, "binding success");
            retryActivate = 0;
        }

        @Override
        public void bindingDeviceError(int code, String message, String detail) {
            // Activation failures retry immediately, up to 5 times until the counters are reset.
            if (retryActivate < 5) {
                retryActivate++;
                activateDevice(deviceUuid);
            }
        }
    };

    /**
     * Holds the service through a WeakReference, so the handler itself does not keep the service
     * reachable. The what value picks which check method runs on the main thread.
     */
    private static class MsgHandler extends Handler {
        private String TAG = MsgHandler.class.getSimpleName();
        WeakReference<MqttControlService> mService;

        MsgHandler(MqttControlService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MqttControlService service = mService.get();
            // Every message must carry an Integer in obj, because this cast runs before the switch
            // for all message kinds.
            int responseCode = (Integer) msg.obj;
            switch (msg.what) {
                // certificate request finished
                case MessageHandler.GET_CERT_FINISH:
                    // With a good certificate, all counters are reset, and a saved module and uuid
                    // skip the device list. Any other code only shows a toast, and this stage is
                    // not retried here.
                    if (responseCode == 200) {
                        service.returnToDefaultRetryCount();
                        if (service.checkUuidExited()) {
                            service.lookUpDevice();
                        } else {
                            service.getIotDeviceInfo();
                        }
                    } else {
                        Toast.makeText(service, "GET_CERT_FINISH_Failed", Toast.LENGTH_LONG).show();
                    }
                    break;

                // shadow request finished
                case MessageHandler.GET_SHADOW_ERROR:
                    service.checkGetShadow(responseCode);
                    break;

                // device lookup finished
                case MessageHandler.LOOKUP_IOT_DEVICE_FINISH:
                    service.checkLookUpDevice(responseCode);
                    break;

                // device list request finished
                case MessageHandler.LIST_IOT_DEVICE_FINISH:
                    service.checkIotList(responseCode);
                    break;

            }
        }
    }
}
