/*
 * Fetches pictures for the identifiers passed to execute. For each one it requests an XML list of
 * picture URLs, signed with an HMAC header, and downloads the matching pictures into a folder
 * named after that identifier inside the picture cache. onPreExecute prepares the cache folder and
 * parser, doInBackground does all network and file work, and onPostExecute passes one folder path
 * or ERROR per identifier to the listener. Every constructor reloads the base URL from the
 * pg.pictureServiceUrl preference into static fields, so the most recently built instance sets
 * them for all.
 */
package app.carmodel.download;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import app.carmodel.AppPrefs;
import app.core.App;
import app.download.HttpUtil;
import app.download.AppStorage;

import de.garvatia.gtk.GTKApp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicHeader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PictureService extends AsyncTask<String, Void, String[]> {

    /**
     * A null namespace makes require and getAttributeValue match plain names, in line with
     * namespace processing being turned off in onPreExecute.
     */
    public static final String NAMESPACE              = null;
    public static       String baseUrl;
    public static       String httpBaseUrl;
    public static       String imageUrlPrefix         = baseUrl
            + "picserv/image-urls-vin-api/v1/";
    /**
     * One parser per task, reused for every identifier by resetting its input.
     */
    public final        XmlPullParser parser          = Xml.newPullParser();
    public              File    cacheDir;
    /**
     * When true, pictures already on disk are deleted and downloaded again.
     */
    public              boolean forceRefresh;
    public              PictureCallback listener;
    /**
     * When set, the first identifier is stored under this key in AppPrefs once a picture for it is
     * cached.
     */
    public              String  callbackKey           = null;

    public PictureService() {
        baseUrl = AppPrefs.getInstance().prefs.getString("pg.pictureServiceUrl", "");
        httpBaseUrl = baseUrl.replace("https://", "http://");
        imageUrlPrefix = GTKApp.isChinaVersion()
                ? httpBaseUrl + "picserv/image-urls-vin-api/v1/"
                : baseUrl + "picserv/image-urls-vin-api/v1/";
    }

    public PictureService(PictureCallback listener, String callbackKey) {
        this();
        this.listener = listener;
        this.callbackKey = callbackKey;
    }

    public PictureService(boolean forceRefresh) {
        this();
        this.forceRefresh = forceRefresh;
    }

    /**
     * Converts a byte array to a string.
     *
     * @param bytes Source byte array.
     * @return Hex string (e.g. '39fa5c').
     */
    public static String toHex(final byte[] bytes) {

        final StringBuilder builder = new StringBuilder();
        // %02x on a Byte prints its unsigned value as two digits, so (byte) 0xfa gives fa and 0x05
        // gives 05.
        for (byte element : bytes) {
            builder.append(String.format("%02x", element));
        }

        return builder.toString();
    }

    /**
     * Compares canonical paths with a trailing separator, so /c/fin accepts /c/fin/front.jpeg but
     * rejects /c/fin2/x, and rejects a view such as ../x that resolves outside the folder.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Signs the given URL path with HMAC-SHA256 and returns a single Authorization header of the
     * form hmac <client>:<hex digest>. Callers pass only the path, so host and scheme do not
     * affect the signature. Returns null if the algorithm or key cannot be set up.
     */
    public final BasicHeader[] createAuthHeaders(String url) {

        try {
            final SecretKeySpec secretKey = new SecretKeySpec(
                    "YOUR_HMAC_SECRET".getBytes(),
                    "HmacSHA256");
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            String hmac = toHex(mac.doFinal(url.getBytes(StandardCharsets.UTF_8)));
            return new BasicHeader[]{new BasicHeader("Authorization", "hmac YOUR_CLIENT_ID:" + hmac)};
        } catch (final NoSuchAlgorithmException | InvalidKeyException e) {
            Log.d("PictureService", "error generating hash");
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPreExecute() {
        try {
            cacheDir = AppStorage.instance.getPictureDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }

            // parser
            try {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public String[] doInBackground(String[] params) {
        String[] fins = params;
        // Size code 3 is requested on tablets and 2 on phones. Pictures of that size are saved as
        // <view>.jpeg, and size 5 pictures as <view>_hires.jpeg.
        String suffix = App.isTablet() ? "3" : "2";
        String[] result = new String[fins.length];
        boolean cacheSet = false;

        for (int i = 0; i < fins.length; ++i) {
            String path = null;
            try {
                URI parse = new URI(imageUrlPrefix + fins[i]);
                path = parse.getPath();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // The signature covers only the path of the list URL. An empty or failed response
            // marks this identifier ERROR and moves on to the next.
            String contentImageData = HttpUtil.fetchTextWithHeaders(imageUrlPrefix + fins[i], createAuthHeaders(path));
            if (contentImageData == null || contentImageData.length() <= 0) {
                result[i] = "ERROR";
                continue;
            }

            File fin = new File(cacheDir.getAbsolutePath(), fins[i]);
            // The result is set before parsing, so a later parse failure still reports the folder
            // path rather than ERROR.
            result[i] = fin.getAbsolutePath();

            if (!fin.exists()) {
                fin.mkdirs();
            }

            try {
                // parse xml
                parser.setInput(new StringReader(contentImageData));
                parser.nextTag();

                // The response must start with a Vin element. The loop ends at the closing Vin tag
                // because nextTag at the bottom consumes each child's own end tag.
                parser.require(XmlPullParser.START_TAG, NAMESPACE, "Vin");
                String lastView = "";
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getName().equals("picture")) {
                        String size = parser.getAttributeValue(NAMESPACE, "size");
                        String view = parser.getAttributeValue(NAMESPACE, "view");

                        if (size.equals("5") ) {
                            File ff = new File(fin.getAbsolutePath() + File.separator
                                          + view + "_hires.jpeg");

                            if (isWithin(fin, ff)) {
                                if (forceRefresh && ff.exists()) {
                                    ff.delete();
                                }

                                if (!ff.exists()) {
                                    String uriData = parser.getAttributeValue(NAMESPACE, "uri");
                                    URI parse = new URI(uriData);
                                    path = parse.getPath();
                                    // Download URLs are rebuilt on the http base with the same
                                    // path, and the header is signed over that path.
                                    if(GTKApp.isChinaVersion()){
                                        uriData = httpBaseUrl + path;
                                    }
                                    HttpUtil.downloadPng(uriData, ff, createAuthHeaders(path));
                                }
                            }
                        } else if (size.equalsIgnoreCase(suffix) && !lastView.equals(view)) {

                            File ff = new File(fin.getAbsolutePath() + File.separator
                                    + view
                                    + ".jpeg");

                            if (isWithin(fin, ff)) {
                                if (forceRefresh && ff.exists()) {
                                    ff.delete();
                                }

                                if (!ff.exists()) {
                                    String uriData = parser.getAttributeValue(NAMESPACE, "uri");
                                    URI parse = new URI(uriData);
                                    path = parse.getPath();
                                    if(GTKApp.isChinaVersion()){
                                        uriData = httpBaseUrl + path;
                                    }
                                    HttpUtil.downloadPng(uriData, ff, createAuthHeaders(path));

                                    // cacheSet becomes true once any picture of the device size is
                                    // present, whether just downloaded or already cached; high-res
                                    // pictures do not count.
                                    if (!cacheSet) {
                                        cacheSet = true;
                                    }
                                } else {
                                    if (!cacheSet) {
                                        cacheSet = true;
                                    }
                                }
                            }

                            lastView = view;
                        }

                    }
                    parser.nextTag();
                }

                // Only the first identifier is remembered, and only when a callback key was given.
                if (i == 0 && callbackKey != null && cacheSet) {
                    AppPrefs.getInstance().putUserFin(callbackKey, fins[i]);
                }

            } catch (XmlPullParserException e) {
                // An error ends processing of this identifier only; the loop continues with the
                // next one.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    @Override
    public void onPostExecute(String[] result) {
        try {
            if (listener != null) {
                listener.onResult(result);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
