// Stand-in for the app's backend server (part of it): reads the fields of a request body.
package com.evdevel.hifi.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields of a form-encoded body (ISO-8859-1, as UrlEncodedFormEntity sends it without a
 * charset; a bare name has a null value) or of a multipart body (text parts as UTF-8, parts with
 * a file name kept as bytes).
 */
final class Form {

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();

    String get(String name) {
        return fields.get(name);
    }

    /** The field, or "" when it was not sent. */
    String text(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    static Form parse(String contentType, byte[] body) {
        Form form = new Form();
        if (contentType != null && contentType.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            m.find();
            form.multipart(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1));
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                form.fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? null : decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
    }

    private void multipart(byte[] body, byte[] delimiter) {
        int at = indexOf(body, delimiter, 0);
        // Each part is: delimiter CRLF headers CRLF CRLF content CRLF; the last delimiter ends in "--".
        while (at >= 0 && body[at + delimiter.length] != '-') {
            int headers = at + delimiter.length + 2;
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers) + 4;
            int next = indexOf(body, delimiter, content);
            String head = new String(body, headers, content - 4 - headers, StandardCharsets.UTF_8);
            byte[] bytes = Arrays.copyOfRange(body, content, next - 2);
            String name = param(head, "name");
            if (param(head, "filename") != null) {
                files.put(name, bytes);
            } else {
                fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String param(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
