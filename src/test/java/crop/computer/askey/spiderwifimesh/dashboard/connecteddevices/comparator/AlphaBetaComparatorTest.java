/*
 * Checks the two client orders and Client's identity rules with plain objects, no screen or
 * looper. AlphaBetaComparator sorts by name, and MeshComparator sorts by node with headers. The
 * last test covers equality by MAC and Java serialization of a client built from a blocked entry.
 */
package crop.computer.askey.spiderwifimesh.dashboard.connecteddevices.comparator;

import crop.computer.askey.spiderwifimesh.dashboard.ClientHeader;
import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
        // Case is ignored, so "apple TV" < "Phone" < "tablet"; the client with a null name goes
        // last instead of throwing.
        Collections.sort(clients, new AlphaBetaComparator());
        assertEquals("apple TV", clients.get(0).getName());
        assertEquals("Phone", clients.get(1).getName());
        assertEquals("tablet", clients.get(2).getName());
        assertEquals(null, clients.get(3).getName());
    }

    @Test
    public void sortsManyClientsByNodeWithEachHeaderFirst() {
        List<Client> clients = new ArrayList<>();
        // 64 devices alternate between node0 and node1, 32 each; one header per node is added
        // after them.
        for (int i = 0; i < 64; i++) clients.add(new Client("device " + i, "node" + i % 2));
        clients.add(new ClientHeader("Living Room", "node0"));
        clients.add(new ClientHeader("Bedroom", "node1"));
        Collections.sort(clients, new MeshComparator());
        assertEquals("Living Room", clients.get(0).getName());
        assertEquals("device 0", clients.get(1).getName());
        // node0's group is its header plus 32 devices, at positions 0 to 32, so node1's header
        // lands at 33 and its first device at 34.
        assertEquals("Bedroom", clients.get(33).getName());
        assertEquals("device 1", clients.get(34).getName());
    }

    @Test
    public void clientsMatchByMacAndKeepTheirBlockWhenSerialized() throws Exception {
        BlkClient blocked = new BlkClient(false, "indefinite", "Kid Tablet", "aa:bb:cc:00:00:03", new int[7], "");
        Client online = new Client(new JSONObject("{\"mac\": \"aa:bb:cc:00:00:03\", \"name\": \"Kid Tablet\"}"));
        // Equality goes by MAC: the client built from JSON matches the one built from the blocked
        // entry, found at index 1 although the objects differ.
        assertEquals(1, Arrays.asList(new Client("Phone", "m1"), new Client(blocked)).indexOf(online));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new Client(blocked));
        out.close();
        Client restored = (Client) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("aa:bb:cc:00:00:03", restored.getMac());
        // After a round trip through Java serialization, the MAC and the block mode taken from the
        // BlkClient are both still there.
        assertEquals("indefinite", restored.blk_mode);
    }
}
