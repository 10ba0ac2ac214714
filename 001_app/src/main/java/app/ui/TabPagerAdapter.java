/*
 * Supplies pager pages from the public fragments list, which callers fill; the page count is that
 * list's size.
 */
package app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager manager) {
        super(manager);

    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * FragmentPagerAdapter asks for a page only when it holds no fragment for that position, so
     * the list entry is returned directly.
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
