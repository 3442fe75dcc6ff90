/*
 * Runs the blocking resentConfirmCode call for the stored address on whatever thread executes run,
 * so start() is what takes it off the caller's thread. The context is used only to obtain the auth
 * service instance. Each response field is logged before the result is posted.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melreza.sdk.auth.response.BasicUserOAuthResponse;
import com.melreza.webservice.sdk.service.web.AskeyApiAuthService;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;

/**
 * Asks the server to resend the confirmation code to the given email. The result goes to the
 * handler as message SEND_CONFIRM_EMAIL_FINISH, and a missing code is sent as 0.
 */
public class SendConfirmEmailThread extends Thread {
    private String TAG = SendConfirmEmailThread.class.getSimpleName();

    private Handler handler = null;
    private Context context = null;
    private String userEmail = null;

    public SendConfirmEmailThread(Handler handler, String email, Context context) {
        this.handler = handler;
        this.context = context;
        this.userEmail = email;
    }

    @Override
    public void run() {
        // The log lines below dereference the response and its additional properties without a
        // null check, so they rely on the service returning an object.
        BasicUserOAuthResponse basicResponse =
                AskeyApiAuthService.getInstance(context).resentConfirmCode(userEmail);

        Log.d(TAG, "getStatus :" + basicResponse.getStatus());
        Log.d(TAG, "getMessage :" + basicResponse.getMessage());
        Log.d(TAG, "getCode :" + basicResponse.getCode());
        Log.d(TAG, "getAddtionMessage :" + basicResponse.getAddtionMessage());
        Log.d(TAG, "getMessage :" + basicResponse.getMessage());
        Log.d(TAG, "getAdditionalProperties :" + basicResponse.getAdditionalProperties().toString());

        // The server's code is forwarded unchanged, so the handler sees the service's own status
        // value.
        if (basicResponse.getCode() != null) {
            MessageHandler.sendMeaasge(handler, MessageHandler.SEND_CONFIRM_EMAIL_FINISH, basicResponse.getCode());
        } else {
            // other case
            MessageHandler.sendMeaasge(handler, MessageHandler.SEND_CONFIRM_EMAIL_FINISH, 0);
        }
    }
}
