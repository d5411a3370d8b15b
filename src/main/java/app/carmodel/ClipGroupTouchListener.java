/*
 * Handles touches on a clip-group row: when the finger lifts, it either starts the video player
 * with the group's first clip or, in select mode, asks the owning list fragment to collapse the
 * selected group. Group fields are read when the touch happens, so a change to selectMode after
 * the listener is attached still takes effect.
 */
package app.carmodel;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import de.garvatia.gtk.MovieListAreaActivity;
import de.garvatia.gtk.MovieListFragment;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

public class ClipGroupTouchListener implements View.OnTouchListener{

    public final MovieClipGroup group;

    public ClipGroupTouchListener(final MovieClipGroup group){
        this.group = group;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // Groups without clips ignore touches entirely, because both the player extras and the
            // tracking payload read clips[0].
            if (group.clips != null && group.clips.length > 0) {
                if (group.selectMode == false) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        // The cast below requires the view's context to be the list-area activity;
                        // any other context throws, and the catch below prints the exception.
                        Intent i = new Intent(v.getContext(), VideoPlayerActivity.class);
                        i.putExtra("package", group.packageId);
                        i.putExtra("pgMovieClip", group.clips[0]);
                        i.putExtra("VIDEO_OPENER_TITLE", group.title);
                        i.putExtra("VIDEO_OPENER_SUBTITLE", group.clips[0].title);
                        ((MovieListAreaActivity) (v.getContext())).startActivity(i);
                        TrackingManager.getInstance().trackEvent(EventCategory.Click,UserAction.OpenVideoAnimation,ScreenType.VideoClips, ContentSource.VideoClip,  "'\"packageid\":\""+group.packageId+"\",\"vidfile\":\""+group.clips[0].src+"\",\"animationtitle\":\""+group.clips[0].title+"\"'" );
                    }
                }
                else {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        ((MovieListFragment)group.listFragment).collapseSelectedGroup();
                    }
                }
            }
        }
        catch(Throwable th){
            th.printStackTrace();
        }
        // Returning true for every event, ACTION_DOWN included, keeps the following ACTION_UP
        // coming to this listener.
        return true;
    }
}
