/*
 * Holds compile-time switches for logging and the SIT mode.
 */
package crop.computer.askey.spiderwifimesh.constant;

public class Constant {
    public static final boolean IS_LOG_ENABLE = true;
    public static final boolean IS_SIT_MODE = true; //for SIT

}
