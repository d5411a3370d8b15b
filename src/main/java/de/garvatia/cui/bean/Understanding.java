/*
 * Maps a list of phrases to a parent term, which searchReplacement returns together with the first
 * phrase it finds in a message.
 */
package de.garvatia.cui.bean;

import android.util.Pair;

import androidx.annotation.Keep;

@Keep
public class Understanding {

    public String parent;
    public String[] list;

    public String getParent() {
        return parent;
    }

    public String[] getList() {
        return list;
    }

    /**
     * Returns null if list, message or parent is null or nothing matches. Case is ignored and
     * empty elements are skipped, so parent "car", list {"", "Sedan"} and message "My sedan" give
     * ("car", "Sedan").
     */
    public Pair<String, String> searchReplacement(final String message) {
        if (list != null && message != null && parent != null) {
            final String messageToLowerCase = message.toLowerCase();
            for (final String listElement : list) {
                // A Throwable while checking one element is printed, and the loop moves on to the
                // next element.
                try {
                    if (listElement != null && !listElement.equals("") && messageToLowerCase
                            .contains(listElement.toLowerCase())) {
                        return new Pair<>(parent, listElement);
                    }
                }
                catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
