/*
 * Receives the source's settings on success; failures arrive through inherited ICallback methods.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.settings.Settings;

/**
 * Told the source's settings.
 */
public interface IGetSettingsCallback extends ICallback {

    void success(Settings settings);
}
