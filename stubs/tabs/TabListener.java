// Stand-in for MaterialTabs' tab listener (it.neokree:MaterialTabs is not served).
package tabs;

/**
 * Told about taps on the tabs of a MaterialTabHost.
 */
public interface TabListener {
    void onTabSelected(TabItem tab);

    void onTabReselected(TabItem tab);

    void onTabUnselected(TabItem tab);

    void onAnimationStateChanged(boolean animationDisabled);
}
