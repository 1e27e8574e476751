/*
 * Carries download status between a producer and listeners as app-wide broadcasts.
 * EventBroadcaster turns each EventListener call into an Intent with one fixed action string, an
 * "action" extra naming the event and an "fs_id" extra. EventReceiver registers a
 * BroadcastReceiver on that same action string and turns each Intent back into the matching
 * EventListener call on its subclass. Both sides must use the same action string and extra keys,
 * because a key changed on one side alone yields default values on the other. A receiver hears
 * nothing until register has been called on it.
 */
package com.pelririo.main.baiduyundownload.advdownload.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes download state changes between the download service and the UI via broadcasts.
 */
public class DownloadEvents {
    /**
     * Callbacks for one download, identified by fsId; each method maps to one "action" value in
     * the broadcast.
     */
    public interface EventListener {
        void onWaiting(long fsId);
        
        /**
         * progress travels as the "percent" extra; desc and speed are passed through unchanged,
         * and no unit is fixed here.
         */
        void onProgress(long fsId, String desc, int progress, int speed);

        void onSuccess(long fsId);

        void onFail(long fsId);

        void onPausing(long fsId);

        void onPaused(long fsId);
    }

    /**
     * Sends each event with Context.sendBroadcast, which returns without waiting for any receiver,
     * so listeners are called asynchronously.
     */
    public static class EventBroadcaster implements EventListener {
        private Context context;
        public EventBroadcaster(Context context) {
            this.context = context;
        }

        @Override
        public void onWaiting(long fsId) {
            Intent intent=new Intent("com.pelririo.main.baiduyundownload.advdownload.background");
            intent.putExtra("action","waiting");
            intent.putExtra("fs_id",fsId);
            context.sendBroadcast(intent);
        }
        
        @Override
        public void onProgress(long fsId, String desc, int progress, int speed) {
            Intent intent=new Intent("com.pelririo.main.baiduyundownload.advdownload.background");
            intent.putExtra("action","progress");
            intent.putExtra("fs_id",fsId);
            intent.putExtra("desc",desc);
            intent.putExtra("percent",progress);
            intent.putExtra("speed",speed);
            context.sendBroadcast(intent);

        }

        @Override
        public void onSuccess(long fsId) {
            Intent intent=new Intent("com.pelririo.main.baiduyundownload.advdownload.background");
            intent.putExtra("action","success");
            intent.putExtra("fs_id",fsId);
            context.sendBroadcast(intent);

        }

        @Override
        public void onFail(long fsId) {
            Intent intent=new Intent("com.pelririo.main.baiduyundownload.advdownload.background");
            intent.putExtra("action","fail");
            intent.putExtra("fs_id",fsId);
            context.sendBroadcast(intent);

        }

        @Override
        public void onPausing(long fsId) {
            Intent intent=new Intent("com.pelririo.main.baiduyundownload.advdownload.background");
            intent.putExtra("action","pausing");
            intent.putExtra("fs_id",fsId);
            context.sendBroadcast(intent);

        }

        @Override
        public void onPaused(long fsId) {
            Intent intent=new Intent("com.pelririo.main.baiduyundownload.advdownload.background");
            intent.putExtra("action","paused");
            intent.putExtra("fs_id",fsId);
            context.sendBroadcast(intent);

        }
    }

    /**
     * Subclasses implement the EventListener callbacks, and the inner receiver calls them for each
     * matching broadcast while registered.
     */
    public static abstract class EventReceiver implements EventListener {
        private Context context;
        public EventReceiver(Context context) {
            this.context = context;
        }

        /**
         * Exceptions from registration are swallowed, and register returns this so it can be
         * chained onto construction.
         */
        public EventReceiver register() {
            try {
                context.registerReceiver(receiver,new IntentFilter("com.pelririo.main.baiduyundownload.advdownload.background"));
            } catch (Exception ignored) { }
            return this;
        }

        /**
         * Swallows the exception thrown when the receiver was never registered or is already
         * unregistered, so calling it twice does nothing more.
         */
        public EventReceiver unregister() {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) { }
            return this;
        }

        /**
         * Field initializers run before the constructor body, so register always hands a non-null
         * receiver to the Context.
         */
        private BroadcastReceiver receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An Intent without an "action" extra is ignored, and so is an unknown action
                // value, because the switch has no default.
                String action = intent.getStringExtra("action");
                if (action == null) return;
                switch(action) {
                    case "progress":
                        // Missing numeric extras default to 0, so an absent fs_id reaches the
                        // listener as 0; a missing desc arrives as null.
                        onProgress(intent.getLongExtra("fs_id",0),intent.getStringExtra("desc"),intent.getIntExtra("percent",0), intent.getIntExtra("speed",0));
                        break;
                    case "success":
                        onSuccess(intent.getLongExtra("fs_id", 0));
                        break;
                    case "fail":
                        onFail(intent.getLongExtra("fs_id",0));
                        break;
                    case "pausing":
                        onPausing(intent.getLongExtra("fs_id",0));
                        break;
                    case "paused":
                        onPaused(intent.getLongExtra("fs_id",0));
                        break;
                    case "waiting":
                        onWaiting(intent.getLongExtra("fs_id",0));
                }
            }
        };
    }
}
