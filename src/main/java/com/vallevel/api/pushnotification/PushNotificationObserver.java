package com.vallevel.api.pushnotification;

import java.util.Map;

/**
 * Hears the push messages read.
 */
public interface PushNotificationObserver
{
    void onPushNotificationState(PushNotificationState state, Map<PushNotificationStateKey, Object> stateInformations);
}
