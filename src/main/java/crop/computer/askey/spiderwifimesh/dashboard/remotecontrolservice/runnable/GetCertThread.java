/*
 * UserInfo is written before the message is posted, so a handler reading the certificate and key
 * when GET_CERT_FINISH arrives sees the values from this run. The service call blocks the thread
 * that executes run.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melreza.sdk.device.response.AWSIoTCertResponse;
import com.melreza.webservice.sdk.service.device.AskeyIoTDeviceService;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.useruinfo.UserInfo;

import java.net.HttpURLConnection;

/**
 * Fetches an IoT certificate and private key, stores both in UserInfo, and reports success as
 * GET_CERT_FINISH.
 */
public class GetCertThread extends Thread {
    private String TAG = GetCertThread.class.getSimpleName();

    private Handler handler = null;
    private Context context = null;
    private String cert = "";
    private String pk = "";

    public GetCertThread(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void run() {
        createUserCertificate();
    }

    private void createUserCertificate() {

        AWSIoTCertResponse awsioTCertResponse =
                AskeyIoTDeviceService.getInstance(context).getIotCert();

        // A null response (e.g. a network failure) leaves both empty and is reported as 0 below.
        if (awsioTCertResponse != null) {
            cert = awsioTCertResponse.getCertificatePem();
            pk = awsioTCertResponse.getPrivateKey();
        }

        // Only whether a certificate is present is logged, not its text.
        Log.e(TAG, "cert received :" + (cert != null));

        // Both values are stored on every run, even on failure, so earlier values in UserInfo are
        // replaced by empty or null ones.
        UserInfo.setCert(cert);
        UserInfo.setPk(pk);

        // Success needs a response plus a non-null certificate and key. An empty but non-null
        // string still counts as success and is reported as 200.
        if (awsioTCertResponse != null && cert != null && pk != null){
            MessageHandler.sendMeaasge(handler, MessageHandler.GET_CERT_FINISH, HttpURLConnection.HTTP_OK);
        }else{
            MessageHandler.sendMeaasge(handler, MessageHandler.GET_CERT_FINISH, 0);
        }
    }

}
