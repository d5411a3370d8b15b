package app.download.model;

import java.net.URI;

/**
 Content item with an additional category.
 */
public class DetailedContentItem extends ContentItem {

    /**
     * Category of the item
     */
    public String category;

    /**
     * The category is not part of the base constructor arguments.
     */
    public DetailedContentItem(String name, String title, long lastModified, URI thumbUri, String category) {
        super(name, title, lastModified, thumbUri);
        this.category = category;
    }

}
