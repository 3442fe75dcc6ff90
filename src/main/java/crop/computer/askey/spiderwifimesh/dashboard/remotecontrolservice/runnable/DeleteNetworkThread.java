/*
 * run only delegates to removeIoTDevice, so the blocking service call runs on whichever thread
 * executes run. start() is what moves it off the caller's thread. The device info from the
 * constructor is handed to the service whole, not reduced to an id.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable;

import android.content.Context;
import android.os.Handler;

import com.melreza.sdk.core.api.response.BasicResponse;
import com.melreza.sdk.device.response.IoTDeviceInfoResponse;
import com.melreza.webservice.sdk.service.device.AskeyIoTDeviceService;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;
import crop.computer.askey.spiderwifimesh.logger.LOG;

/**
 * Removes the given device from the cloud and reports the result code to the handler as message
 * REMOVE_IOT_DEVICE_FINISH.
 */
public class DeleteNetworkThread extends Thread {
    private String TAG = DeleteNetworkThread.class.getSimpleName();

    private Handler handler = null;
    private Context context = null;
    private IoTDeviceInfoResponse deviceInfoResponse = null;

    public DeleteNetworkThread(Handler handler
            , Context context
            , IoTDeviceInfoResponse deviceInfoResponse) {
        this.handler = handler;
        this.context = context;
        this.deviceInfoResponse = deviceInfoResponse;
    }

    @Override
    public void run() {
        removeIoTDevice();
    }

    private void removeIoTDevice(){
        BasicResponse basicResponse = AskeyIoTDeviceService.getInstance(context).removeIoTDevice(deviceInfoResponse);
        // Unlike the other threads, a null response sends no message at all. In that case a
        // handler waiting for REMOVE_IOT_DEVICE_FINISH receives nothing.
        if (basicResponse != null){
            LOG.d(TAG, "response getCode:" + basicResponse.getCode());
            LOG.d(TAG, "response getMessage :" + basicResponse.getMessage());
            // The code is forwarded exactly as the response reports it, with no 0 substitute.
            MessageHandler.sendMeaasge(handler, MessageHandler.REMOVE_IOT_DEVICE_FINISH, basicResponse.getCode());
        }
    }
}
