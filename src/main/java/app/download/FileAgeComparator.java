/*
 * Raw Comparator over File objects that puts the newest modification time first. Equal times
 * compare as 0, and arguments that are not Files throw ClassCastException.
 */
package app.download;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {
	@Override
	public int compare(Object object1, Object object2) {
		File file1 = (File) object1;
		File file2 = (File) object2;
		long date1 = file1.lastModified();
		long date2 = file2.lastModified();
		if (date1 == date2) {
			return 0;
		} else if (date1 > date2) {
			return -1;
		} else {
			return 1;
		}
	}
}
