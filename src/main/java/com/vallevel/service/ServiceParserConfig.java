/*
 * Turns a service-factory XML resource into a list of service component descriptions, one per
 * service tag, each with the params that follow it. loadAndParse walks the pull-parser events and
 * hands each start tag to parseTag, which subclasses override to read more tags. A param tag is
 * added to the most recent service tag, so the order of tags in the XML matters.
 */
package com.vallevel.service;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the service components of the service-factory XML:
 * {@code <service id="" class="" autostart="" background=""><param name="" value=""/></service>}.
 */
public class ServiceParserConfig
{
    /**
     * A class named in the XML for the core database.
     */
    public static class TDatabaseComponentClass
    {
        public String _class;

        @Override
        public String toString()
        {
            // Shows a component by its class name alone.
            return _class;
        }
    }

    /**
     * A service component: its id, class, whether the factory starts it and whether it keeps
     * DeviceService running once started.
     */
    public static class TServiceComponentClass
    {
        public String id;
        public String _class;
        public boolean autoStart;
        public boolean background;
        public final ServiceParserConfig$TServiceParameters parameters = new ServiceParserConfig$TServiceParameters();
    }

    private final List<TServiceComponentClass> serviceComponents = new ArrayList<TServiceComponentClass>();
    private TServiceComponentClass currentService;

    /**
     * A resource id of 0 means no resource: nothing is read.
     */
    public void loadAndParse(Resources resources, int resId)
    {
        if (resId == 0)
            return;

        XmlResourceParser xml = resources.getXml(resId);
        try
        {
            // An error ends the walk: components read before the bad tag stay in the list, the
            // error is only logged, and finally closes the parser in every case.
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next())
            {
                if (event == XmlPullParser.START_TAG)
                    parseTag(xml);
            }
        }
        catch (XmlPullParserException e)
        {
            Log.e(CoreConfig.LOG_TAG, "ServiceParserConfig - loadAndParse", e);
        }
        catch (IOException e)
        {
            Log.e(CoreConfig.LOG_TAG, "ServiceParserConfig - loadAndParse", e);
        }
        finally
        {
            xml.close();
        }
    }

    protected void parseTag(XmlResourceParser xml)
    {
        if (xml.getName().equals("service"))
        {
            currentService = new TServiceComponentClass();
            currentService.id = xml.getAttributeValue(null, "id");
            currentService._class = xml.getAttributeValue(null, "class");
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
            // misspelt attribute leaves the component neither autostarted nor background.
            currentService.autoStart = Boolean.parseBoolean(xml.getAttributeValue(null, "autostart"));
            currentService.background = Boolean.parseBoolean(xml.getAttributeValue(null, "background"));
            serviceComponents.add(currentService);
        }
        else if (xml.getName().equals("param"))
        {
            // A param whose name repeats within one service replaces the earlier value.
            currentService.parameters.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
        }
    }

    public List<TServiceComponentClass> getServiceComponents()
    {
        // The live list; a second loadAndParse appends to it.
        return serviceComponents;
    }
}
