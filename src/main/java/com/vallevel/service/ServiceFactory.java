package com.vallevel.service;

import android.content.Intent;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the service components listed in the service-factory XML, starts them, and hands them
 * the commands sent to their ids.
 */
public class ServiceFactory
{
    private final IServiceManager serviceManager;
    private final Map<String, IServiceComponent> components = new HashMap<String, IServiceComponent>();
    private final Map<String, ServiceParserConfig.TServiceComponentClass> componentClasses = new HashMap<String, ServiceParserConfig.TServiceComponentClass>();
    private final Set<String> startedIds = new HashSet<String>();

    public ServiceFactory(IServiceManager serviceManager)
    {
        this.serviceManager = serviceManager;
    }

    /**
     * Creates every listed component and starts those marked autostart. False when no component
     * could be created. The account config is not read by the service components.
     */
    public boolean init(int serviceFactoryResId, int accountResId)
    {
        if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "ServiceFactory - init factory=" + serviceFactoryResId + " account=" + accountResId);

        List<ServiceParserConfig.TServiceComponentClass> config = serviceManager.loadConfig(serviceFactoryResId);
        for (ServiceParserConfig.TServiceComponentClass componentClass : config)
        {
            try
            {
                IServiceComponent component = (IServiceComponent) Class.forName(componentClass._class).newInstance();
                component.onCreate(serviceManager, componentClass.parameters);
                components.put(componentClass.id, component);
                componentClasses.put(componentClass.id, componentClass);
            }
            catch (ReflectiveOperationException e)
            {
                Log.e(CoreConfig.LOG_TAG, "ServiceFactory - init, impossible to create the component " + componentClass._class, e);
            }
        }

        for (ServiceParserConfig.TServiceComponentClass componentClass : componentClasses.values())
        {
            if (componentClass.autoStart)
            {
                serviceManager.onStartComponent(null, components.get(componentClass.id));
                startedIds.add(componentClass.id);
            }
        }
        return !components.isEmpty();
    }

    /**
     * True when a started component is marked background in the XML.
     */
    public boolean isBackgroundRequired()
    {
        for (String id : startedIds)
        {
            if (componentClasses.get(id).background)
                return true;
        }
        return false;
    }

    /**
     * Starts the named component; false when there is none of that id.
     */
    public boolean startService(Intent intent, String name)
    {
        IServiceComponent component = components.get(name);
        if (component == null)
        {
            Log.e(CoreConfig.LOG_TAG, "ServiceFactory - startService, unknown service " + name);
            return false;
        }
        serviceManager.startComponent(intent, component);
        startedIds.add(name);
        return true;
    }

    public void handleCommand(String serviceId, Intent intent)
    {
        IServiceComponent component = components.get(serviceId);
        if (component != null)
            component.onCommand(intent);
        else
            Log.e(CoreConfig.LOG_TAG, "ServiceFactory - handleCommand, unknown service " + serviceId);
    }

    /**
     * The component of that id, or null.
     */
    public IServiceComponent getServiceComponent(Intent intent, String serviceId)
    {
        return components.get(serviceId);
    }

    public void destroy()
    {
        startedIds.clear();
        components.clear();
        componentClasses.clear();
    }
}
