package adapter.connect;

import androidx.fragment.app.Fragment;

import app.frontpage.swipe.ClickableFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter backed by a plain list of fragments.
 */
public class ContentPagerAdapter extends e.k.d.x {

    public List<ClickableFragment> fragments = new ArrayList<>();

    public ContentPagerAdapter(e.k.d.q fm) {
        super(fm);
    }

    @Override
    public int a() {

        int size = 0;

        if (fragments != null) {
            size = fragments.size();
        }

        return size;
    }

    @Override
    public Fragment a(int position) {
        return fragments.get(position);
    }

    public void addFragment(ClickableFragment frrag) {
        if (fragments != null) {
            fragments.add(frrag);
        }
    }

    /**
     * Swaps in a new list instead of clearing the old one, so earlier references to the old list
     * keep their fragments.
     */
    public void clear() {
        fragments = new ArrayList<>();
    }
}
