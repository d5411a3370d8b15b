/*
 * Shows the cars that have content packages in an auto-scrolling list, tracks which car sits at
 * the list's centre, and opens a download dialog when a car is tapped. onCreateView builds the
 * list from the catalog through buildCarBinding, then wires scroll, tap and touch listeners that
 * switch auto-scrolling off while the user interacts and back on afterwards. The selected view and
 * its position are static, so every instance shares them and they outlive a single view. The
 * dialog is shown under the tag "WKD Selection", which onResume checks before it restarts
 * auto-scrolling, and its result comes back through onActivityResult.
 */
package app.carmodel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import adapter.connect.CarListAdapter;
import app.download.model2.CarSelectionBean;
import app.carmodel.download.ContentPackageManager;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.renvitro.RecyclerTapListener;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.gui.view.AutoScrollView2;
import de.garvatia.gtk.gui.view.CarView;

import java.util.LinkedList;
import java.util.List;

public class CarSelectionFragment extends BaseFragment {

    /**
     * Static, so it is shared by all instances; only selectCar, deselectCar and clearSelection
     * change it.
     */
    public static CarView selectedCarView;
    /**
     * -1 means nothing is selected; it is reset together with selectedCarView.
     */
    public static int selectedPosition = -1;

    public AutoScrollView2 carList;

	/**
	 * Set in onCreateView before buildCarBinding runs, which dereferences it without a null check.
	 */
	public ContentPackageManager carCatalog = null;

    /**
     * Restores every visible car view without animation and then forgets the selection, unlike
     * deselectCar, which only touches the single selected view.
     */
    public static void clearSelection(CarSelectionFragment fragment) {

        if(fragment.carList != null) {
            LinearLayoutManager llm = (LinearLayoutManager)fragment.carList.getLayoutManager();

            if(llm != null) {
                int begin = llm.findFirstVisibleItemPosition();
                int end = llm.findLastVisibleItemPosition();

                // Only positions that are currently laid out are visited, and a null view for a
                // position is skipped.
                for(int i = begin; i <= end; ++i) {
                    CarView v = (CarView)llm.findViewByPosition(i);

                    if(v != null) {
                        v.fadeIn(false);
                        v.showImmediately();
                    }
                }
            }
        }

        selectedCarView = null;
        selectedPosition = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(this.carList != null) {
            // Stops auto-scrolling, then drops the selection without animation, so the list is
            // still when it comes back.
            this.carList.setAutoScrollingEnabled(false);
        }

        deselectCar(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Fragment f = null;

        if(getFragmentManager() != null) {
            // This is the tag used for the download dialog, so auto-scrolling stays off while that
            // dialog is present.
            f = getFragmentManager().findFragmentByTag("WKD Selection");
        }

        if(this.carList != null) {
            this.carList.setAutoScrollingEnabled(f == null);
        }

        // A car that is still recorded as selected is selected again so its fade state is
        // refreshed.
        if(selectedCarView != null) {
            selectCar(selectedCarView, selectedPosition);
        }
    }

    // Liefert die Carss mit den entsprechenden Daten zurück.

    public final List<CarSelectionBean> buildCarBinding(DisplayMetrics displayMetrics) {

        // Converts 15 dp to pixels; at a density of 2.0 this gives 30 px.
        final float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);

        Point screenSize = new Point();

        screenSize.x = displayMetrics.widthPixels;
        screenSize.y = displayMetrics.heightPixels;

        // On a tablet held upright the sides are swapped so x holds the longer side; for example
        // 800 x 1280 becomes 1280 x 800.
        if(App.isTablet() && screenSize.x < screenSize.y) {
            screenSize.x = displayMetrics.heightPixels;
            screenSize.y = displayMetrics.widthPixels;
        }

        List<CarSelectionBean> models = new LinkedList<CarSelectionBean>();

        // Keeps the catalog's model order; a model with no entry in modelInfo yields a null bean
        // and is left out of the list.
        for(String modell : this.carCatalog.getModelsWithPackages()) {

			ContentPackageManager catalog = this.carCatalog;

			// Beans werden beim ersten Zugriff geladen
			if(catalog.modelInfo == null) {
				catalog.loadModels();
			}

			CarSelectionBean bean;

			if(catalog.modelInfo.containsKey(modell)) {
				bean = catalog.modelInfo.get(modell);
			}
			else {
				bean = null;
			}

			if(bean != null) {
				// Every bean receives the same Point object, and the fields are written into the
				// beans held by modelInfo rather than into copies.
				bean.position = screenSize;
				bean.margin = margin;

				models.add(bean);
			}
        }

        return models;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try {
			final View mView = inflater.inflate(R.layout.new_tab_car_selection, container, false);

			this.carCatalog = ((GTKApp)App.appContext).getCarStore();

			this.carList = mView.findViewById(R.id.autoScrollView);
			this.carList.setHasFixedSize(true);

			final DisplayMetrics dm = getResources().getDisplayMetrics();

			// Tablets scroll horizontally and phones vertically, which matches onScrolled
			// measuring the centre from width on tablets and from height otherwise.
			if(App.isTablet()) {
				this.carList.setOrientationVertical(false);
			}
			else {
				this.carList.setOrientationVertical(true);
			}

			CarListAdapter adapter = new CarListAdapter(buildCarBinding(dm)); //Adapter der die einzelnen Autos der Liste vorbereitet

			this.carList.setAdapter(adapter);

			this.carList.scrollToPosition(CarListAdapter.startPosition);

			this.carList.setOnScrollListener(new RecyclerView.OnScrollListener() {
				public LinearLayoutManager llm;
				public boolean tablet = App.isTablet();

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

					try {
						// State 0 is RecyclerView.SCROLL_STATE_IDLE, so auto-scrolling restarts
						// once any scroll has come to rest.
						if (newState == 0) {
							CarSelectionFragment.this.carList.setAutoScrollingEnabled(true);
						}
					}
					catch(Throwable th) {
						th.printStackTrace();
					}

				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					try {

						int center = tablet && mView != null ? mView.getWidth()/2 : mView.getHeight()/2;
						if (llm == null) {
							llm = (LinearLayoutManager) CarSelectionFragment.this.carList.getLayoutManager();
						}

						// Large steps count as user scrolling, and small steps are treated as
						// auto-scroll movement that updates the selection; for example dx 30 stops
						// auto-scrolling, dx 5 with dy 0 goes to the selection branch, and dx 0
						// with dy 0 does nothing.
						if (!(dx != 0 && Math.abs(dx) < 20) && !(dy != 0 && Math.abs(dy) < 20)) {
							if (Math.abs(dx) >= 20 || Math.abs(dy) >= 20) {
								CarSelectionFragment.this.carList.setAutoScrollingEnabled(false);
							}
						} else {
							int begin = llm.findFirstVisibleItemPosition();
							int end = llm.findLastVisibleItemPosition();

							for (int i = begin; i <= end; ++i) {
								// The already selected position is skipped so the loop looks for
								// another car at the centre.
								if (i == selectedPosition) continue;

								CarView v = (CarView) llm.findViewByPosition(i);

								// The first visible view that covers the centre line is selected
								// and the search ends.
								if (v != null && v.isVisibleAt(center, tablet)) {
									selectCar(v, i);
									break;
								}
							}
						}
					}
					catch(Throwable th) {
						th.printStackTrace();
					}
				}
			});

			this.carList.addOnItemTouchListener(new RecyclerTapListener(getActivity(), new RecyclerTapListener.ItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {

					try {
						CarView carView = (CarView) v;
						CarSelectionBean bean = carView.getCarSelectionBean();

						// A tap on a model without any content package is ignored.
						if(((GTKApp)v.getContext().getApplicationContext()).getCarStore().getPackagesForModel(bean.uniqueName).isEmpty()) {
							return;
						}

						CarSelectionFragment.this.carList.setAutoScrollingEnabled(false);

						deselectCar(false);

						if(App.isTablet()) {

							// Offset that brings the tapped item's centre to the view's centre;
							// with a view 1000 wide and an item 300 wide at x 500 it is 500 - (500
							// - 150) = 150.
							int offset = Math.round(v.getX() - (((mView.getWidth() / 2) - (v.getWidth() / 2))));

							CarSelectionFragment.this.carList.scrollBy(offset, 0);

							// After 250 ms, once the scroll has had time to run, auto-scrolling is
							// switched off again and all visible cars are restored.
							if (mView != null) mView.postDelayed(new Runnable() {
								@SuppressWarnings("deprecation")
								@Override
								public void run() {
									try {
										CarSelectionFragment.this.carList.setAutoScrollingEnabled(false);
										clearSelection(CarSelectionFragment.this);
									}
									catch(Throwable th) {
										th.printStackTrace();
									}
								}
							}, 250);
						}
						else {
							if (mView != null) mView.postDelayed(new Runnable() {
								@SuppressWarnings("deprecation")
								@Override
								public void run() {
									try {

										CarSelectionFragment.this.carList.setAutoScrollingEnabled(false);
										clearSelection(CarSelectionFragment.this);
									}
									catch(Throwable th) {
										th.printStackTrace();
									}
								}
							}, 250);
						}

						// Hands the bean's fields to the dialog as arguments, including the screen
						// size and margin set in buildCarBinding.
						Bundle b = new Bundle(8);
						b.putString("model", bean.uniqueName);
						b.putString("name", bean.name);
						b.putInt("videoId", bean.sortIndex);
						b.putInt("grayId", bean.pictureGray);
						b.putInt("picId", bean.picture);
						b.putInt("screenX", bean.position.x);
						b.putInt("screenY", bean.position.y);
						b.putFloat("margin", bean.margin);

						CarModelDownloadFragment dlgFrag = new CarModelDownloadFragment();

						dlgFrag.setArguments(b);
						// Request code 1337 is the one onActivityResult checks for.
						dlgFrag.setTargetFragment(CarSelectionFragment.this, 1337);
						// Shown under the same tag that onResume looks up.
						dlgFrag.show(CarSelectionFragment.this.getFragmentManager(), "WKD Selection");

						TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.CarSelection, ContentSource.None, "'\"wkdselect\":\"" + bean.name + "\"'");

					}
					catch(Throwable th) {
						th.printStackTrace();
					}

				}
			}));

			this.carList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					try {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							CarSelectionFragment.this.carList.setAutoScrollingEnabled(false);
						}

						if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							CarSelectionFragment.this.carList.setAutoScrollingEnabled(true);
						}
					}
					catch(Throwable th) {
						th.printStackTrace();
					}

                    // Returns false so the RecyclerView still receives the touch and scrolls.
                    return false;
                }
            });

			return mView;
        }
        catch(Throwable th) {
            // On any failure while building the view, a text view with an error message is
            // returned instead.
            System.gc();

            th.printStackTrace();

            try {
                Context c = getContext();

                TextView errorText = new TextView(c);
                errorText.setText(c.getText(R.string.techErrorOnViewCreate));

                return errorText;
            }
            catch(Throwable th2) {
                th2.printStackTrace();

                // Used when the resource text cannot be loaded; it shows the original exception's
                // message.
                TextView errorText = new TextView(getContext());
                errorText.setText(th.getMessage());

                return errorText;
            }
        }
	}

    public final void selectCar(CarView car, int position) {
        // Does nothing for a null view or when the same position with the same model is already
        // selected.
        if(car != null && (selectedCarView == null || selectedPosition != position || !car.getCarSelectionBean().uniqueName.equals(selectedCarView.getCarSelectionBean().uniqueName))) {
            deselectCar(true);

            selectedCarView = car;
            selectedPosition = position;

            car.refreshFade();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Auto-scrolling restarts only for a result of 1338 under request code 1337.
        if(requestCode == 1337 && resultCode == 1338) {
            this.carList.setAutoScrollingEnabled(true);
        }

    }

    public final void deselectCar(boolean withAnim) {
        if(selectedCarView != null) {
            // Passing withAnim false, as onPause does, skips the animation.
            selectedCarView.fadeIn(withAnim);

            selectedCarView = null;
            selectedPosition = -1;
        }
    }

}
