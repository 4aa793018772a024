package com.vallevel.transfer;

/**
 * A field of a contact that an import could not write, and why.
 */
public interface IPIMNotTransferredField
{
    /**
     * The kinds of contact field an import may leave out.
     */
    enum Field
    {
        PHOTO, BIRTHDAY, ANNIVERSARY, INSTANT_MESSAGING, OTHER
    }

    /**
     * Why a field was left out.
     */
    enum Cause
    {
        NOT_SUPPORTED
    }

    Field getField();

    Cause getCause();
}
