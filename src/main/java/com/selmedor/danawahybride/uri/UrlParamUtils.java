package com.selmedor.danawahybride.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlParamUtils {

    /**
     * Appends the params to the url, URL-encoded in the given charset (UTF-8 when null), after
     * "?" or, when the url has a query already, "&".
     */
    public static String appendUriParameter(String url, Map<String, String> params, String charset) {
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        String encoding = charset != null ? charset : "UTF-8";
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.append(separator)
                        .append(URLEncoder.encode(param.getKey(), encoding))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue(), encoding));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return builder.toString();
    }
}
