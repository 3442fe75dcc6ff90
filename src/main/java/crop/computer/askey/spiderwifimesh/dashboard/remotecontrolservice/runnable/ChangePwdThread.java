/*
 * The constructor only stores its arguments. run makes the blocking changeUserPassword call on
 * whatever thread invokes it, so start() is what moves the work off the caller's thread. After the
 * call it logs the status, code, messages and extra properties, then posts a single result
 * message.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melreza.sdk.auth.response.BasicUserOAuthResponse;
import com.melreza.webservice.sdk.service.web.AskeyApiAuthService;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;

/**
 * Changes the user's password on a worker thread and reports the result to the handler as message
 * CHANGE_PWD_FINISH.
 */
public class ChangePwdThread extends Thread {
    private String TAG = ChangePwdThread.class.getSimpleName();

    private Handler handler = null;
    private Context context = null;

    private String userID = null;
    private String oldPwd = null;
    private String newPwd = null;

    public ChangePwdThread(Handler handler
            , String userID
            , String oldPwd
            , String newPwd
            , Context context) {
        this.handler = handler;
        this.userID = userID;
        this.oldPwd = oldPwd;
        this.newPwd = newPwd;
        this.context = context;
    }

    @Override
    public void run() {
        // The log lines that follow dereference the response and its additional properties without
        // a null check, so they rely on the service returning an object.
        BasicUserOAuthResponse basicResponse =
                AskeyApiAuthService.getInstance(context).changeUserPassword(userID, oldPwd, newPwd);
        Log.d(TAG, "getStatus :" + basicResponse.getStatus());
        Log.d(TAG, "getCode :" + basicResponse.getCode());
        Log.d(TAG, "getAddtionMessage :" + basicResponse.getAddtionMessage());
        Log.d(TAG, "getMessage :" + basicResponse.getMessage());
        Log.d(TAG, "getAdditionalProperties :" + basicResponse.getAdditionalProperties().toString());

        // The server's code is passed through unchanged. 0 marks a response without a code, so the
        // handler gets exactly one CHANGE_PWD_FINISH per run.
        if (basicResponse.getCode() != null) {
            MessageHandler.sendMeaasge(handler, MessageHandler.CHANGE_PWD_FINISH, basicResponse.getCode());
        } else {
            // other case
            MessageHandler.sendMeaasge(handler, MessageHandler.CHANGE_PWD_FINISH, 0);
        }

    }
}
