package com.pelririo.main.baiduyundownload.advdownload.transfer;

import a.ab;
import a.ac;
import a.z;

import com.pelririo.main.baiduyundownload.commen.HttpRequest;

import java.io.IOException;

/**
 * Request factory
 */
public class RequestFactory {
    /**
     * Requests the inclusive range start..end; -1 for either bound sends no Range header. When the
     * check on response.c() fails, an IOException is thrown, which SegmentWorker counts as an
     * error.
     */
    public static ac openRange(String url, long start, long end, String cookie, boolean withReferer, String userAgent) throws IOException {
        z.a_2 builder = new z.a_2();
        builder.a(url);
        builder.b("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        builder.b("Accept-Language", "zh-CN");
        builder.b("Charset", "UTF-8");
        if (withReferer) {
            builder.b("Referer", "http://pan.baidu.com");
        }
        builder.b("User-Agent", userAgent == null ?
                "Mozilla/5.0 (Windows NT 6.0; WOW64) AppleWebKit/555.36 (KHTML, like Gecko) Chrome/33.3.33.3 Safari/444.4" : userAgent);
        builder.b("Connection", "Keep-Alive");
        // Null means no Cookie header. SegmentWorker passes null when withCookie is off or the
        // task's user is not found.
        if(cookie != null){
            builder.b("Cookie", cookie);
        }

        if (start != -1 && end != -1) {
            builder.b("Range", "bytes=" + start + "-" + end);
        }
        ab response = HttpRequest.HttpExecutor.a(builder.a()).a();
        if (!response.c()) {
            throw new IOException();
        }
        return response.f();
    }
}
