/*
 * Plain data holder with public fields and an array of dots, each with a dest, id, label and an
 * x/y position; @Keep keeps the field names under code shrinking. Dot is an inner, non-static
 * class, so every Dot instance is tied to an enclosing IpicDictionary instance.
 */
package de.garvatia.gtk.data;

import androidx.annotation.Keep;

@Keep
public class IpicDictionary {
    public String author;
    public Dot[] dots;
    public String folder;
    public String imageName;
    public long mtime;
    public String name;
    public String type;
    public int version;

    public Dot[] getDots() {
        return dots;
    }

    @Keep
    public class Dot {
        public String dest;
        public String id;
        public String label;
        public float x;
        public float y;

        public String getDest() {
            return dest;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

}
