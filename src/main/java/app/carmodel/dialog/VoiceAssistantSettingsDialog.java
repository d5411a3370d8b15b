/*
 * Lists the per-package settings stored in AppPrefs in a dialog and lets the user delete them by
 * swiping. The package's "uniqueName" argument prefixes the preference keys "_modelType" and
 * "_autoPlayVideo". loadSettings reads whichever of these keys exist into a key-to-display-text
 * map, and SettingsAdapter shows that map as label/value rows. Swiping a row removes it from both
 * the map and AppPrefs. Whenever the map is or becomes empty, showError swaps the list for an
 * error text. The submit view only dismisses the dialog.
 */
package app.carmodel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.carmodel.AppPrefs;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.fonts.PorscheNextTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class VoiceAssistantSettingsDialog extends DialogFragment {
    public String uniqueName;
    public PorscheNextTextView submitView;
    public PorscheNextTextView errorView;
    public RecyclerView list;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both start as null so the catch block can tell how far setup got. If even the builder
        // failed, null is returned.
        AlertDialog alertDialog = null;
        AlertDialog.Builder alertDialogBuilder = null;

        try {
            alertDialogBuilder = new AlertDialog.Builder(getActivity());

            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_voice_assistant_settings, null);

            list = view.findViewById(R.id.settingsList);
            errorView = view.findViewById(R.id.error);
            submitView = view.findViewById(R.id.submit);
            submitView.setOnClickListener(view1 -> {
                try {
                    dismiss();
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            });

            // A missing arguments bundle throws here and ends up in the catch below.
            uniqueName = getArguments().getString("uniqueName");
            if (uniqueName != null) {
                loadSettings();
            } else {
                showError(getString(R.string.psa_settings_error));
            }

            alertDialogBuilder.setView(view);

            alertDialog = alertDialogBuilder.create();
        } catch (Throwable err) {
            err.printStackTrace();

            // Falls back to a dialog without the inflated view when setup failed after the builder
            // was created.
            try {
                if (alertDialogBuilder != null) {
                    alertDialog = alertDialogBuilder.create();
                }
            } catch (Throwable err2) {
                err2.printStackTrace();
            }
        }

        return alertDialog;
    }

    public final void loadSettings() {
        try {
            final HashMap<String, String> entries = new HashMap<>();

            // A key is listed only if it is stored. The model type is shown as its stored string.
            if (AppPrefs.getInstance().contains(uniqueName + "_modelType")) {
                entries.put(uniqueName + "_modelType", AppPrefs.getInstance().getString(uniqueName + "_modelType", getResources().getString(android.R.string.untitled)));
            }

            if (AppPrefs.getInstance().contains(uniqueName + "_autoPlayVideo")) {
                boolean autoPlayVideo = AppPrefs.getInstance().getBoolean(uniqueName + "_autoPlayVideo", false);
                String autoPlayVideoLabel;
                // Uses localized yes/no labels. If the resource lookup throws, for example when
                // the fragment is detached, the literal "yes" or "no" is used instead.
                try {
                    if (autoPlayVideo) {
                        autoPlayVideoLabel = getResources().getString(R.string.yes);
                    } else {
                        autoPlayVideoLabel = getResources().getString(R.string.no);
                    }
                } catch (Throwable err2) {
                    if (autoPlayVideo) {
                        autoPlayVideoLabel = "yes";
                    } else {
                        autoPlayVideoLabel = "no";
                    }
                }

                entries.put(uniqueName + "_autoPlayVideo", autoPlayVideoLabel);
            }

            // When no key is stored, the error message replaces the list, but the empty adapter is
            // still attached below.
            if (entries.size() <= 0) {
                showError(getString(R.string.vaSettingsEmpty));
            }

            final SettingsAdapter adapter = new SettingsAdapter(entries);
            list.setAdapter(adapter);
            list.setLayoutManager(new LinearLayoutManager(getActivity()));

            // swiping an entry away removes the stored setting
            ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    // Returning false rejects every move, so the UP|DOWN drag flags never reorder
                    // rows.
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    try {
                        // The swiped row's current adapter position selects which key is deleted.
                        adapter.removeItem(viewHolder.getAdapterPosition());
                    } catch (Throwable err) {
                        err.printStackTrace();
                    }
                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
            itemTouchHelper.attachToRecyclerView(list);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    public final void showError(final String errorMessage) {
        try {
            // This switch only goes one way: nothing in this class makes the list visible again.
            list.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(errorMessage);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Adapter over the key-to-display-text map. A row's position is the index of its key in the
     * map's current key iteration order, and that order is read again on every bind and removal.
     */
    public class SettingsAdapter extends RecyclerView.Adapter {
        public HashMap<String, String> entries;

        public SettingsAdapter(HashMap<String, String> entries) {
            this.entries = entries;
        }

        /**
         * Maps a full preference key to its label resource, ignoring case. An unknown key gets the
         * platform "untitled" string, and a failed lookup yields an empty string.
         */
        public final String getLabel(String key) {
            String result = "";
            try {
                if (key.equalsIgnoreCase(uniqueName + "_autoPlayVideo")) {
                    result = getResources().getString(R.string.vaSettingsAutoPlayVideo);
                } else if (key.equalsIgnoreCase(uniqueName + "_modelType")) {
                    result = getResources().getString(R.string.vaSettingsModelType);
                } else {
                    result = getResources().getString(android.R.string.untitled);
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }

            return result;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            SettingsViewHolder vh = null;

            try {
                // Inflates the row layout. If that fails, a bare TextView is used, and if that
                // also fails, null is returned.
                vh = new SettingsViewHolder(getActivity().getLayoutInflater().inflate(R.layout.simple_list_item, parent, false));
            } catch (Throwable err) {
                err.printStackTrace();

                try {
                    vh = new SettingsViewHolder(new TextView(getActivity()));
                } catch (Throwable err2) {
                    err2.printStackTrace();
                }
            }

            return vh;
        }

        public void removeItem(final int position) {
            try {
                // The keys are copied before the removal, so keys.get(position) below still names
                // the removed entry. Example: for map {A, B} and position 0, keys is [A, B]. A
                // leaves the map, row 0 is reported removed, and preference A is deleted. One
                // entry remains, so no error shows.
                final ArrayList<String> keys = new ArrayList<>(entries.keySet());
                entries.remove(keys.get(position));
                notifyItemRangeRemoved(position, 1);

                AppPrefs.getInstance().remove(keys.get(position));

                if (entries.size() <= 0) {
                    showError(getString(R.string.vaSettingsEmpty));
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final SettingsViewHolder viewHolder = (SettingsViewHolder) holder;

            try {
                final ArrayList<String> keys = new ArrayList<>(entries.keySet());

                // The label gets a trailing colon. The value is the display text stored in the
                // map.
                viewHolder.optionView.setText(getLabel(keys.get(position)) + ":");
                viewHolder.valueView.setText(entries.get(keys.get(position)));

                // Only the last row's divider is hidden. With two entries, that is position 1.
                if (position == entries.size() - 1) {
                    viewHolder.dividerView.setVisibility(View.GONE);
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null map counts as zero rows.
            if (entries != null) {
                return entries.size();
            } else {
                return 0;
            }
        }

        public class SettingsViewHolder extends RecyclerView.ViewHolder {
            public PorscheNextTextView optionView;
            public PorscheNextTextView valueView;
            public View dividerView;

            public SettingsViewHolder(View v) {
                super(v);

                // If a view is missing from the inflated layout, findViewById leaves the matching
                // field null.
                try {
                    optionView = v.findViewById(R.id.option);
                    valueView = v.findViewById(R.id.value);
                    dividerView = v.findViewById(R.id.divider);
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }
        }
    }
}
