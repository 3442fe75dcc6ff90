/*
 * MeshItem holds a display name and device count for list entries, plus either a user-connected
 * flag or an issue count depending on which constructor is used.
 */
package crop.computer.askey.spiderwifimesh.dashboard.model;

public class MeshItem {
    /*
    * For mesh and client fragment item.
    * */
    private String name;
    private int deviceNumber;
    private boolean isUserConnected;
    private int issueNumber;

    public MeshItem(String name, int deviceNumber) {
        this.name = name;
        this.deviceNumber = deviceNumber;
        this.issueNumber = 0;
    }

    /**
     * issueNumber is left at Java's default of 0 here, and the other two constructors leave
     * isUserConnected false; with no setter, this constructor is the only way to set that flag.
     */
    public MeshItem(String name, int deviceNumber, boolean isUserConnected) {
        this.name = name;
        this.deviceNumber = deviceNumber;
        this.isUserConnected = isUserConnected;
    }

    public MeshItem(String name, int deviceNumber, int issueNumber) {
        this.name = name;
        this.deviceNumber = deviceNumber;
        this.issueNumber = issueNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(int deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public void setIssueNumber(int issueNumber) {
        this.issueNumber = issueNumber;
    }

    public boolean isUserConnected() {
        return isUserConnected;
    }
}
