package com.bridato.syncdrive.android.model.util;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's value converter. Only injected (into the application); nothing calls it.
 */
@Singleton
public class Converter {

    @Inject
    public Converter() {
    }
}
