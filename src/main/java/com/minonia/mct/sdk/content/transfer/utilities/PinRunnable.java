/*
 * Broadcasts a freshly generated pin in the "pin" extra. The broadcast is limited to this app's
 * package, so only the app's own receivers get it.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Intent;

class PinRunnable
implements Runnable
{
    final ServerCallbacks owner;
    final String pin;

    PinRunnable(final ServerCallbacks jsEngine, String pin) {
        owner = jsEngine;
        this.pin = pin;
    }

    @Override
    public void run() {

        Intent intent = new Intent("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("pin", pin);
        intent.setPackage(owner.owner.context.getPackageName());
        owner.owner.context.sendBroadcast(intent);

    }
}
