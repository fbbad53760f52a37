/*
 * Forwards each call to the matching static getter of IBIThisGen, so the results reflect any later
 * setManifest call.
 */
package ibi.gen;

/**
 * Generation of the product, for logs.
 */
public final class IBIThisGenUtil {

    private IBIThisGenUtil() {
    }

    public static String getSeqNum() {
        return IBIThisGen.getSeqNumber_static();
    }

    public static String getLabel() {
        return IBIThisGen.getLabel_static();
    }

    public static String getGenDate() {
        return IBIThisGen.getGenDate_static();
    }
}
