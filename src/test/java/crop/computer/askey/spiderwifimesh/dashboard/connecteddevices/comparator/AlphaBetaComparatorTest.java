package crop.computer.askey.spiderwifimesh.dashboard.connecteddevices.comparator;

import crop.computer.askey.spiderwifimesh.dashboard.model.Client;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class AlphaBetaComparatorTest {

    @Test
    public void sortsNamesFromAToZIgnoringCaseWithUnnamedLast() {
        List<Client> clients = new ArrayList<>(Arrays.asList(
                new Client("tablet", "m1"), new Client(null, "m1"), new Client("Phone", "m2"), new Client("apple TV", "m1")));
        Collections.sort(clients, new AlphaBetaComparator());
        assertEquals("apple TV", clients.get(0).getName());
        assertEquals("Phone", clients.get(1).getName());
        assertEquals("tablet", clients.get(2).getName());
        assertEquals(null, clients.get(3).getName());
    }
}
