/*
 * Entry point for linking this app to a TV. launch checks the stored bound code in UserSession and
 * picks either this binding screen or RemoteActivity. The screen has a code input and a status
 * line. UpperCaseTransformation changes how typed characters are shown. TvBindCallback carries the
 * code that was submitted, so a bind result can be tied to that code. The lifecycle, menu, result
 * and click handlers are native.
 */
package com.pelririo.main.baiduyundownload.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.ReplacementTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ali.fixHelper;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.utils.UserSession;

public class TvBindActivity extends BaseActivity {

    public static Intent launch(Context context) {
        // A fresh UserSession is built from the given context on every call, so the decision uses
        // whatever code is stored at that moment.
        UserSession session = new UserSession(context);
        // Only an empty stored code leads to the bind screen; any other value opens RemoteActivity
        // directly. A null return would throw here.
        if (session.getBoundTvCode().equals("")) {
            return new Intent(context, TvBindActivity.class);
        } else {
            return new Intent(context, RemoteActivity.class);
        }
    }

    private EditText codeInput;
    private TextView statusText;

    @Override
    public native boolean onOptionsItemSelected(MenuItem item);
    @Override
    protected native void onActivityResult(int requestCode, int resultCode, Intent data);
    @Override
    protected native void onCreate(@Nullable Bundle savedInstanceState);
    public native void onClick(View v);
    private native void c();

    /**
     * ReplacementTransformationMethod changes only the displayed text: each character from
     * getOriginal is shown as the character at the same index in getReplacement, while the
     * EditText's real content stays as typed.
     */
    private static class UpperCaseTransformation extends ReplacementTransformationMethod {

        final TvBindActivity activity;

        static {
            fixHelper.fixfunc(new int[]{5416, 5417});
        }

        @Override
        protected native char[] getOriginal();

        @Override
        protected native char[] getReplacement();

        UpperCaseTransformation(TvBindActivity activity) {
            super();
            this.activity = activity;
        }
    }
    /**
     * Keeps the submitted code next to the activity, so both result overloads know which code the
     * bind attempt used.
     */
    private static class TvBindCallback implements TvRemoteClient.ResultCallback {

        final TvBindActivity activity;
        final String code;

        static {
            fixHelper.fixfunc(new int[]{5412, 5413});
        }

        @Override
        public native void a();

        @Override
        public native void a(int code, String msg);

        TvBindCallback(TvBindActivity activity, String code) {
            this.activity = activity;
            this.code = code;
        }
    }

    static {
        // Runs once when the class is first initialized.
        fixHelper.fixfunc(new int[]{5992, 5993, 5994, 5995, 5996});
    }
}
