/*
 * Runs the device-list request on its own thread and keeps the returned list. On a 200 code it
 * scans the list for the model named by the model_ap5640w_ap5650w string resource, recording a
 * flag and the matching device. One LIST_IOT_DEVICE_FINISH message then carries the code back
 * through MessageHandler. The getters return plain fields that run writes without synchronization,
 * and all of them are set before that message is posted.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melreza.sdk.device.response.UserIoTDevice;
import com.melreza.sdk.device.response.UserIoTDeviceListResponse;
import com.melreza.webservice.sdk.service.device.AskeyIoTDeviceService;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's devices and picks the first one whose model equals the model_ap5640w_ap5650w
 * string. The results can be read through the getters after LIST_IOT_DEVICE_FINISH arrives.
 */
public class ListIotDeviceThread extends Thread {
    private String TAG = ListIotDeviceThread.class.getSimpleName();

    private Context context = null;
    private Handler handler = null;

    /**
     * Assigned from the response before the code is checked, so it can hold a list even when the
     * code is not 200.
     */
    private List<UserIoTDevice> devices = null;
    private UserIoTDevice firstDevice = null;

    /**
     * True only after a 200 response that contains a matching model. It is false before run
     * finishes.
     */
    private boolean isAp5630Existed = false;

    public ListIotDeviceThread(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    public boolean isAp5630Existed() {
        return isAp5630Existed;
    }

    @Override
    public void run() {
        UserIoTDeviceListResponse userIoTDeviceListResponse =
                AskeyIoTDeviceService.getInstance(context).userIoTDeviceList();
        // The response is used without a null check here and in the log lines below, so this
        // relies on the service returning an object with a device list.
        devices = userIoTDeviceListResponse.getDevices();

        Log.i(TAG, "getMessage" + userIoTDeviceListResponse.getMessage());
        Log.i(TAG, "getCode." + userIoTDeviceListResponse.getCode());
        Log.i(TAG, "getAddtionMessage." + userIoTDeviceListResponse.getAddtionMessage());
        Log.i(TAG, "getAdditionalProperties." + userIoTDeviceListResponse.getAdditionalProperties());
        Log.i(TAG, "getDevices." + userIoTDeviceListResponse.getDevices().toString());

        // Matching runs only when the code is HTTP 200. On any other code, or none,
        // isAp5630Existed stays false and firstDevice stays null.
        if(userIoTDeviceListResponse.getCode() != null && userIoTDeviceListResponse.getCode().intValue() == HttpURLConnection.HTTP_OK){
            isAp5630Existed = checkIsAp5630Existed();
        }

        // A missing code is reported as 0, like the other threads do.
        MessageHandler.sendMeaasge(handler, MessageHandler.LIST_IOT_DEVICE_FINISH, userIoTDeviceListResponse.getCode() != null ? userIoTDeviceListResponse.getCode() : 0);
    }

    public List<UserIoTDevice> getDevices() {
        return devices;
    }

    public UserIoTDevice getFirstDevice() {
        return firstDevice;
    }

    /**
     * Scans in list order and stops at the first match, so at most one device is collected. For
     * example, with models [X, M, M] where only M matches, the loop breaks at index 1 and
     * firstDevice becomes that device. The resource string is read again on each pass. equals is
     * called on getDevicemodel, so a device with a null model throws.
     */
    private boolean checkIsAp5630Existed(){
        boolean result = false;
        List<UserIoTDevice> ap5630DeviceList = new ArrayList<UserIoTDevice>();

        for(int i = 0; i < this.devices.size(); i++){
            UserIoTDevice device = this.devices.get(i);

            LOG.d(TAG, "ap5630DeviceList: " + device.getDevicemodel());
            LOG.d(TAG, "R.string.model_ap5640w_ap5650w: " + this.context.getString(R.string.model_ap5640w_ap5650w));

            if(device.getDevicemodel().equals(this.context.getString(R.string.model_ap5640w_ap5650w))){
                ap5630DeviceList.add(device);
                result = true;

                LOG.d(TAG, "ap5630DeviceList: " + device.getDisplayname() + "/" + device.getDevicemodel());
                break;
            }
        }

        // When result is true the list holds exactly the one device added before the break, so
        // get(0) is that match.
        if(result) { // get ap5630 device
            firstDevice = ap5630DeviceList.get(0);
        }

        return result;
    }
}
