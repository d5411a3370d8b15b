package app.carmodel.download;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts "legal_" files whose names end with the given suffix and ".html".
 */
public class LegalFileFilter implements FilenameFilter {
    public final String suffix;

    public LegalFileFilter(ContentPackageManager.PibUpdateTask pibUpdateTask, String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String filename) {
        // Only the file name is lowercased, not suffix. A suffix with capitals never matches.
        String lowerFileName = filename.toLowerCase();
        // For example, with suffix "_en", "Legal_Terms_EN.html" is accepted.
        return lowerFileName.startsWith("legal_") && lowerFileName.endsWith(suffix+".html");
    }

}
