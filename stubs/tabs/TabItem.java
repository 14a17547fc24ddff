// Stand-in for MaterialTabs' tab (it.neokree:MaterialTabs is not served): its text, listener and
// position in the MaterialTabHost.
package tabs;

/**
 * One tab of a MaterialTabHost. Made by MaterialTabHost.newTab(); the host sets its position
 * when the tab is added.
 */
public class TabItem {

    private CharSequence text = "";
    private TabListener listener;
    private int position = -1;

    public TabItem setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public TabItem setTabListener(TabListener listener) {
        this.listener = listener;
        return this;
    }

    /** Index in the host, or -1 before the tab is added. */
    public int getPosition() {
        return position;
    }

    // The host lives in another package, so these are public; only MaterialTabHost calls them.

    public CharSequence getText() {
        return text;
    }

    public TabListener getTabListener() {
        return listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
