package app.carmodel;

/**
 * Base for the content pages: a TabFragment (action bar helper through getNavigation, title, a
 * ViewGroup from onCreateView) whose hosting activity can open a content package.
 */
public abstract class BaseFragment extends TabFragment {

    /**
     * Implemented by the main screen: opens the given package on the Home tab.
     */
    public interface CarModelNavigator {
        void openPackage(String uniqueName, boolean refresh);
    }
}
