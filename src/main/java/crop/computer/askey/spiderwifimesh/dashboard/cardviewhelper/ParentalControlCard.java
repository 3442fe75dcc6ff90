/*
 * Dashboard card for parental controls, with a fixed icon and title, an empty state, the given
 * device count, no issues and not scheduled.
 */
package crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper;

import crop.computer.askey.spiderwifimesh.R;

public class ParentalControlCard extends Card {

    public ParentalControlCard(int deviceNumber) {
        super(R.drawable.ic_parental_controls_55, R.string.activity_dashboard_card_parental_controls, "", deviceNumber, 0, false);
    }

    @Override
    public void setDeviceNumber(int deviceNumber) {
        super.setDeviceNumber(deviceNumber);
    }

}
