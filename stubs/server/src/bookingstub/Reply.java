// Stand-in for the operator's booking web service (and its payment gateway page), used by the
// tests and the run command: builds the result elements of one answer.
package bookingstub;

final class Reply {

    private final StringBuilder xml = new StringBuilder();

    /** An element whose children are the name/value pairs given. */
    Reply row(String tag, Object... pairs) {
        open(tag);
        for (int i = 0; i < pairs.length; i += 2) {
            el((String) pairs[i], pairs[i + 1]);
        }
        return close(tag);
    }

    Reply el(String tag, Object value) {
        xml.append('<').append(tag).append('>').append(escape(text(value))).append("</")
                .append(tag).append('>');
        return this;
    }

    Reply open(String tag) {
        xml.append('<').append(tag).append('>');
        return this;
    }

    Reply close(String tag) {
        xml.append("</").append(tag).append('>');
        return this;
    }

    /** The status block most screens read: StatusMessage holding Status and StatusMessage. */
    Reply status(int status, String message) {
        return row("StatusMessage", "Status", status, "StatusMessage", message);
    }

    @Override
    public String toString() {
        return xml.toString();
    }

    static String text(Object value) {
        if (value instanceof Double d) {
            return BookingData.money(d);
        }
        return value == null ? "" : String.valueOf(value);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
