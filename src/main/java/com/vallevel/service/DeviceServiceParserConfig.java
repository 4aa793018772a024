/*
 * Extends the base reader's tag handling so one pass over the service-factory XML also collects
 * the core database's name and its component classes. parseTag takes the three database tags
 * itself and passes every other tag, such as service and param, on to ServiceParserConfig, so the
 * service components are still read. loadAndParse must run before the getters return anything.
 */
package com.vallevel.service;

import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the whole service-factory XML: besides the service components, the core database's name
 * ({@code <servicefactory database="">}) and its {@code <database class=""/>} and
 * {@code <databaseprovider class=""/>} components.
 */
public class DeviceServiceParserConfig extends ServiceParserConfig
{
    private String databaseName;
    private final List<TDatabaseComponentClass> databases = new ArrayList<TDatabaseComponentClass>();
    private final List<TDatabaseComponentClass> databaseComponents = new ArrayList<TDatabaseComponentClass>();

    @Override
    protected void parseTag(XmlResourceParser xml)
    {
        if (xml.getName().equals("servicefactory"))
        {
            // The last servicefactory tag read wins; the name stays null when there is no such tag
            // or attribute.
            databaseName = xml.getAttributeValue(null, "database");
        }
        else if (xml.getName().equals("database"))
        {
            databases.add(componentClass(xml));
        }
        else if (xml.getName().equals("databaseprovider"))
        {
            databaseComponents.add(componentClass(xml));
        }
        else
        {
            // Without this call the service and param tags would be ignored and no service
            // component would be listed.
            super.parseTag(xml);
        }
    }

    private static TDatabaseComponentClass componentClass(XmlResourceParser xml)
    {
        TDatabaseComponentClass component = new TDatabaseComponentClass();
        component._class = xml.getAttributeValue(null, "class");
        return component;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    /**
     * The IDatabaseComponent classes.
     */
    public List<TDatabaseComponentClass> getDatabases()
    {
        // The list itself is returned, so a later loadAndParse appends to what callers already
        // hold.
        return databases;
    }

    /**
     * The IDatabaseProviderComponent classes.
     */
    public List<TDatabaseComponentClass> getDatabaseComponents()
    {
        return databaseComponents;
    }
}
