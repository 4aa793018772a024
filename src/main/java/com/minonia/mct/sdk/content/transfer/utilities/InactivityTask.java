package com.minonia.mct.sdk.content.transfer.utilities;

import java.util.TimerTask;

/**
 * The inactivity watchdog's tick: asks the service whether the client has gone quiet.
 */
class InactivityTask
extends TimerTask
{
    final ServiceWrapper owner;

    InactivityTask( final ServiceWrapper wrapper ) { owner = wrapper; }

    @Override
    public void run() {
        owner.checkInactiveConnection();
    }
}
