/*
 * Keeps a package version picker's filter and clear button in step with its search field as the
 * user types.
 */
package app.renvitro;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import de.garvatia.gtk.gui.view.PackageVersionPicker;

public class SearchTextWatcher implements TextWatcher {

    public final PackageVersionPicker picker;

    public SearchTextWatcher(PackageVersionPicker picker) {
        this.picker = picker;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The clear button shows only while there is text, but empty text still reaches
        // applyFilter, so clearing the field reapplies the filter with an empty string.
        if (charSequence.length() > 0) {
            this.picker.filterClearButton.setVisibility(View.VISIBLE);
        } else {
            this.picker.filterClearButton.setVisibility(View.GONE);
        }
        this.picker.applyFilter(charSequence.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
