/*
 * Builds one MovieClipGroup per chapter of a downloaded clip group, in chapter order, all tagged
 * with the same package id; instanceCount counts every construction.
 */
package app.carmodel;

import app.carmodel.download.ClipGroup;
import app.carmodel.download.MovieChapterInfo;

import java.io.IOException;

public class MovieClipGroupBuilder {

    public static long instanceCount = 0;

    public String title;
    public MovieClipGroup[] groups;

    public MovieClipGroupBuilder(ClipGroup clipGroup, String pkgId) throws IOException {
        instanceCount++;
        this.title = clipGroup.group;
        this.groups = new MovieClipGroup[clipGroup.chapters.length];
        for (int i=0; i<clipGroup.chapters.length; i++) {
            this.groups[i] = new MovieClipGroup(clipGroup.chapters[i], pkgId);
        }
    }
}
