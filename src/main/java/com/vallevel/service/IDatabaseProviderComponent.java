package com.vallevel.service;

import java.util.List;

/**
 * A component of the core database that manages several database components.
 */
public interface IDatabaseProviderComponent
{
    List<IDatabaseComponent> getDatabaseComponents();
}
