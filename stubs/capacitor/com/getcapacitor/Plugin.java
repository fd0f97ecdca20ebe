// Stand-in for Capacitor's Plugin, the base class of every plug-in; Capacitor itself (the host that
// loads plug-ins into a WebView app) is not served here and can't run without a real WebView.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    private Context context;

    /**
     * Called by the host when it loads the plug-in, as Capacitor's bridge does.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
