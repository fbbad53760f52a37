/*
 * Stand-in for the reporting server's describe service (WFDescribe through the
 * repository): fills a template's variables and runs it. Here the run's output is the
 * procedure text the template is run with: its variables and the request made of them.
 */
package com.cydetia.wfrs;

import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFPresentationInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IBFSWFDescribe {

    private IBFSWFDescribe() {
    }

    /** The data source and field a template is run on. */
    public static class DynamicAmper {
        private String file = "";
        private String field = "";

        public void setFile(String file) {
            this.file = file == null ? "" : file;
        }

        public void setField(String field) {
            this.field = field == null ? "" : field;
        }
    }

    /** The variables of a template: data source and field, aggregation, sort fields. */
    public static class AmperVar {
        private DynamicAmper dynamicAmper = new DynamicAmper();
        private String agg = "";
        private String sortFields = "";

        public void setDynamicAmper(DynamicAmper dynamicAmper) {
            this.dynamicAmper = dynamicAmper;
        }

        public void setAgg(String agg) {
            this.agg = agg == null ? "" : agg;
        }

        public void setSortFields(String sortFields) {
            this.sortFields = sortFields == null ? "" : sortFields;
        }
    }

    /**
     * @return the output of the template run with the variables of amperVar on the given
     *         server, or null when no data source is named
     */
    public static WFPresentationInterface getPresentationFromSpecificTemplate(AmperVar amperVar, WFContext context,
            String server, String user, String pass) {
        DynamicAmper dyn = amperVar.dynamicAmper;
        if (dyn == null || dyn.file.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("-* server=").append(server).append(" user=").append(user).append('\n');
        sb.append("-SET &FILE='").append(dyn.file).append("';\n");
        sb.append("-SET &FIELD='").append(dyn.field).append("';\n");
        sb.append("-SET &AGG='").append(amperVar.agg).append("';\n");
        sb.append("-SET &BYS='").append(amperVar.sortFields).append("';\n");
        sb.append("TABLE FILE ").append(dyn.file).append('\n');
        if (!dyn.field.isEmpty()) {
            sb.append("SUM ").append(amperVar.agg.isEmpty() ? "" : amperVar.agg + ".").append(dyn.field).append('\n');
        }
        for (String by : amperVar.sortFields.split("[\\s,]+")) {
            if (!by.isEmpty()) {
                sb.append("BY ").append(by).append('\n');
            }
        }
        sb.append("END\n");
        final byte[] output = sb.toString().getBytes(StandardCharsets.UTF_8);
        return new WFPresentationInterface() {
            private boolean given;

            @Override
            public InputStream getNextInputStream() {
                if (given) {
                    return null;
                }
                given = true;
                return new ByteArrayInputStream(output);
            }

            @Override
            public String getInputStreamMimeType() {
                return "text/plain";
            }
        };
    }
}
