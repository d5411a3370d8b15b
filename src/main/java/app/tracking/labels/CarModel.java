/*
 * Seven car model constants that CarListAdapter maps unique names onto.
 */
package app.tracking.labels;

public enum CarModel {
    _MACAN,
    _CANYENNE,
    _TAYCAN,
    _PANAMERA,
    _918_SPYDER,
    _718_BOXTER_CAYMAN,
    _911;
}
