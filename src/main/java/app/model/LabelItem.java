package app.model;

/**
 * An answer or notice: with a value it shows as a title (value) and body (name) bubble, without
 * one as a plain text bubble of the name.
 */
public class LabelItem extends BaseItem {
    public String value;
    public String name;

    public LabelItem(String name) {
        this.name = name;
    }

    public LabelItem(String value, String name) {
        this.value = value;
        this.name = name;
    }
}
