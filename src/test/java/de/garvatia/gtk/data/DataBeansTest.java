package de.garvatia.gtk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import de.garvatia.gtk.data.manifest.Manifest;
import de.garvatia.gtk.data.pib.Pib;
import de.garvatia.gtk.data.pib.PibDownloadModelPackage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The index ("pib") and package-manifest beans read the stand-in server's sample files as the app does, with Gson. */
public class DataBeansTest {

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/data", path)), StandardCharsets.UTF_8);
    }

    @Test
    public void indexFileFillsThePibBeans() throws Exception {
        Pib pib = new Gson().fromJson(read("indexes/pib.json").replace("{{base}}", "http://127.0.0.1/"), Pib.class);

        assertEquals("http://127.0.0.1/analytics", pib.getConfiguration().getAnalyticsURL());
        assertTrue(pib.getConfiguration().isBookmarkSharingSupport());
        assertEquals("Model 911", pib.getModels()[0].getTileTitle());
        PibDownloadModelPackage pkg = pib.getModels()[0].getPackages()[0];
        assertEquals("911-2024-en", pkg.getName());
        assertEquals(2024, pkg.getModelYear());
        assertEquals(Long.valueOf(200000), pkg.getDisplaySize());
        assertTrue(pkg.hasPsaSupport());
        assertTrue(pib.getLegalPackage().getPackageURL().endsWith("legal.zip"));
    }

    @Test
    public void missingConfigurationFlagsStayOn() {
        Pib pib = new Gson().fromJson("{\"configuration\":{\"faqURL\":\"x\"}}", Pib.class);

        assertTrue(pib.getConfiguration().hasShowDealerSearchHint());
        assertTrue(pib.getConfiguration().isFeedbackSupport());
        assertNull(pib.getConfiguration().getPictureServiceURL());
    }

    @Test
    public void manifestFillsTheManifestBeans() throws Exception {
        Manifest manifest = new Gson().fromJson(read("packages/911-2024-en/manifest.json"), Manifest.class);

        assertEquals("911-2024-en", manifest.getName());
        assertTrue(manifest.hasFullMovie());
        assertFalse(manifest.hasClipList());
        assertEquals(1337, manifest.getMovieChapters()[0].number);
        assertEquals("main", manifest.getComponents()[0].getName());
        assertTrue(manifest.getComponents()[0].getChapters()[0].hasTitle());
    }
}
