/*
 * Carries values for one mesh node in public, mutable fields filled by the constructor: a unique
 * device identifier, node name, room, and reboot and remove flags.
 */
package crop.computer.askey.spiderwifimesh.dashboard.model;

public class DesiredMeshNode {
    public String device_unique = "";
    public String mesh_nodeName = "";
    public String room = "";
    public boolean reboot = false;
    public boolean remove_node = false;
    public DesiredMeshNode(String device_unique, String mesh_nodeName, String room, boolean reboot, boolean remove_node) {
        this.device_unique = device_unique;
        this.mesh_nodeName = mesh_nodeName;
        this.room = room;
        this.reboot = reboot;
        this.remove_node = remove_node;
    }
}
