package ibi.gen;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The generation (build) of this product: release, sequence number, label and date, from the webapp's
 * META-INF/MANIFEST.MF (attributes Implementation-Version, Build-Number, Build-Label, Build-Date as
 * yyyy-MM-dd HH:mm:ss). Without a manifest the release is 1.0, the sequence 0, the label "dev" and the date the
 * time the classes were built.
 */
public final class IBIThisGen {

    /** format of Build-Date */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Volatile, so a manifest set on one thread is seen by others. Each field is published on its
     * own, so a reader may see the new release with the old label.
     */
    private static volatile String release = "1.0";
    private static volatile String seqNumber = "0";
    private static volatile String label = "dev";
    /**
     * Worked out once, when the class is loaded.
     */
    private static volatile Date buildDate = classDate();

    private IBIThisGen() {
    }

    /**
     * Reads the generation from the webapp's manifest; missing attributes keep their values.
     * @param manifest the manifest
     */
    public static void setManifest(Manifest manifest) {
        // A null manifest throws NullPointerException.
        Attributes a = manifest.getMainAttributes();
        release = value(a, "Implementation-Version", release);
        seqNumber = value(a, "Build-Number", seqNumber);
        label = value(a, "Build-Label", label);
        String date = a.getValue("Build-Date");
        if (date != null) {
            try {
                // A new SimpleDateFormat each time, because the class is not thread-safe; the date
                // is read in the default time zone. An unparsable value leaves the date unchanged.
                buildDate = new SimpleDateFormat(DATE_FORMAT).parse(date.trim());
            } catch (java.text.ParseException e) {
                // keep the date
            }
        }
    }

    public static String getRelease_Number_static() {
        return release;
    }

    public static String getSeqNumber_static() {
        return seqNumber;
    }

    public static String getLabel_static() {
        return label;
    }

    /**
     * @return the build date
     */
    public static Date getBuildDate() {
        // A copy, so callers cannot change the stored date.
        return new Date(buildDate.getTime());
    }

    /**
     * @return the build date as yyyy-MM-dd HH:mm:ss
     */
    public static String getGenDate_static() {
        return new SimpleDateFormat(DATE_FORMAT).format(buildDate);
    }

    private static String value(Attributes a, String name, String def) {
        String v = a.getValue(name);
        // A blank attribute counts as missing and keeps the default; values are trimmed.
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }

    private static Date classDate() {
        try {
            URL url = IBIThisGen.class.getResource("IBIThisGen.class");
            // The class file's last-modified time; 0 (no URL or unknown time) falls back to now.
            long t = url == null ? 0 : url.openConnection().getLastModified();
            return new Date(t > 0 ? t : System.currentTimeMillis());
        } catch (java.io.IOException e) {
            return new Date();
        }
    }
}
