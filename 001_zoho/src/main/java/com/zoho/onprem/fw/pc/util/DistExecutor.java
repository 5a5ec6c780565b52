/*
 * Runs a caller-supplied block only when PCAppDistribution reports the matching role: primary,
 * non-primary, or distributed. The execute variants take a ThrowableBlockExecutor and pass its
 * exceptions on. The runSilently variants take a Runnable, so only unchecked exceptions escape.
 * The role is queried again on every call.
 */
package com.zoho.onprem.fw.pc.util;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

public class DistExecutor
{

    public static void executeIfPrimary(ThrowableBlockExecutor toExecute) throws Exception
    {
        if (PCAppDistribution.INSTANCE().isPrimaryApp())
        {
            toExecute.execute();
        }
    }

    public static void runSilentlyIfPrimary(Runnable toExecute)
    {
        if (PCAppDistribution.INSTANCE().isPrimaryApp())
        {
            toExecute.run();
        }
    }

    /**
     * Secondary means any app for which isPrimaryApp is false, so for one state exactly one of
     * this method and executeIfPrimary runs its block.
     */
    public static void executeIfSecondary(ThrowableBlockExecutor toExecute) throws Exception
    {
        if (!PCAppDistribution.INSTANCE().isPrimaryApp())
        {
            toExecute.execute();
        }
    }

    public static void runSilentlyIfSecondary(Runnable toExecute)
    {
        if (!PCAppDistribution.INSTANCE().isPrimaryApp())
        {
            toExecute.run();
        }
    }

    public static void executeIfDistributed(ThrowableBlockExecutor toExecute) throws Exception
    {
        if (PCAppDistribution.INSTANCE().isDistributed())
        {
            toExecute.execute();
        }
    }

    public static void runSilentlyIfDistributed(Runnable toExecute)
    {
        if (PCAppDistribution.INSTANCE().isDistributed())
        {
            toExecute.run();
        }
    }

    /**
     * Private so the class cannot be instantiated, since every member is static.
     */
    private DistExecutor()
    {
    }
}
