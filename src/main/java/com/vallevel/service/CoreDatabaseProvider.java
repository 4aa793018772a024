/*
 * A content provider that reads an XML resource chosen by the subclass and builds one shared
 * CoreDatabaseHelper. It creates database components by class name, opens each against that helper
 * and indexes them by provider id. Each data call takes the first path segment of its URI as the
 * provider id, looks up the component and hands the call to it. A missing or unknown id logs an
 * error and returns 0, null or an empty result instead of throwing. All calls except getType throw
 * IllegalStateException until init has run.
 */
package com.vallevel.service;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This CoreDatabaseProvider is responsible for managing the basic database of the application
 * To use this CoreDatabaseProvider It is needed to derivate it and implements the method getServiceFactoryResId
 */

public abstract class CoreDatabaseProvider extends ContentProvider{

    /**
     * Always false because of the "& false" term, so every log guarded by DEBUG is skipped
     * whatever CoreConfig.DEBUG holds.
     */
    private static final boolean DEBUG = CoreConfig.DEBUG & false;

    /**
     * Shared by every component: each one receives this same helper in open, and the helper later
     * learns each component's config entry through setComponentClasses.
     */
    private CoreDatabaseHelper databaseHelper;
    /**
     * Maps provider id, the first URI path segment, to the component serving it. It starts empty,
     * so lookups before or without a successful init find nothing rather than failing.
     */
    private HashMap<String, IDatabaseComponent> componentsById = new HashMap<String, IDatabaseComponent>();

    /**
     * Set at the very start of init, so it is true even when init returns early because the config
     * lists nothing or has no database name; the data methods then pass the check but find no
     * component.
     */
    private boolean initialized = false;

    @Override
    public boolean onCreate() {
        if (DEBUG) Log.d(CoreConfig.LOG_TAG, "CoreDatabaseProvider - onCreate");

        // The subclass supplies the resource id of the XML config; the platform calls onCreate
        // once per provider instance, before any data call reaches it.
        init(getServiceFactoryResId());

        return true;
    }

    /**
     * Must return the resource id of a service-factory XML that DeviceServiceParserConfig can
     * parse; it is read once, from onCreate.
     */
    protected abstract int getServiceFactoryResId();

    /**
     * Builds the helper and the id map from the parsed config. Plain database entries are opened
     * first, then the databases that each provider component reports, and last the helper receives
     * the component-to-entry map. A second call returns at once.
     */
    private void init(int serviceFactoryResId)
    {
        if (initialized)
        {
            if (DEBUG) Log.d(CoreConfig.LOG_TAG, "CoreDatabaseProvider - init already initialised");
            return;
        }
        initialized = true;

        if (DEBUG) Log.d(CoreConfig.LOG_TAG, "CoreDatabaseProvider - init");

        // init Providers Authority
        BAbstractDatabaseComponent.initProviderAuthorities(getContext());


        DeviceServiceParserConfig config = new DeviceServiceParserConfig();

        // Keyed by component instance, so two components that share a provider id both stay here
        // even though only the last one stays in componentsById.
        HashMap <IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> databaseToTecDatabase = new HashMap<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass>();

        config.loadAndParse(getContext().getResources(), serviceFactoryResId);
        List<ServiceParserConfig.TDatabaseComponentClass> databaseProviders = config.getDatabaseComponents();
        List<ServiceParserConfig.TDatabaseComponentClass> databases = config.getDatabases();

        // When the config lists neither kind, the method returns before the helper is created and
        // the id map stays empty.
        if ( (databaseProviders == null || databaseProviders.isEmpty()) && (databases==null || databases.isEmpty()) )
            return;

        String databaseName = config.getDatabaseName();

        // With no database name, only an error is logged; the helper stays unset and the id map
        // empty.
        if (TextUtils.isEmpty(databaseName))
        {
            Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - init, no database name.");
        }
        else
        {
            // create the database
            databaseHelper = new CoreDatabaseHelper(getContext(),databaseName);
            // Replaces the empty initial map. The size only sets the starting capacity; the map
            // grows as components are added.
            componentsById = new HashMap<String, IDatabaseComponent> (databaseProviders.size());

            // first, create database
            for (ServiceParserConfig.TDatabaseComponentClass database : databases) {
                // Returns null when the class cannot be loaded or instantiated;
                // openContentProvider then logs the entry and skips it.
                IDatabaseComponent component = DeviceService.createDatabaseComponent(database._class);
                openContentProvider(databaseToTecDatabase, database, component);
            }

            // then open providers
            // create for each database provider its managed databases (can be many)
            // and open the component
            for (ServiceParserConfig.TDatabaseComponentClass provider : databaseProviders) {

                // Reflection returns null on failure, so a bad class name in the config skips only
                // this entry and the loop goes on with the rest.
                IDatabaseProviderComponent providerComponent = DeviceService.createDatabaseProviderComponent(provider._class);

                if (providerComponent==null)
                {
                    Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - init, impossible to create the component : "+provider);
                    continue;
                }

                // One provider component can supply several database components; each one is
                // opened and registered under its own provider id.
                List<IDatabaseComponent> databaseComponents = providerComponent.getDatabaseComponents();

                if (databaseComponents==null)
                {
                    Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - init, the component : "+provider+" have no IDatabaseComponent interface");
                    continue;
                }

                for (IDatabaseComponent component : databaseComponents) {
                    openContentProvider(databaseToTecDatabase, provider, component);
                }
            }

            // build all associations between component and database class
            databaseHelper.setComponentClasses(databaseToTecDatabase);
        }

    }

    /**
     * Opens one component against the shared helper and registers it in both maps. If an id is
     * already present, the new component replaces the earlier one in componentsById, so with the
     * loop order above a provider's database wins over a plain database with the same id. A null
     * component is only logged.
     */
    protected void openContentProvider(Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> databaseToTecDatabase, ServiceParserConfig.TDatabaseComponentClass tdatabaseClass, IDatabaseComponent component) {
        if (component!=null)
        {

            String id = component.getProviderId();

            if (DEBUG) Log.d(CoreConfig.LOG_TAG, "CoreDatabaseProvider - onCreate, new providerId = " + id);

            // open the database class
            component.open(getContext(),databaseHelper);

            // associates the database with its database class
            databaseToTecDatabase.put(component, tdatabaseClass);
            componentsById.put(id, component);
        }
        else
        {
            Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - onCreate, impossible to create the component: "+tdatabaseClass);
        }
    }

    private String getFirstPathSegment(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        String segment = null;

        if (pathSegments!=null && pathSegments.size() > 0) segment=pathSegments.get(0);

        if (DEBUG) Log.v(CoreConfig.LOG_TAG, "CoreDatabaseProvider - getFirstPathSegment, return "+segment);
        return segment;
    }

    @Override
    public int  delete(Uri uri, String where, String[] args) {
        // The trace string is built only when CoreConfig.TRACE_SQL is on, so calls pay no cost for
        // it otherwise.
        if (CoreConfig.TRACE_SQL) SqlTools.trace("CoreDatabaseProvider - ", "delete, uri = " + uri + ", where = " + where + ", args=" + Arrays.toString(args), StackTools.getCallStack());

        if (!initialized)
        {
            throw new IllegalStateException("CoreDatabaseProvider - delete: provider not initialized.");
        }

        String segment = getFirstPathSegment(uri);

        if (segment == null)
        {
            Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - delete, no provider-id");
            return 0;
        }

        IDatabaseComponent component = componentsById.get(segment);

        if (component!=null)
        {
            return component.delete(uri, where, args);
        }

        Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - delete, unknown provider-id = "+segment);

        return 0;
    }

    /**
     * Skips the initialized check; before init the map is empty, so the lookup falls through and
     * null is returned.
     */
    @Override
    public String getType(Uri uri) {
        if (DEBUG) Log.v(CoreConfig.LOG_TAG, "CoreDatabaseProvider - getType, uri = " + uri);

        String segment = getFirstPathSegment(uri);

        if (segment == null)
        {
            Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - getType, no provider-id");
            return null;
        }

        IDatabaseComponent component = componentsById.get(segment);

        if (component!=null)
        {
            return component.getType(uri);
        }

        Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - getType, unknown provider-id = "+segment);
        return null;

    }

    @Override
    public Uri  insert(Uri uri, ContentValues values) {
        if (CoreConfig.TRACE_SQL) SqlTools.trace("CoreDatabaseProvider - ", "insert, uri = " + uri + ", value = " + values, StackTools.getCallStack());

        if (!initialized)
        {
            throw new IllegalStateException("CoreDatabaseProvider - insert: provider not initialized.");
        }

        String segment = getFirstPathSegment(uri);

        if (segment == null)
        {
            Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - insert, no provider-id");
            return null;
        }

        IDatabaseComponent component = componentsById.get(segment);

        if (component!=null)
        {
            return component.insert(uri, values);
        }

        Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - insert, unknown provider-id = "+segment);
        return null;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (CoreConfig.TRACE_SQL) SqlTools.trace("CoreDatabaseProvider - ", "query, uri = " + uri + ", selection=" + selection + ", args=" + Arrays.toString(selectionArgs), StackTools.getCallStack());

        if (!initialized)
        {
            throw new IllegalStateException("CoreDatabaseProvider - query: provider not initialized.");
        }

        String segment = getFirstPathSegment(uri);

        if (segment == null)
        {
            Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - query, no provider-id");
            return null;
        }

        IDatabaseComponent component = componentsById.get(segment);

        if (component!=null)
        {
            return component.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        // Unlike the other methods, an unknown id here is logged only when CoreConfig.DEBUG is
        // set; the caller gets null either way.
        if (CoreConfig.DEBUG) Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - query, unknown provider-id = "+segment);
        return null;

    }


    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] args) {
        if (CoreConfig.TRACE_SQL) SqlTools.trace("CoreDatabaseProvider - ", "update, uri = " + uri + ", value = "+ values + ", where = " + where + ", args=" + Arrays.toString(args), StackTools.getCallStack());

        if (!initialized)
        {
            throw new IllegalStateException("CoreDatabaseProvider - update: provider not initialized.");
        }

        String segment = getFirstPathSegment(uri);

        if (segment == null)
        {
            Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - update, no provider-id");
            return 0;
        }

        IDatabaseComponent component = componentsById.get(segment);

        if (component!=null)
        {
            return component.update(uri, values, where, args);
        }

        Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - update, unknown provider-id = "+segment);

        return 0;

    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (CoreConfig.TRACE_SQL) SqlTools.trace("CoreDatabaseProvider - ", "bulkInsert, uri=" + uri, StackTools.getCallStack());

        if (!initialized)
        {
            throw new IllegalStateException("CoreDatabaseProvider - bulkInsert: provider not initialized.");
        }

        String segment = getFirstPathSegment(uri);

        if (segment == null)
        {
            Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - update, no provider-id");
            // Falls back to the ContentProvider default, which calls insert once per value; insert
            // then meets the same missing or unknown id and returns null for each row.
            return super.bulkInsert(uri,values);
        }

        IDatabaseComponent component = componentsById.get(segment);

        if (component!=null)
        {
            return component.bulkInsert(uri, values);
        }

        Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - update, unknown provider-id = "+segment);

        return super.bulkInsert(uri,values);
    }

    /**
     * Routes the whole batch by the URI of its first operation only: every operation, whatever its
     * URI, goes to that one component, which also receives this provider. A null or empty list, or
     * an id that is missing or unknown, yields an empty result array.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
    {
        if (CoreConfig.TRACE_SQL) SqlTools.trace("CoreDatabaseProvider - ", "applyBatch", StackTools.getCallStack());

        if (!initialized)
         {
             throw new IllegalStateException("CoreDatabaseProvider - applyBatch: provider not initialized.");
         }

        if (operations!=null && operations.size()>0)
        {
            ContentProviderOperation operation = operations.get(0);

            String segment = getFirstPathSegment(operation.getUri());

            if (segment == null)
            {
                Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - update, no provider-id");
                return new ContentProviderResult[0];
            }

            IDatabaseComponent component = componentsById.get(segment);

            if (component!=null)
            {
                return component.applyBatch(this, operations);
            }

            Log.e(CoreConfig.LOG_TAG, "CoreDatabaseProvider - update, unknown provider-id = "+segment);

        }

        return new ContentProviderResult[0];
    }
}
