/*
 * Shows the legal menu as a list built in onViewCreated, where each row opens a legal web page, an
 * external opt-out address or a developer settings screen. Rows call openSection, which logs a
 * tracking event, packs the section into arguments for LegalWebViewFragment and passes it to
 * showPage, which places it in the tablet side pane or over the whole phone screen. The adapter,
 * the version label's long press and the debug screen's callback all change the shared menuItems
 * list, and each then refreshes the adapter.
 */
package app.legal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.carmodel.AppPrefs;
import app.carmodel.TabFragment;
import app.core.App;
import app.debug.settings.DebugActions;
import app.debug.settings.DebugSettingsFragment;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.tracking.labels.Accessibility;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.legal.LegalWebViewFragment;

import java.util.ArrayList;
import java.util.Objects;

public class LegalFragment extends TabFragment {
    public DebugActions preferences = DebugActions.getInstance();
    /**
     * Sections in display order; the adapter reads this list by position, so every change is
     * followed by notifyDataSetChanged.
     */
    public ArrayList<LegalWebViewFragment.LegalSection> menuItems = new ArrayList<>();

    /**
     * The page is added on top rather than replacing anything, and the step is put on the back
     * stack under "legal" so Back removes it. Errors, such as requireActivity failing while
     * detached, are printed and swallowed.
     */
    public final void showPage(Fragment fragment, String title) {
        try {
            int frameId;
            if (App.isTablet()) {
                frameId = R.id.legal_container_tablet;
            } else {
                // On phones the page covers android.R.id.content, so the navigation bar takes the
                // title and shows a back button; the title view may be null.
                TextView titleView = getNavigation().views.titleView;
                if (titleView != null) {
                    titleView.setText(title);
                }
                getNavigation().setBackVisible(true);
                frameId = android.R.id.content;
            }

            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(frameId, fragment, null);
            fragmentTransaction.addToBackStack("legal");
            fragmentTransaction.commit();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Reports the click, builds the page arguments, picks a localized title, then hands the new
     * fragment to showPage.
     */
    public final void openSection(LegalWebViewFragment.LegalSection section) {
        String content;

        // Other sections, such as DO_NOT_SELL or DEVELOP, get an empty tracking label.
        switch(section) {
            case IMPRINT:
                content = "imprint";
                break;
            case PRIVACY:
                content = "privacy";
                break;
            case LEGAL_NOTICES:
                content = "legalInfo";
                break;
            default:
                content = "";
        }

        // For PRIVACY the last argument reads '"content":"privacy"', single quotes included.
        TrackingManager.getInstance().trackEvent(
                EventCategory.Click,
                UserAction.Select,
                ScreenType.Legal,
                ContentSource.None,
                "'\"content\":\"" + content + "\"'"
        );

        Bundle args = new Bundle();
        Fragment legalWebViewFragment = new LegalWebViewFragment();
        // Only the privacy page receives the setCheckBoxInterface flag.
        if (section == LegalWebViewFragment.LegalSection.PRIVACY) {
            args.putBoolean("setCheckBoxInterface", true);
        }
        // The section is sent as its ordinal, so the receiver must decode it against the same enum
        // order; reordering the enum constants changes every value sent.
        args.putInt("section", section.ordinal());
        legalWebViewFragment.setArguments(args);

        String titleStringId;

        switch (section) {
            case IMPRINT:
                // With the "us" locale the imprint entry uses the terms-of-use title, the same
                // label its menu row shows.
                if (GTKApp.getLocaleCode().equals("us")) {
                    titleStringId = getString(R.string.terms_of_use);
                } else {
                    titleStringId = getString(R.string.impressum);
                }
                break;
            case PRIVACY:
                titleStringId = getString(R.string.privacy);
                break;
            case LEGAL_NOTICES:
                titleStringId = getString(R.string.legalNotices);
                break;
            default:
                titleStringId = "";
        }

        showPage(legalWebViewFragment, titleStringId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView menuList = view.findViewById(R.id.legal_menu_list);
        TextView versionNumberTv = view.findViewById(R.id.legal_version_number);
        versionNumberTv.setContentDescription(Accessibility.LegalLink.LEGAL_VERSION_NUMBER.name());
        versionNumberTv.setText("Version: " + App.versionName);
        // A press on the version label lasting over four seconds switches on debug mode and adds
        // the developer row.
        versionNumberTv.setOnTouchListener(new View.OnTouchListener() {

            // Time of the last ACTION_DOWN in milliseconds, kept between the down and up events of
            // one press.
            public long tsLong;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Returning true on ACTION_DOWN is what makes the view receive the matching
                    // ACTION_UP.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tsLong = System.currentTimeMillis();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        long diff = System.currentTimeMillis() - tsLong;
                        // Down at 10000 ms and up at 14500 ms gives a diff of 4500, which passes;
                        // a 3000 ms press falls through and returns false.
                        if (diff > 4000) {
                            SharedPreferences.Editor editor = preferences.preferences.edit();
                            editor.putBoolean("debug.is.debug.mode", true);
                            // commit writes synchronously and stores the same key that
                            // onViewCreated reads, so the developer row is listed again on later
                            // visits.
                            editor.commit();
                            // The contains check stops repeated long presses from adding the
                            // developer row twice.
                            if (!menuItems.contains(LegalWebViewFragment.LegalSection.DEVELOP)) {
                                menuItems.add(LegalWebViewFragment.LegalSection.DEVELOP);
                            }
                            Objects.requireNonNull(menuList.getAdapter()).notifyDataSetChanged();
                            return true;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return false;
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        menuList.setLayoutManager(llm);

        // The list is a field that outlives the view, so it is emptied first to avoid duplicates
        // when the view is created again.
        menuItems.clear();
        menuItems.add(LegalWebViewFragment.LegalSection.IMPRINT);
        menuItems.add(LegalWebViewFragment.LegalSection.PRIVACY);
        menuItems.add(LegalWebViewFragment.LegalSection.LEGAL_NOTICES);
        if(GTKApp.getVersionVariant().equals("VERSION_USA")) {
            menuItems.add(LegalWebViewFragment.LegalSection.DO_NOT_SELL);
        }

        if(preferences.preferences.prefs.getBoolean("debug.is.debug.mode", false)) {
            menuItems.add(LegalWebViewFragment.LegalSection.DEVELOP);
        }
        menuList.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return menuItems.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder d0Holder, int position) {
                LegalWebViewFragment.LegalSection section = menuItems.get(position);
                TextView txTv = d0Holder.itemView.findViewById(R.id.legal_menu_title);
                switch (section) {
                    case IMPRINT:
                        d0Holder.itemView.setContentDescription(Accessibility.LegalLink.LEGAL_IMPRINT.name());
                        d0Holder.itemView.setOnClickListener((v)->{
                            openSection(LegalWebViewFragment.LegalSection.IMPRINT);
                        });
                        txTv.setText(R.string.impressum);
                        if (GTKApp.getLocaleCode().equals("us")) {
                            txTv.setText(R.string.terms_of_use);
                        }
                        break;
                    case PRIVACY:
                        d0Holder.itemView.setContentDescription(Accessibility.LegalLink.LEGAL_PRIVACY_SETTINGS.name());
                        d0Holder.itemView.setOnClickListener(v-> openSection(LegalWebViewFragment.LegalSection.PRIVACY));
                        txTv.setText(R.string.privacy);
                        break;
                    case LEGAL_NOTICES:
                        d0Holder.itemView.setContentDescription(Accessibility.LegalLink.LEGAL_LEGAL_NOTICE.name());
                        d0Holder.itemView.setOnClickListener(v-> openSection(LegalWebViewFragment.LegalSection.LEGAL_NOTICES));
                        txTv.setText(R.string.legalNotices);
                        break;
                    case DO_NOT_SELL:
                        // Tapping asks before leaving the app; OK opens the address stored under
                        // pg.legal.donotsell.url in AppPrefs, or the built-in fallback, with
                        // ACTION_VIEW.
                        d0Holder.itemView.setOnClickListener((v -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LegalFragment.this.requireActivity());
                            builder.setTitle(R.string.leave_app_check);
                            builder.setMessage(R.string.leave_app_check_message);
                            builder.setPositiveButton(R.string.ok, (dialog,  which) -> {
                                LegalFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.getInstance().getString("pg.legal.donotsell.url", "https://www.carmaker.example/usa/privacy-policy/contact/"))));
                            });
                            builder.setNegativeButton(R.string.cancel, DismissListener.INSTANCE);
                            builder.create().show();
                        }));
                        txTv.setText(R.string.legal_do_not_sell);
                        break;
                    case DEVELOP:
                        d0Holder.itemView.setOnClickListener(v-> {
                            DebugSettingsFragment debugFrag = new DebugSettingsFragment();
                            // When the debug screen fires its callback, the developer row is
                            // removed and the list refreshed; on tablets the imprint is reopened
                            // so the side pane holds a legal page again.
                            debugFrag.setDebugModeListener(()->{
                                menuItems.remove(LegalWebViewFragment.LegalSection.DEVELOP);
                                notifyDataSetChanged();
                                if (App.isTablet()) {
                                    openSection(LegalWebViewFragment.LegalSection.IMPRINT);
                                }
                            });
                            showPage(debugFrag,"Develop menu");
                        });
                        txTv.setText("Developer");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row.
                return new RecyclerView.ViewHolder(View.inflate(getContext(), R.layout.list_item_legal_menu, null)) {};
            }
        });
        menuList.addItemDecoration(new DividerItemDecoration(menuList.getContext(), llm.getOrientation()));

        // On tablets the side pane starts with the imprint; on phones nothing opens until a row is
        // tapped.
        if (App.isTablet()) {
            openSection(LegalWebViewFragment.LegalSection.IMPRINT);
        }
    }
}
