/*
 * Sets up an action bar with a custom layout and exposes its title and buttons through small
 * setters. The constructor must finish first, since every later method uses views found in that
 * layout. A tap on the home button, or a call to goHome, hides the keyboard, notifies the optional
 * home listener and restarts MCPActivity as the root of a new task.
 */
package app.ui.main;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import app.core.App;

import app.tracking.labels.Accessibility;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.fonts.PorscheNextTextView;

public class ActionBarHelper {

    public interface HomeListener {
        void onHomeClick();
    }

    /**
     * An inner, non-static class, so each instance belongs to the helper that fills all of its
     * fields in the constructor.
     */
    public class BarViews {
        public PorscheNextTextView titleView;
        public ImageView shareButton;
        public ImageView editButton;
        public ImageView bookmarkButton;
        public ImageView bookmarksButton;
        public ImageView homeButton;
    }

    public BarViews views = new BarViews();
    public ActionBar actionBar;
    public HomeListener homeListener;

    public ActionBarHelper(ActionBar actionBar) {
        this.actionBar = actionBar;
        // The custom view is set first because every lookup below reads from getCustomView().
        actionBar.setCustomView(R.layout.action_bar);

        actionBar.setIcon(null);
        actionBar.setDisplayOptions(26);
        actionBar.setBackgroundDrawable(new ColorDrawable(App.appContext.getResources().getColor(android.R.color.transparent)));
        actionBar.setElevation(0.0f);
        actionBar.setStackedBackgroundDrawable((new ColorDrawable(-1)));

        views.titleView = (PorscheNextTextView) actionBar.getCustomView().findViewById(R.id.content_area_title);
        views.shareButton = (ImageView) actionBar.getCustomView().findViewById(R.id.share_button);
        views.editButton = (ImageView) actionBar.getCustomView().findViewById(R.id.edit_button);
        views.bookmarkButton = (ImageView) actionBar.getCustomView().findViewById(R.id.create_bookmark_button);
        views.bookmarksButton = (ImageView) actionBar.getCustomView().findViewById(R.id.open_bookmarks_button);
        views.homeButton = (ImageView) actionBar.getCustomView().findViewById(R.id.home_button);
        views.homeButton.setContentDescription(Accessibility.AppBarButton.APP_BAR_HOME.name());
        views.homeButton.setOnClickListener((v) -> {
            // Hiding the keyboard has its own try with an empty catch, so a failure there never
            // blocks navigation.
            try {
                if (actionBar != null && actionBar.getCustomView() != null) {
                    App.hideKeyboard(actionBar.getCustomView().getWindowToken());
                }
            } catch (Throwable t) {
            }

            try {
                // The listener runs before the new activity is started.
                if (homeListener != null) {
                    homeListener.onHomeClick();
                }

                Intent intent = new Intent(v.getContext(), MCPActivity.class);
                // NEW_TASK with CLEAR_TASK clears the activities already in the task and starts
                // MCPActivity as the root of a new one, so back does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                v.getContext().startActivity(intent);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Changes only the tint, grey when disabled and none when enabled; whether the button responds
     * to clicks is left unchanged.
     */
    public void setBookmarkEnabled(boolean enabled) {
        if (enabled) {
            views.bookmarkButton.setColorFilter(null);
        } else {
            views.bookmarkButton.setColorFilter(ContextCompat.getColor(App.appContext, R.color.grey));
        }
    }

    public void setBookmarkVisible(boolean visible) {
        views.bookmarkButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHomeVisible(boolean visible) {
        views.homeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the back arrow; a tap on it goes back like the back key.
     */
    public void setBackVisible(boolean visible) {
        actionBar.setDisplayHomeAsUpEnabled(visible);
    }

    /**
     * Uses performClick so the keyboard, listener and navigation steps run exactly as they do on a
     * tap.
     */
    public void goHome() {
        views.homeButton.performClick();
    }

    public void setTitle(String title) {
        // Guarded because findViewById returns null when the layout has no view with the title id.
        if (views.titleView != null) {
            views.titleView.setText(title);
        }
    }

}
