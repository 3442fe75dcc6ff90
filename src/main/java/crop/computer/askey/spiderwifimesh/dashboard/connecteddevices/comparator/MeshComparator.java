package crop.computer.askey.spiderwifimesh.dashboard.connecteddevices.comparator;

import crop.computer.askey.spiderwifimesh.dashboard.ClientHeader;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;

import java.util.Comparator;

/**
 * Orders clients by connected mesh MAC. On equal MACs a ClientHeader sorts first, so each header
 * leads its group. The result is never 0 for equal MACs, and two ClientHeaders with the same MAC
 * each come out less than the other.
 */
public class MeshComparator implements Comparator<Client> {
    @Override
    public int compare(Client o1, Client o2) {
        int c = o1.getConnectedMeshMac().compareTo(o2.getConnectedMeshMac());
        if (c == 0) {
            if (o1 instanceof ClientHeader) {
                c = -1;
            } else {
                c = 1;
            }
        }
        return c;
    }
}
