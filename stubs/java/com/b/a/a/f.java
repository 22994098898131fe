// Stand-in for the asynchronous HTTP library's request parameters: a(key, value) sets a form
// field, replacing an earlier value of the same key.
package com.b.a.a;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class f {
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public void a(String key, String value) {
        fields.put(key, value);
    }

    String encode() throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        return body.toString();
    }
}
