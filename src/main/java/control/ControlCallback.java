package control;

import com.google.android.material.tabs.TabLayout;

/**
 * The tab listener of the remote control center; only a selected tab matters.
 */
public interface ControlCallback extends TabLayout.OnTabSelectedListener {
    @Override
    default void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    default void onTabReselected(TabLayout.Tab tab) {
    }
}
