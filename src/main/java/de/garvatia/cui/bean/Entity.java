package de.garvatia.cui.bean;

import androidx.annotation.Keep;

/**
 * The class {@code Entity} serves as a root of a class hierarchy of entity beans.
 * Furthermore, the class prevents obfuscation in release mode.
 */
@Keep
public class Entity {
}
