package com.bridato.syncdrive.android.model.util.listeners;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;

import com.bridato.syncdrive.android.model.util.ExclusiveList;
import com.minonia.util.Log;

/**
 * A system-state receiver with listeners. Adding and removing listeners and calling them all run
 * on the main thread, in the order asked.
 */
public abstract class AbstractStateReceiver extends BroadcastReceiver {

    protected final Log log;
    final ExclusiveList<AbstractStateReceiver$StateListener> listeners = new ExclusiveList<AbstractStateReceiver$StateListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected AbstractStateReceiver(Log log) {
        this.log = log;
    }

    /** Adds the listener, which then gets the current state (notifyListener). */
    public final void addListener(AbstractStateReceiver$StateListener listener) {
        handler.post(new AbstractStateReceiver$2(this, listener));
    }

    public final void removeListener(AbstractStateReceiver$StateListener listener) {
        handler.post(new AbstractStateReceiver$1(this, listener));
    }

    /** Hands the command and its argument to every listener (dispatchCommand). */
    protected final void notifyListeners(Object command, Object argument) {
        handler.post(new AbstractStateReceiver$3(this, command, argument));
    }

    /** Tells a new listener the current state. */
    protected abstract void notifyListener(AbstractStateReceiver$StateListener listener);

    protected abstract void dispatchCommand(AbstractStateReceiver$StateListener listener, Object command, Object argument);
}
