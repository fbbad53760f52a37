package ibi.gen;

/**
 * Bean of the generation of the product (for pages).
 */
public class IBIGenInfo {

    public String getReleaseNumber() {
        return IBIThisGen.getRelease_Number_static();
    }

    public String getSeqNum() {
        return IBIThisGen.getSeqNumber_static();
    }

    public String getLabel() {
        return IBIThisGen.getLabel_static();
    }

    public String getGenDate() {
        return IBIThisGen.getGenDate_static();
    }
}
