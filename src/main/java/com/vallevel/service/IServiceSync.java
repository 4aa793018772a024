package com.vallevel.service;

/**
 * The sync service component as handed out by DeviceService's "root" binder.
 */
public interface IServiceSync
{
}
