/*
 * Failure callback that passes the error's message, along with the command it was built with, to
 * the bridge.
 */
package com.mopub.mraid;

class g implements ag {

    final MraidBridge b;
    final MraidJavascriptCommand a;

    g(final MraidBridge bridge, final MraidJavascriptCommand command) {
        this.b = bridge;
        this.a = command;
    }

    @Override
    public void onFailure(final i e) {
        MraidBridge.access$4300(b, a, e.getMessage());
    }

}
