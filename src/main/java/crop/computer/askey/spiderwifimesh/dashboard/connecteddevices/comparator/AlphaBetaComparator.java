package crop.computer.askey.spiderwifimesh.dashboard.connecteddevices.comparator;

import crop.computer.askey.spiderwifimesh.dashboard.model.Client;

import java.util.Comparator;

/**
 * Orders clients by name from A to Z, ignoring case. A client without a name sorts last.
 */
public class AlphaBetaComparator implements Comparator<Client> {
    @Override
    public int compare(Client o1, Client o2) {
        String n1 = o1.getName();
        String n2 = o2.getName();
        if (n1 == null || n2 == null) {
            // Null names compare equal to each other and greater than any name, so they land after
            // every named client.
            return n1 == null ? (n2 == null ? 0 : 1) : -1;
        }
        return n1.compareToIgnoreCase(n2);
    }
}
