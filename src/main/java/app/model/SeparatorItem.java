package app.model;

/**
 * The loading bubble shown while a query is on its way.
 */
public class SeparatorItem extends BaseItem {
}
