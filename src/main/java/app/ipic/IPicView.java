/*
 * A zoomable picture container that holds hotspots and turns taps on them into popups. Touches go
 * to a GestureDetector, and each confirmed single tap maps every hotspot through the first child
 * ImageView's image matrix and collects those within hitRadius of the finger. One hit opens a
 * QuickActionWindow at the hotspot and sends a tracking event, two or more hits zoom in at the
 * tap, and no hit does nothing. The popup either only shows the label or, for a hotspot with a
 * tag, opens a nested IPicSingleFragment or a content view through the activity. The owning
 * fragment fills the hotspot list through setInteractivePoints.
 */
package app.ipic;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.core.App;
import app.core.NavigationActivity;
import app.download.model2.HotspotPoint;
import quickaction.QuickActionWindow;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.GTKApp;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Interactive Picture View: shows hotspots and opens a popup when one is tapped.
 */
public class IPicView extends AnchorView {

    public String tag = "IPic";
    public AppCompatActivity activity;
    public QuickActionWindow popup;
    public String ipicFile;
    public IPicSingleFragment fragment;
    public GestureDetector gestureDetector;
    // Base hit radius in pixels
    public double baseRadius = 30;
    /**
     * Recomputed on every tap in view pixels. With baseRadius 30 it is 20 at scale == minScale and
     * 10 at twice minScale, and from three times minScale onward no tap can hit.
     */
    public double hitRadius;
    /**
     * Minimum time in milliseconds before a tap on the same hotspot opens its popup again.
     */
    public long interactionCooldown = 1000;
    /**
     * Filled by setInteractivePoints and starts empty, so taps before loading find no hits;
     * coordinates are in bitmap pixels.
     */
    public List<HotspotPoint> points;

    public void dismissPopup() {
        // The constructor creates a placeholder popup, so this works before any hotspot was
        // tapped; later it dismisses the most recently built popup.
        this.popup.dismiss();
    }

    public boolean handleSingleTap(MotionEvent event) {

        // the closer the scale is to the min scale, the bigger the hit radius will end up being
        hitRadius = baseRadius - (scale / minScale) * 10F;

        // Event coordinates are relative to this view and are compared with hotspots mapped into
        // the same space.
        PointF touch = new PointF(event.getX(), event.getY());
        List<HotspotPoint> interactedPoints = new ArrayList<HotspotPoint>();
        boolean success = false;

        Log.w(tag, touch.toString());

        for (HotspotPoint p : points) {

            // Casting child 0 to ImageView requires the overlay to be the first child; any other
            // type throws, and onTouch catches it.
            Matrix imageMatrix = ((ImageView) IPicView.this.getChildAt(0)).getImageMatrix();
            float[] imageCoords = new float[2];
            imageCoords[0] = p.point.x;
            imageCoords[1] = p.point.y;
            // Maps bitmap pixel coordinates to the child's drawn coordinates, including any
            // scaling applied by the image matrix.
            imageMatrix.mapPoints(imageCoords);

            double dx = imageCoords[0] - touch.x;
            double dy = imageCoords[1] - touch.y;

            // The hit area is a square, not a circle: both |dx| and |dy| must be below hitRadius.
            if (Math.abs(dx) < hitRadius) {

                if (Math.abs(dy) < hitRadius) {

                    interactedPoints.add(p);
                    Log.i(tag + ".isInteracitonPoint", p.toString() + "Delta(" + dx + "," + dy + ")");
                }
            }
        }

        // Zero or one hit counts as handled; only two or more overlapping hotspots fall through to
        // the zoom below.
        if (interactedPoints.size() <= 1) {

            if (interactedPoints.size() == 1) {

                HotspotPoint point = interactedPoints.get(0);

                // Only show the popup again once the cooldown has passed
                if (!point.started || System.currentTimeMillis() - point.startTime > interactionCooldown) {
                    point.markStarted();
                    DotInfoPopup(point);
                }

                // Notify Tracking
                TrackingManager tracking = TrackingManager.getInstance();
                // Tracking is sent on every single hit, even when the cooldown stopped the popup
                // from showing.
                String id = ((GTKApp) App.appContext).getSelectedCar().contentId;

                tracking.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.IPIC, "'\"packageid\":\"" + id + "\","
                        + "\"ipicfile\":\"" + ipicFile + "\","
                        + "\"ipichotspot\":\"" + point.label + "\"'");
            }

            success = true;
        }

        if (!success) {

            Log.w(tag, new StringBuilder("interaction not Handable --> ZOOM in ").append(scale).toString());
            // Zooms around the tap point using minScale so that crowded hotspots can be told apart
            // on a later tap.
            zoomAt(minScale, event.getX(), event.getY());
        }

        // Always returns true, so the detector treats every confirmed single tap as consumed.
        return true;
    }

    public class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return IPicView.this.handleSingleTap(event);
        }
    }

    public IPicView(IPicSingleFragment fragment, AppCompatActivity activity, String ipicFile) {
        super(activity);
        this.setAnimationCacheEnabled(false);

        // Init Class Params
        this.activity = activity;
        this.fragment = fragment;
        this.ipicFile = ipicFile;
        // Starting with an empty list lets handleSingleTap loop safely before the fragment
        // delivers any hotspots.
        this.points = new ArrayList<HotspotPoint>();

        // Create Popup Placholder
        this.popup = new QuickActionWindow(this.getContext());

        // Init and overwrite Touch Listener
        this.gestureDetector = new GestureDetector(this.getContext(), new TapListener());

        // Pass touch events to the gesture detector
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try {

                    // Every event goes to the detector, and returning false below lets the view's
                    // own onTouchEvent, and with it AnchorView's touch handling, still receive the
                    // event.
                    IPicView.this.gestureDetector.onTouchEvent(event);
                    v.performClick();

                } catch (Throwable t) {

                    t.printStackTrace();
                }

                return false;
            }

        });
    }

    /**
     * Maps the hotspot first through the ImageView's image matrix and then through this view's own
     * matrix from getMat, giving a zero-sized anchor rectangle at the dot. An empty tag builds a
     * popup that only shows the label and closes on click; any other tag makes a click navigate.
     */
    public final void DotInfoPopup(final HotspotPoint point) {

        Matrix imageMatrix = ((ImageView) this.getChildAt(0)).getImageMatrix();
        float[] imageCoords = new float[2];
        imageCoords[0] = point.point.x;
        imageCoords[1] = point.point.y;
        imageMatrix.mapPoints(imageCoords);

        Log.d(tag, new StringBuilder("(popUpInteractionActivity) Red PointDest: ")
              .append(imageCoords[0]).append(", ").append(imageCoords[1]).toString());

        // Maps the points with the current transformation matrix of the view.
        (this.getMat()).mapPoints(imageCoords);

        // Map Coords
        int xPopUP = (int) imageCoords[0];
        int yPopUP = (int) imageCoords[1];

        int[] locationImagePica = new int[2];
        locationImagePica[0] = xPopUP;
        locationImagePica[1] = yPopUP;

        // Build Rect
        Rect anchor = new Rect(locationImagePica[0], locationImagePica[1], locationImagePica[0], locationImagePica[1]);
        this.popup = new QuickActionWindow(this.getContext(), this, anchor, point.tag.equalsIgnoreCase(""));

        if (point.tag.equalsIgnoreCase("")) {

            // Handle Interaction whenever the popup was clicked.
            OnClickListener listner = new OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {

                        // Dismisses the Quick Action Window
                        IPicView.this.popup.dismiss();

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };

            this.popup.infoText.setText(point.label);
            this.popup.infoText.setOnClickListener(listner);
            this.popup.contentView.setOnClickListener(listner);

        } else {

            // Handle Interaction whenever the PopUP was clicked.
            OnClickListener l = new OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {

                        // The Bundle is sized for the two entries each branch writes.
                        Bundle dataReference = new Bundle(2);

                        // In case of IPIC we open the sub_ipic Fragment
                        if (point.tag.contains("ipic")) {
                            IPicSingleFragment fragment = new IPicSingleFragment();

                            dataReference.putString("IPIC_THUMB_DEST", point.tag);

                            fragment.setArguments(dataReference);
                            fragment.show(IPicView.this.activity.getSupportFragmentManager(), "TAG");

                        } else {

                            // if described in Tablet mode close the dialog fragment first
                            if (App.isTablet() && IPicView.this.activity instanceof ContentAreaActivity) {

                                if (IPicView.this.fragment != null) {
                                    IPicView.this.fragment.dismiss();
                                }
                            }

                            // Open Desired content
                            ((NavigationActivity) IPicView.this.activity).openContentView(point.label, point.tag);

                            // Pass Arguments ...
                            dataReference.putString("CONTENT_TITLE", point.label);
                            dataReference.putString("CONTENT_FILE", point.tag);

                            // Notify Tracking
                            TrackingManager tracking = TrackingManager.getInstance();
                            String id = ((GTKApp) App.appContext).getSelectedCar().contentId;
                            String label = point.label;
                            String filePath = point.tag;

                            tracking.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.IPIC, "'\"packageid\":\"" + id + "\","
                                    + "\"ipicfile\":\"" + IPicView.this.ipicFile + "\","
                                    + "\"ipichotspot\":\"" + label + "\","
                                    + "\"targetpath\":\"" + filePath + "\"'");
                        }

                        // Dismisses the Quick Action Window
                        IPicView.this.popup.dismiss();

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                }

            };

            this.popup.infoText.setText(point.label);
            this.popup.infoText.setOnClickListener(l);
            this.popup.contentView.setOnClickListener(l);

        }

        // show popup
        this.popup.showNearAnchor();
    }

    /**
     * Sets the interactive Points based on an array of PointF objects together with their labels and destinations. Coordinates are absolute image coordinates.
     *
     * @param pTransformedPoints
     */
    public void setInteractivePoints(PointF[] pTransformedPoints, String[] labels, String[] destinations) {

        // The old points are cleared before validation, so nulls or mismatched lengths leave the
        // list empty.
        if (!points.isEmpty()) {
            points.clear();
        }

        if (pTransformedPoints != null && labels != null && destinations != null) {

            // make sure lists match and exit otherwise
            if (pTransformedPoints.length != labels.length || labels.length != destinations.length) {
                return;
            }

            for (int i = 0; i < pTransformedPoints.length; i++) {
                // Each HotspotPoint joins the i-th point, label and destination, which is why the
                // three lengths must match.
                points.add(new HotspotPoint(pTransformedPoints[i], labels[i], destinations[i]));
            }
        }
    }
}
