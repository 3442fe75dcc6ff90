/*
 * Dashboard card for guest Wi-Fi. Its icon and state text follow the executed flag, and it carries
 * a device count and a scheduled flag.
 */
package crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper;

import crop.computer.askey.spiderwifimesh.R;

public class GuestWifiCard extends Card {

    public GuestWifiCard(int deviceNumber, boolean isScheduled) {
        super(R.drawable.ic_guest_wifi, R.string.activity_dashboard_card_guest_wifi, "", deviceNumber, 0, isScheduled);
    }

    @Override
    public void setExecuted(boolean executed) {
        super.setExecuted(executed);
        if(executed){
            setMainIcon(R.drawable.ic_guest_wifi_on);
            setState("ON");
        }else {
            setMainIcon(R.drawable.ic_guest_wifi);
            setState("OFF");
        }
    }

    @Override
    public void setDeviceNumber(int deviceNumber) {
        super.setDeviceNumber(deviceNumber);
    }

    @Override
    public void setState(String state) {
        super.setState(state);
    }

    @Override
    public void setScheduled(boolean scheduled) {
        super.setScheduled(scheduled);
    }
}
