/*
 * Dashboard card for connected devices, with a fixed icon and title, an empty state, the given
 * device count, no issues and not scheduled.
 */
package crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper;

import crop.computer.askey.spiderwifimesh.R;

public class ConnectedDevicesCard extends Card {

    public ConnectedDevicesCard(int deviceNumber) {
        super(R.drawable.ic_connected_devices, R.string.activity_dashboard_card_connected_devices, "", deviceNumber, 0, false);
    }

    @Override
    public void setDeviceNumber(int deviceNumber) {
        super.setDeviceNumber(deviceNumber);
    }
}
