/*
 * Runs the blocking forgotUserPassword call for the stored address on whatever thread executes
 * run, so start() is what takes it off the caller's thread. The context is used only to obtain the
 * auth service instance. The response's status, code, messages and extra properties are logged
 * before the result is posted.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melreza.sdk.auth.response.BasicUserOAuthResponse;
import com.melreza.webservice.sdk.service.web.AskeyApiAuthService;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;

/**
 * Requests a password-reset email for the given address and reports the result as message
 * SEND_FORGET_PWD_EMAIL_FINISH. A missing code is sent as 0, so the handler always gets exactly one reply.
 */
public class SendForgotPwdEmailThread extends Thread {
    private String TAG = SendForgotPwdEmailThread.class.getSimpleName();

    private Handler handler = null;
    private Context context = null;
    private String userEmail = null;

    public SendForgotPwdEmailThread(Handler handler, String email, Context context) {
        this.handler = handler;
        this.context = context;
        this.userEmail = email;
    }

    @Override
    public void run() {
        // The log lines below dereference the response and its additional properties without a
        // null check, so they rely on the service returning an object.
        BasicUserOAuthResponse basicResponse =
                AskeyApiAuthService.getInstance(context).forgotUserPassword(userEmail);

        Log.d(TAG, "getStatus :" + basicResponse.getStatus());
        Log.d(TAG, "getCode :" + basicResponse.getCode());
        Log.d(TAG, "getAddtionMessage :" + basicResponse.getAddtionMessage());
        Log.d(TAG, "getMessage :" + basicResponse.getMessage());
        Log.d(TAG, "getAdditionalProperties :" + basicResponse.getAdditionalProperties().toString());

        // The server's code is passed on unchanged, so the handler can tell the service's own
        // outcomes apart from the 0 used when no code came back.
        if (basicResponse.getCode() != null) {
            MessageHandler.sendMeaasge(handler, MessageHandler.SEND_FORGET_PWD_EMAIL_FINISH, basicResponse.getCode());
        } else {
            // other case
            MessageHandler.sendMeaasge(handler, MessageHandler.SEND_FORGET_PWD_EMAIL_FINISH, 0);
        }
    }
}
