/*
 * AbstractStateReceiver.removeListener posts this to its main-thread handler. The removal
 * therefore runs on the main thread, after any add or notify posted before it.
 */
package com.bridato.syncdrive.android.model.util.listeners;

/**
 * Removes a listener from the receiver's list.
 */
class AbstractStateReceiver$1 implements Runnable {
    final AbstractStateReceiver receiver;
    final AbstractStateReceiver$StateListener listener;

    AbstractStateReceiver$1(AbstractStateReceiver receiver, AbstractStateReceiver$StateListener listener) {
        this.receiver = receiver;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Logs both class names before the listener is removed.
        this.receiver.log.debug("AbstractStateReceiver", "%s.removeListener(%s)", this.receiver.getClass()
                .getSimpleName(), this.listener.getClass().getSimpleName());
        this.receiver.listeners.remove(this.listener);
    }
}
