/*
 * Builds and runs one HTTP GET through the shared OkHttp client HttpRequest.CLIENT with
 * browser-like headers, an optional Referer, Cookie and byte Range, and returns the body of a
 * successful response.
 */
package com.pelririo.main.baiduyundownload.advdownload.transfer;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.pelririo.main.baiduyundownload.commen.HttpRequest;

import java.io.IOException;

/**
 * Request factory
 */
public class RequestFactory {
    /**
     * Requests the inclusive range start..end; -1 for either bound sends no Range header. When the
     * check on response.isSuccessful() fails, an IOException is thrown, which SegmentWorker counts as an
     * error.
     */
    public static ResponseBody openRange(String url, long start, long end, String cookie, boolean withReferer, String userAgent) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        builder.addHeader("Accept-Language", "zh-CN");
        builder.addHeader("Charset", "UTF-8");
        if (withReferer) {
            builder.addHeader("Referer", "http://pan.baidu.com");
        }
        builder.addHeader("User-Agent", userAgent == null ?
                "Mozilla/5.0 (Windows NT 6.0; WOW64) AppleWebKit/555.36 (KHTML, like Gecko) Chrome/33.3.33.3 Safari/444.4" : userAgent);
        builder.addHeader("Connection", "Keep-Alive");
        if(cookie != null){
            builder.addHeader("Cookie", cookie);
        }

        if (start != -1 && end != -1) {
            // Both bounds are inclusive: bytes=0-1023 asks for 1024 bytes, the count SegmentWorker
            // compares with the body's content length.
            builder.addHeader("Range", "bytes=" + start + "-" + end);
        }
        Response response = HttpRequest.CLIENT.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
            // Closing here releases the failed response; on success the caller owns the body and
            // must close it, as SegmentWorker does in its finally block.
            response.close();
            throw new IOException();
        }
        return response.body();
    }
}
