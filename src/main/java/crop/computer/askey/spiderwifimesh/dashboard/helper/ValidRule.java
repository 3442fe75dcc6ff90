/*
 * Static checks on user-entered account, Wi-Fi and naming strings; each returns true when the
 * value passes, and each throws NullPointerException for a null value.
 */
package crop.computer.askey.spiderwifimesh.dashboard.helper;

import java.util.regex.Pattern;

public class ValidRule {

    public static boolean isValidAccountPwd(String value) {
        return value.length() >= 8;
    }

    public static boolean isValidAccountEmail(String value) {
        return value.contains("@");
    }

    public static boolean isValidWiFiSsid(String value) {
        // Accepts 1 to 32 characters, with no whitespace, single quote, double quote or ampersand.
        String re = "^[^\\s'\"&]{1,32}+$";
        return value.matches(re);
    }

    public static boolean isValidWiFiPwd(String value) {

        if(value.length() == 0){
            return false;

        }else{
            boolean result = false;

            Pattern ptnACSII = Pattern.compile("(^[\\x00-\\x7f]{8,64}$)|(^[0-9A-Fa-f]{8,64}$)");
            Pattern pattern = Pattern.compile("([^\'\"&]{8,64}$)");
            // Both patterns must match: 8 to 64 characters, all in the 7-bit ASCII range, with no
            // quote or ampersand.
            if(pattern.matcher(value).matches() && ptnACSII.matcher(value).matches()){
                result = true;
            }
            return result;
        }
    }

    public static boolean isValidNodeName(String value) {
        // Length counts UTF-16 chars: node names may have 1 to 12, and network and client names 1
        // to 24.
        return value.length() > 0 && value.length() < 13;
    }

    public static boolean isValidNetworkName(String value) {
        return value.length() > 0 && value.length() < 25;
    }

    public static boolean isValidClientName(String value) {
        return value.length() > 0 && value.length() < 25;
    }
}
