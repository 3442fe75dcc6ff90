/*
 * Holds the data behind one dashboard card. That data is an icon resource id, a string resource id
 * for the title, a state text, device and issue counts, and executed and scheduled flags.
 * Subclasses fix the icon and title in their constructors, and the setters let callers update the
 * rest as the dashboard changes.
 */
package crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper;

public class Card{
    public static final int NO_ICON = -1;
    private int mainIcon;
    /**
     * String resource id, not text. The adapter passes it to the setText(int) overload.
     */
    private int name;
    private String state;
    private boolean isExecuted;
    private int deviceNumber;
    private int issueNumber;
    private boolean isScheduled;

    public Card(int mainIcon, int name, String state, int deviceNumber, int issueNumber, boolean isScheduled){
        this.mainIcon = mainIcon;
        this.name = name;
        this.state = state;
        // Every card starts as not executed, whatever else the caller passes. Only setExecuted
        // changes this afterwards.
        this.isExecuted = false;
        this.deviceNumber = deviceNumber;
        this.issueNumber = issueNumber;
        this.isScheduled = isScheduled;
    }

    public void setExecuted(boolean executed) {
        isExecuted = executed;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setDeviceNumber(int deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public void setIssueNumber(int issueNumber) {
        this.issueNumber = issueNumber;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    /**
     * Replacing the icon id changes what the adapter shows the next time this card is bound.
     */
    public void setMainIcon(int iconId) {
        this.mainIcon = iconId;
    }

    public int getMainIcon() {
        return mainIcon;
    }

    public int getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public boolean isExecuted() {
        return isExecuted;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

}
