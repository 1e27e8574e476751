/*
 * Form-encodes a string as UTF-8 with URLEncoder, so a space becomes "+". If the charset were
 * unsupported, the input would be returned unchanged.
 */
package com.pelririo.main.baiduyundownload.commen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {
    public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            //ignore exception
        }

        return url;
    }
}
