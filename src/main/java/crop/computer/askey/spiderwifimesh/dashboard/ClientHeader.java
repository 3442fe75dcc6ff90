/*
 * A Client subtype that the device list adapter draws as a section title row.
 */
package crop.computer.askey.spiderwifimesh.dashboard;

import crop.computer.askey.spiderwifimesh.dashboard.model.Client;

public class ClientHeader extends Client{
    public ClientHeader(String title, String meshMac) {
        super(title, meshMac);
    }
}
