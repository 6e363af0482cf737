// Stand-in for the news site's server, used by tests and the start command: a small reader of
// multipart/form-data request bodies (text fields go to the parameters, files are kept as parts).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Multipart {
    /** A file sent in the body. */
    static final class Part {
        String name = "", filename = "", contentType;
        byte[] data = new byte[0];
    }

    private Multipart() { }

    /**
     * Splits body by the boundary of contentType. A part with a filename is added to files; any
     * other part is a text field whose value (URL-decoded, as the app encodes them) goes to params.
     */
    static void parse(byte[] body, String contentType, Map<String, String> params, List<Part> files) {
        String boundary = attribute(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) throw new NewsServer.ApiError(NewsServer.ERR_PARAMS, "multipart без boundary");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersStart = skipLineEnd(body, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) { pos = next; continue; }
            int dataEnd = next;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') dataEnd -= 2;
            readPart(new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8),
                    Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd)), params, files);
            pos = next;
        }
    }

    private static void readPart(String headers, byte[] data, Map<String, String> params, List<Part> files) {
        Part part = new Part();
        String filename = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                String n = attribute(value, "name");
                part.name = n == null ? "" : n;
                filename = attribute(value, "filename");
            } else if (key.equals("content-type")) {
                part.contentType = value;
            }
        }
        if (filename != null) {
            part.filename = filename;
            part.data = data;
            files.add(part);
        } else if (!part.name.isEmpty()) {
            params.put(part.name, NewsServer.decode(new String(data, StandardCharsets.UTF_8)));
        }
    }

    /** The value of name=... (quoted or not) in a header value such as a content type. */
    static String attribute(String header, String name) {
        for (String piece : header.split(";")) {
            String t = piece.trim();
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = t.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
