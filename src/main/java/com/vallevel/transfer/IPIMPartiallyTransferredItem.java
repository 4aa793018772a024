package com.vallevel.transfer;

/**
 * A contact that a vCard import could write only in part. Its members come with the import
 * (restore) side.
 */
public interface IPIMPartiallyTransferredItem
{
}
