package com.pelririo.main.baiduyundownload.tv;

/**
 * The TV remote's requests; the screens that use it have hidden bodies.
 */
public class TvRemoteClient {

    public interface ResultCallback {
        void a();

        void a(int code, String msg);
    }
}
