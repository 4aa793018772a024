package com.minonia.mct.sdk.content.transfer.utilities;

import android.app.AppOpsManager;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads and sets this app's "write SMS" app op (op 15), through AppOpsManager's hidden
 * checkOp/setMode looked up by reflection (not allowed when they can't be reached).
 */
class SmsWriteOpUtil
{
    private static final int OP_WRITE_SMS = 15;

    private SmsWriteOpUtil() {
    }

    /** Whether this app may write SMS. */
    static boolean checkForWMessages( Context context ) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService( Context.APP_OPS_SERVICE );
            Method checkOp = appOps.getClass().getMethod( "checkOp", int.class, int.class, String.class );
            Object mode = checkOp.invoke( appOps, OP_WRITE_SMS, context.getApplicationInfo().uid, context.getPackageName() );
            return ( (Integer) mode ).intValue() == AppOpsManager.MODE_ALLOWED;
        } catch ( Exception e ) {
            return false;
        }
    }

    /** Allows (true) or stops (false) this app writing SMS. */
    static void registerForWMessages( Context context, boolean allow ) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService( Context.APP_OPS_SERVICE );
            Method setMode = appOps.getClass().getMethod( "setMode", int.class, int.class, String.class, int.class );
            setMode.invoke( appOps, OP_WRITE_SMS, context.getApplicationInfo().uid, context.getPackageName(),
                            allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED );
        } catch ( Exception e ) {
            Logging.debug( ServiceWrapper.LOGTAG, "registerForWMessages: " + e );
        }
    }
}
