/*
 * Fixed error texts: one for a failed host-name lookup, and the others each pairing a bracketed
 * error category with a localisation key after a pipe.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice;

public class ErrorMsgHelper {
    public static final String NO_INTERNET                  = "Unable to resolve host \"auis.dev2.cloudservice.example\": No address associated with hostname";
    /**
     * The text after "l10n:" is the localisation key, and the part before the pipe names the error
     * category.
     */
    public static final String SIGNIN_INVALID_USERID        = "<invalid parameter error>|l10n:signin.userid.invaild";
    public static final String SIGNIN_INVALID_EMAIL         = "<invalid parameter error>|l10n:signin.email.invaild";
    public static final String SIGNIN_INVALID_PASSWORD      = "<invalid parameter error>|l10n:signin.check.password.invaild";
    public static final String SIGNIN_INVALID_AUTHCODE      = "<invalid parameter error>|l10n:oauth.authcode.invaild";
    public static final String SIGNIN_CONFIRM_CODE_EXISTS   = "<resource already exists>|l10n:signin.confirmcode.exists";
}
