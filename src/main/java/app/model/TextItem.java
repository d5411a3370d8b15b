package app.model;

/**
 * The user's question, typed or recognised; the text is updated while recognition goes on.
 */
public class TextItem extends BaseItem {
    public String text;

    public TextItem(String text) {
        this.text = text;
    }
}
