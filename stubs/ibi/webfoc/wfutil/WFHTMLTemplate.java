/*
 * Stand-in for the reporting server's client API (ibi.webfoc.wfutil): its HTML templates. A
 * template is an HTML file on the class path, /ibi/webfoc/wfutil/lnt/<name>.htm; each
 * !IBI.AMP.<variable>; in it is replaced by the value of that variable in the context.
 */
package ibi.webfoc.wfutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WFHTMLTemplate {
    private static final Pattern VARIABLE = Pattern.compile("!IBI\\.AMP\\.([A-Za-z0-9_]+);");

    private WFHTMLTemplate() {
    }

    /**
     * @param name the template name
     * @param context the variables
     * @return the template with its variables replaced (unknown ones by nothing), or null when
     *         there is no template of that name
     */
    public static String getExpandedLNTTemplate(String name, WFContext context) throws IOException {
        if (name == null || !name.matches("[A-Za-z0-9_]+")) {
            return null;
        }
        String text;
        try (InputStream in = WFHTMLTemplate.class.getResourceAsStream("lnt/" + name + ".htm")) {
            if (in == null) {
                return null;
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = context == null ? null : context.getValue(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
