/*
 * Wraps an Understanding array in one field with a getter.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

@Keep
public class UnderstandingsWrapper {

    public Understanding[] understandings;

    public Understanding[] getUnderstandings() {
        return understandings;
    }
}
