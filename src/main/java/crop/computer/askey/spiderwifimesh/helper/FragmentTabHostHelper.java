/*
 * Wraps a FragmentTabHost so an activity can build fragment tabs from names and fragment classes.
 * The constructor binds the host to the activity's support fragment manager and the content
 * container. Tabs are then added one at a time or from arrays of TabConfig. The current tab's
 * fragment is found by looking up the current tab tag in that same fragment manager.
 */
package crop.computer.askey.spiderwifimesh.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

public class FragmentTabHostHelper {
    AppCompatActivity context;
    FragmentTabHost tabHost;

    public FragmentTabHostHelper(AppCompatActivity context, FragmentTabHost tabHost, int tabContentId) {
        this.context = context;
        this.tabHost = tabHost;
        // addTab relies on setup having been called, so this step must come before any tab is
        // added.
        this.tabHost.setup(context, context.getSupportFragmentManager(), tabContentId);
    }

    public void addTab(String tab, Class className) {
        // The name serves as both the tab tag and its text label, and the fragment is created from
        // className with a null arguments bundle.
        tabHost.addTab(tabHost.newTabSpec(tab).setIndicator(tab), className, null);
    }
    public void addCustomizedTab(String tab, Class className, View view) {
        // The given view replaces the text label, while the name is still used as the tag that
        // getFragmentByTabTag looks up.
        tabHost.addTab(tabHost.newTabSpec(tab).setIndicator(view), className, null);
    }
    public void addTabs(TabConfig[] configs) {
        for (TabConfig config : configs) {
            addTab(config.tabName, config.className);
        }
    }

    /**
     * A TabConfig built with the two-argument constructor passes a null view here.
     */
    public void addCustomizedTabs(TabConfig[] configs) {
        for (TabConfig config : configs) {
            addCustomizedTab(config.tabName, config.className, config.view);
        }

    }

    public int getCurrentTab() {
        return tabHost.getCurrentTab();
    }
    public String getCurrentTabTag() {
        return tabHost.getCurrentTabTag();
    }

    /**
     * FragmentTabHost adds each tab's fragment under its tab tag, so this finds it. It returns
     * null when that fragment has not been attached yet.
     */
    public Fragment getFragmentByTabTag(String tag) {
        return context.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public Fragment getCurrentTabFragment() {
        return getFragmentByTabTag(getCurrentTabTag());
    }

    public void setCustomizedTabView(int tab, View view) {
        TabWidget tabWidget = tabHost.getTabWidget();
        LinearLayout childAt = (LinearLayout) tabWidget.getChildAt(tab);
    }

    // Create customized tab
    public static View createCustomizedTab(FragmentActivity activity, int layoutId) {
        // With a null parent, the layout_ attributes on the inflated root are not applied.
        return LayoutInflater.from(activity).inflate(layoutId, null);
    }


    /**
     * Pairs a tab name with its fragment class and, for customized tabs, an indicator view.
     */
    public static class TabConfig {
        String tabName;
        Class className;
        View view;
        public TabConfig(String tabName, Class className) {
            this.tabName = tabName;
            this.className = className;
            this.view = null;
        }
        public TabConfig(String tabName, Class className, View view) {
            this.tabName = tabName;
            this.className = className;
            this.view = view;
        }

    }



}
