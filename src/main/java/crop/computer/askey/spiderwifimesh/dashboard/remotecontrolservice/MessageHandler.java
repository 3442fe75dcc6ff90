/*
 * Message codes, plus a helper that packs a code and a payload into a Message and queues it on a
 * Handler, so results reach the thread that owns that handler.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice;

import android.os.Handler;
import android.os.Message;

public class MessageHandler {

    public static final int SING_UP_FINISH = 4097;
    public static final int CHANGE_PWD_FINISH = 4098;
    public static final int  SEND_CONFIRM_EMAIL_FINISH= 4100;
    public static final int RESET_PWD_FINISH = 4102;
    public static final int SEND_FORGET_PWD_EMAIL_FINISH = 4101;

    public static final int  LIST_IOT_DEVICE_FINISH = 8193;
    public static final int  LOOKUP_IOT_DEVICE_FINISH = 8194;
    public static final int  REMOVE_IOT_DEVICE_FINISH = 8195;

    public static final int  GET_CERT_FINISH = 12289;
    public static final int  GET_SHADOW_ERROR = 12290;

    /**
     * If the handler is null, the message is built and then dropped without any error; otherwise
     * the code lands in msg.what and the payload in msg.obj.
     */
    public static void sendMeaasge(Handler mHandler, int messageToDo, Object param)
    {
        Message msg = new Message(); msg.what = messageToDo;
        msg.obj = param;
        if( mHandler != null)
            mHandler.sendMessage(msg);
        return;
    }
}
