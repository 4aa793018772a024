/*
 * A NAB call ends in one of these callbacks: success names the action with a map of details keyed
 * by strings, and failure carries the NabException.
 */
package com.bridato.syncdrive.android.model.nab;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;

import java.util.HashMap;

/**
 * Receives the end of a NAB call.
 */
public interface NabResultHandler {

    void onNabCallSuccess(NabActions action, HashMap<String, Object> details);

    void onNabCallFail(NabException exception);
}
