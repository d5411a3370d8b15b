/*
 * Swaps the card content when a flip animation ends. The target string picks the front fragment or
 * the VIN settings fragment and its tag, and the chosen fragment replaces what is in the
 * fullVideoButton container of the flip fragment's child fragment manager.
 */
package app.carmodel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.fragment.app.Fragment;

import com.porsche.de.goodtoknow.R;

import androidx.fragment.app.FragmentTransaction;

public class FlipEndListener extends AnimatorListenerAdapter {

    public final FlipFragment flipFragment;
    public final String target;

    public FlipEndListener(FlipFragment flipFragment, String target) {
        this.flipFragment = flipFragment;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {
            String fragTag;
            Fragment fragment = null;
            // Only the two listed target values are known; any other throws, and the throw is
            // caught and logged below.
            switch (target) {
                case "NEW_FRAGMENT_FRONT":
                    fragTag = "FRONT_FRAG_TAG";
                    fragment = flipFragment.views.frontFragment;
                    break;
                case "NEW_FRAGMENT_BACK":
                    fragTag = "BACK_FRAG_TAG";
                    fragment = flipFragment.views.vinSettingsFragment;
                    break;
                default:
                    throw new RuntimeException("Could not find Fragment to show");
            }
            // A target whose fragment is not yet created leaves the current content in place.
            if (fragment != null) {
                FragmentTransaction transaction = flipFragment.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fullVideoButton, fragment, fragTag);
                // Committed at once, while the card is edge-on; any state-loss exception is only
                // logged.
                transaction.commitNow();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
