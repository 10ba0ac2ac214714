package app.ui;

import a.c.g.a.i;
import a.c.g.a.q;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Page count comes from fragments only; titles is not read here.
 */
public class TabPagerAdapter extends q {
    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(i manager) {
        super(manager);

    }

    @Override
    public int a() {
        return fragments.size();
    }
}
