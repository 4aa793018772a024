package com.vallevel.api.pushnotification.impl;

import android.os.Bundle;

import com.vallevel.api.pushnotification.PushNotification;
import com.vallevel.api.pushnotification.PushNotificationCmd;
import com.vallevel.api.pushnotification.PushNotificationException;
import com.vallevel.api.pushnotification.PushNotificationObserver;
import com.vallevel.api.pushnotification.PushNotificationRetCode;
import com.vallevel.api.pushnotification.PushNotificationState;
import com.vallevel.api.pushnotification.PushNotificationStateKey;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the push service (GCM) and the SDK's reading of its messages: a message names its
 * command in "cmd" (INIT_GCM or SYNC), which the observers get with PUSH_NOTIFICATION_PROCESSING.
 */
public class PushNotificationImpl implements PushNotification
{
    private final List<PushNotificationObserver> observers = new ArrayList<PushNotificationObserver>();

    @Override
    public synchronized void registerObserver(PushNotificationObserver observer) throws PushNotificationException
    {
        if (!observers.contains(observer))
        {
            observers.add(observer);
        }
    }

    @Override
    public synchronized void unregisterObserver(PushNotificationObserver observer) throws PushNotificationException
    {
        observers.remove(observer);
    }

    @Override
    public void processPushNotification(Bundle message) throws PushNotificationException
    {
        PushNotificationCmd cmd;
        try
        {
            cmd = PushNotificationCmd.valueOf(message.getString("cmd"));
        }
        catch (RuntimeException e)
        {
            throw new PushNotificationException("Unknown push message " + message);
        }
        Map<PushNotificationStateKey, Object> state = new EnumMap<PushNotificationStateKey, Object>(PushNotificationStateKey.class);
        state.put(PushNotificationStateKey.ERROR_CODE, PushNotificationRetCode.NO_ERROR);
        state.put(PushNotificationStateKey.CMD, cmd);
        List<PushNotificationObserver> targets;
        synchronized (this)
        {
            targets = new ArrayList<PushNotificationObserver>(observers);
        }
        for (PushNotificationObserver observer : targets)
        {
            observer.onPushNotificationState(PushNotificationState.PUSH_NOTIFICATION_PROCESSING, state);
        }
    }
}
