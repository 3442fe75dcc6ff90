/*
 * Holds one scanned device's signal strength, name and MAC; equality, hash and string form all use
 * the MAC alone, so hash-based collections keep one entry per MAC.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.model;

public class ScanBLeDevice {
    public int rssi;
    public String name;
    public String mac;

    public ScanBLeDevice(int rssi, String name, String mac){
        this.rssi = rssi;
        this.name = name;
        this.mac = mac;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ScanBLeDevice ? mac.equals(((ScanBLeDevice)obj).mac) : false;
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    @Override
    public String toString() {
        return mac;
    }
}
