/*
 * Signs up a user on its own thread. The constructor derives a display name from the email. run
 * builds a UserSignUpBuilder from the email, password and that name, and sends it through the auth
 * service. It copies the new user id only on a 200 code and posts one SING_UP_FINISH message with
 * the code as an int. A missing response or code is posted as 0.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melreza.sdk.auth.response.UserSignUpResponse;
import com.melreza.webservice.sdk.api.builder.auth.UserSignUpBuilder;
import com.melreza.webservice.sdk.service.web.AskeyApiAuthService;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;

import java.net.HttpURLConnection;

/**
 * Registers a user and reports the code as SING_UP_FINISH. After a 200 response, getUserID returns the new
 * user id. Otherwise it returns null.
 */
public class SingUpThread extends Thread {
    private String TAG = SingUpThread.class.getSimpleName();

    private Handler handler = null;
    private Context context = null;
    private String userEmail = null;
    private String userPwd = null;
    private String userDisplayName = null;
    private String userID = null;

    public SingUpThread(Handler handler, String email, String pwd, Context context) {
        this.handler = handler;
        this.userEmail = email;
        this.userPwd = pwd;
        this.context = context;
        // The name is computed in the constructor, so a null email fails when the thread is
        // created, not when it runs.
        userDisplayName = getUserDisplayName();
    }

    public String getUserID() {
        return userID;
    }

    private String getUserDisplayName() {
        String[] splitEmail = userEmail.split("@");
        Log.i(TAG, "splitEmail[0] :" + splitEmail[0]);

        return splitEmail[0];
    }

    @Override
    public void run() {
        Log.i(TAG, "userEmail :" + userEmail);
        UserSignUpBuilder userSignUpBuilder = new UserSignUpBuilder(userEmail, userPwd, userDisplayName);

        UserSignUpResponse signUpResponse = AskeyApiAuthService.getInstance(context).userSignUp(userSignUpBuilder);

        if (signUpResponse != null){
            Log.i(TAG, "getUserid :" + signUpResponse.getUserid());
            Log.i(TAG, "getState :" + signUpResponse.getState());

            Log.i(TAG, "getCode :" + signUpResponse.getCode());
            Log.i(TAG, "getAddtionMessage :" + signUpResponse.getAddtionMessage());
            Log.i(TAG, "getMessage :" + signUpResponse.getMessage());
            Log.i(TAG, "getAdditionalProperties :" + signUpResponse.getAdditionalProperties().toString());

            // Only a code of exactly 200 copies the id. A 201, for example, leaves userID null.
            if (signUpResponse.getCode() != null && signUpResponse.getCode().intValue() == HttpURLConnection.HTTP_OK){
                userID = signUpResponse.getUserid();
            }
        }

        // The response and its code are checked again because the block above may have skipped
        // them. This way every run posts exactly one SING_UP_FINISH.
        if (signUpResponse != null && signUpResponse.getCode() != null) {
            MessageHandler.sendMeaasge(handler, MessageHandler.SING_UP_FINISH, signUpResponse.getCode().intValue());
        } else {
            // other case
            MessageHandler.sendMeaasge(handler, MessageHandler.SING_UP_FINISH, 0);
        }

    }
}
