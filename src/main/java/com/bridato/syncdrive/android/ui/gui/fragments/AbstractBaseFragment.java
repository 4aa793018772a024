package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.minonia.util.Log;

import javax.inject.Inject;

/**
 * Base of the app's fragments: they are injected from the application's object graph when they
 * are attached.
 */
public abstract class AbstractBaseFragment extends Fragment {

    @Inject
    protected Log mLog;

    @Override
    public void onAttach(Context context) {
        ((InjectedApplication) context.getApplicationContext()).inject(this);
        super.onAttach(context);
    }
}
