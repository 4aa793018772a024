/*
 * Registers one listener with a state receiver as a deferred task: when run, it adds the listener
 * to the receiver's shared list and, only if the add returns non-null and the listener reports it
 * is listening, replays the receiver's current state to it through notifyListener.
 */
package com.bridato.syncdrive.android.model.util.listeners;

class AbstractStateReceiver$2 implements Runnable {
    final AbstractStateReceiver receiver;
    final AbstractStateReceiver$StateListener listener;

    AbstractStateReceiver$2(AbstractStateReceiver receiver, AbstractStateReceiver$StateListener listener) {
        this.receiver = receiver;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.receiver.log.debug("AbstractStateReceiver", "%s.addListener(%s)", this.receiver.getClass()
                .getSimpleName(), this.listener.getClass().getSimpleName());
        if (this.receiver.listeners.add(this.listener) != null) {
            // A listener that is not listening at add time gets no initial state here.
            if (this.listener.isListening()) {
                this.receiver.notifyListener(this.listener);
            } else {
                this.receiver.log.debug("AbstractStateReceiver",
                        "%s.addListener(%s): Listener is not listening", this.receiver.getClass()
                                .getSimpleName(),
                        this.listener.getClass().getSimpleName());
            }
        }
    }
}
