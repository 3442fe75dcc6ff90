package crop.computer.askey.spiderwifimesh.dashboard.connecteddevices.comparator;

import crop.computer.askey.spiderwifimesh.dashboard.ClientHeader;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;

import java.util.Comparator;

/**
 * Orders clients by connected mesh MAC. On equal MACs a ClientHeader sorts first, so each header
 * leads its group; two clients, or two headers, with the same MAC compare equal.
 */
public class MeshComparator implements Comparator<Client> {
    @Override
    public int compare(Client o1, Client o2) {
        int c = o1.getConnectedMeshMac().compareTo(o2.getConnectedMeshMac());
        if (c == 0 && (o1 instanceof ClientHeader) != (o2 instanceof ClientHeader)) {
            if (o1 instanceof ClientHeader) {
                c = -1;
            } else {
                c = 1;
            }
        }
        return c;
    }
}
