/*
 * Broadcasts one command and its argument to a receiver's listeners as a deferred task, walking
 * the receiver's listener list and handing each listening entry to the receiver's dispatchCommand,
 * which maps the pair to a callback.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import com.bridato.syncdrive.android.model.util.ExclusiveList;

class AbstractStateReceiver$3 implements Runnable {
    final AbstractStateReceiver receiver;
    final Object arg1;
    final Object arg2;

    AbstractStateReceiver$3(AbstractStateReceiver receiver, Object obj, Object obj2) {
        this.receiver = receiver;
        this.arg1 = obj;
        this.arg2 = obj2;
    }

    @Override
    public void run() {
        this.receiver.log.debug("AbstractStateReceiver", "%s.callListeners(%s, %s)", this.receiver
                .getClass().getSimpleName(), this.arg1, this.arg2);
        // Starts at first() and advances with nextActive(), so only the entries that method yields
        // are visited; an empty list gives null at once and nothing is dispatched.
        for (ExclusiveList.Item elem = this.receiver.listeners.first(); elem != null; elem =
                elem.nextActive()) {
            // isListening is checked per entry at broadcast time, so a listener can pause without
            // leaving the list.
            if (((AbstractStateReceiver$StateListener)elem.getValue()).isListening()) {
                this.receiver.log.debug("AbstractStateReceiver", "%s.callListener(%s, %s, %s)",
                        this.receiver.getClass().getSimpleName(),
                        ((AbstractStateReceiver$StateListener)elem.getValue()).getClass().getSimpleName(), this.arg1,
                        this.arg2);
                this.receiver.dispatchCommand((AbstractStateReceiver$StateListener)elem.getValue(), this.arg1,
                        this.arg2);
            } else {
                this.receiver.log.debug("AbstractStateReceiver",
                        "%s.callListener(%s, %s, %s): Listener is not listening", this.receiver.getClass()
                                .getSimpleName(), ((AbstractStateReceiver$StateListener)elem.getValue()).getClass()
                                .getSimpleName(),
                        this.arg1, this.arg2);
            }
        }
    }
}
