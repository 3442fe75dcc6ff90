package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melreza.sdk.device.response.IoTDeviceInfoResponse;
import com.melreza.webservice.sdk.service.device.AskeyIoTDeviceService;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;

/**
 * Looks up a device by module and unique id. It stores the response for getDeviceInfoResponse and
 * reports the code as message LOOKUP_IOT_DEVICE_FINISH.
 */
public class LookUpIotThread extends Thread {
    private String TAG = LookUpIotThread.class.getSimpleName();

    private Handler handler = null;
    private Context context = null;
    private IoTDeviceInfoResponse deviceInfoResponse = null;
    private String module;
    private String unique_id;

    public LookUpIotThread(Handler handler
            , Context context
            , String module
            , String unique_id) {
        this.handler = handler;
        this.context = context;
        this.module = module;
        this.unique_id = unique_id;
    }

    @Override
    public void run() {


        deviceInfoResponse = AskeyIoTDeviceService.getInstance(context).lookupIoTDevice(module, unique_id);

        // A null response (e.g. a network failure) is reported as 0, which the lookup retries.
        if (deviceInfoResponse == null) {
            MessageHandler.sendMeaasge(handler, MessageHandler.LOOKUP_IOT_DEVICE_FINISH, 0);
            return;
        }
        Log.i(TAG, "getDeviceid" + deviceInfoResponse.getDeviceid());
        Log.i(TAG, "getGri." + deviceInfoResponse.getGri());
        Log.i(TAG, "getIotThingname." + deviceInfoResponse.getIotThingname());
        Log.i(TAG, "getReportTopic." + deviceInfoResponse.getReportTopic());
        Log.i(TAG, "getShadowTopic." + deviceInfoResponse.getShadowTopic());
        Log.i(TAG, "getCode." + deviceInfoResponse.getCode());
        Log.i(TAG, "getAddtionMessage." + deviceInfoResponse.getAddtionMessage());
        Log.i(TAG, "getMessage." + deviceInfoResponse.getMessage());
        Log.i(TAG, "getMessage." + deviceInfoResponse.getRestEndpoint());

        // No message is sent when the code is null, so the caller must not wait for
        // LOOKUP_IOT_DEVICE_FINISH in that case.
        if (deviceInfoResponse.getCode() != null) {
            MessageHandler.sendMeaasge(handler, MessageHandler.LOOKUP_IOT_DEVICE_FINISH, deviceInfoResponse.getCode());
        }
    }

    /**
     * Returns null until run has finished its lookup.
     */
    public IoTDeviceInfoResponse getDeviceInfoResponse() {
        return deviceInfoResponse;
    }

}
