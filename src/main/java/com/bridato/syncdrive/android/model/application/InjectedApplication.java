package com.bridato.syncdrive.android.model.application;

import android.app.Application;

/**
 * The app's Application: fills the @Inject fields of the objects it is handed from its object graph.
 */
public abstract class InjectedApplication extends Application {

    public abstract void inject(Object object);
}
