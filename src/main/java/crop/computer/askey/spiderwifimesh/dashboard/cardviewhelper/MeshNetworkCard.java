/*
 * Dashboard card for the mesh network, built with a fixed icon and title, zero devices, the given
 * issue count and not scheduled.
 */
package crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper;

import crop.computer.askey.spiderwifimesh.R;

public class MeshNetworkCard extends Card {

    public MeshNetworkCard(int issueNumber) {
        super(R.drawable.ic_mesh_network, R.string.activity_dashboard_card_mesh_network, "", 0, issueNumber, false);
    }

    @Override
    public void setIssueNumber(int issueNumber) {
        super.setIssueNumber(issueNumber);
    }
}
