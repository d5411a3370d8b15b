/*
 * Supplies a FragmentPagerAdapter with ClickableFragment pages kept in a list: addFragment
 * appends, getCount reports the list size and getItem returns the fragment at a position.
 */
package adapter.connect;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.frontpage.swipe.ClickableFragment;

import java.util.ArrayList;
import java.util.List;

public class ContentPagerAdapter extends FragmentPagerAdapter {

    public List<ClickableFragment> fragments = new ArrayList<>();

    public ContentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {

        int size = 0;

        if (fragments != null) {
            size = fragments.size();
        }

        return size;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void addFragment(ClickableFragment frrag) {
        if (fragments != null) {
            fragments.add(frrag);
        }
    }

    /**
     * Replaces the list with a new empty one instead of emptying it, so other references to the
     * old list keep its fragments.
     */
    public void clear() {
        fragments = new ArrayList<>();
    }
}
