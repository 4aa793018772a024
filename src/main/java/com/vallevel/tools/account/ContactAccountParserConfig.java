/*
 * Reads an XML resource describing contact accounts and an account mode into a list of
 * ContactAccount objects. The public loadAndParse opens the resource, the private overload walks
 * the pull-parser events, and parseContactAccount turns each account element's attributes into an
 * object. That object is appended to the list when its element closes. The mode comes from a Mode
 * element's value attribute and stays RW_ACCOUNT when absent or unrecognised. The list persists
 * across calls, so parsing twice accumulates entries.
 */
package com.vallevel.tools.account;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse an XML resource file to create a configuration object made of
 * {@link ContactAccount} entries and an account mode.
 */
public class ContactAccountParserConfig
{
    private static final String TAG = "ContactAccountParserConfig - ";
    private static final String SINGLE_ACCOUNT = "SingleAccount";
    private static final String MULTI_ACCOUNT = "MultiAccount";
    private static final String RW_ACCOUNT = "RWAccount";
    /**
     * Collects every closed account element in document order. It is never cleared and is returned
     * as-is by getContactAccountComponents.
     */
    protected List<ContactAccount> _contactaccount;
    /**
     * Holds the account between its start and end tags. The end tag moves it into the list and
     * resets this field to null.
     */
    protected ContactAccount _currentContactAccountComponent;
    protected AccountMode _mode;

    public enum AccountMode
    {
        SINGLE_ACCOUNT,
        MULTI_ACCOUNT,
        RW_ACCOUNT
    }

    public ContactAccountParserConfig()
    {
        super();
        this._contactaccount = new ArrayList<ContactAccount>();
        // RW_ACCOUNT is the mode kept when the resource has no recognised Mode element.
        this._mode = AccountMode.RW_ACCOUNT;
    }

    public void loadAndParse(Context ctx, int rawId)
    {
        // A resource id of 0 means none, so nothing is parsed and the list and mode keep their
        // current contents.
        if( rawId != 0 )
        {
            XmlResourceParser xml = ctx.getResources().getXml(rawId);
            try
            {
                loadAndParse( ctx, xml );
            }
            finally
            {
                // Closing in finally releases the parser even when parsing throws.
                xml.close();
            }
        }

    }
    //
    // methods
    //
    private void loadAndParse(Context ctx, XmlResourceParser xml)
    {
        try
        {
            int eventType = xml.getEventType();
            // Walks events until END_DOCUMENT. Tag names are compared ignoring case.
            while( eventType != XmlPullParser.END_DOCUMENT )
            {
                switch( eventType )
                {
                case XmlResourceParser.START_DOCUMENT:
                    break;

                case XmlResourceParser.START_TAG:
                    if( xml.getName().equalsIgnoreCase("account") )
                        _currentContactAccountComponent = parseContactAccount(ctx, xml);
                    else if( xml.getName().equalsIgnoreCase("Mode") )
                    {
                        String value = xml.getAttributeValue(null, "value");
                        // Values match ignoring case, and an unrecognised value keeps the current
                        // mode. With several Mode elements, the last recognised one wins.
                        if( value.compareToIgnoreCase(SINGLE_ACCOUNT) == 0 )
                            this._mode = AccountMode.SINGLE_ACCOUNT;
                        else if( value.compareToIgnoreCase(MULTI_ACCOUNT) == 0 )
                            this._mode = AccountMode.MULTI_ACCOUNT;
                        else if( value.compareToIgnoreCase(RW_ACCOUNT) == 0 )
                            this._mode = AccountMode.RW_ACCOUNT;
                    }
                    break;

                case XmlResourceParser.END_TAG:

                    if( xml.getName().equalsIgnoreCase("account") )
                    {
                        // Each closing account tag appends the object built at its start tag.
                        this._contactaccount.add(this._currentContactAccountComponent);
                        this._currentContactAccountComponent = null;
                    }
                    break;

                default:
                    break;
                }
                eventType = xml.next();
            }
        }
        catch (IOException e)
        {
            // A parse error is logged and stops the walk. Accounts closed before the error stay in
            // the list.
            Log.e(CoreConfig.LOG_TAG, "loadAndParse", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(CoreConfig.LOG_TAG, "loadAndParse", e);
        }
    }
    public List<ContactAccount> getContactAccountComponents()
    {
        return _contactaccount;
    }
    public boolean isSingleAccount()
    {
        return (this._mode == AccountMode.SINGLE_ACCOUNT);
    }
    public boolean isMultiAccount()
    {
        return (this._mode == AccountMode.MULTI_ACCOUNT);
    }
    public AccountMode getMode()
    {
        return this._mode;
    }

    public static ContactAccount parseContactAccount(Context ctx, XmlResourceParser xml)
    {
        ContactAccount acc = new ContactAccount( ctx );
        // Starts from the sentinel name and type, so a part missing from the element keeps its
        // sentinel and later queries as IS NULL. The name is marked not visible.
        acc.empty();
        acc.setNameVisible(false);
        int attCount = xml.getAttributeCount();
        for( int i = 0; i < attCount; i++ )
        {
            String name = xml.getAttributeName(i);
            // Attribute names match ignoring case, and unknown attributes are ignored.
            if( name.equalsIgnoreCase("displayname") )
            {
                String value = xml.getAttributeValue(i);
                if( !TextUtils.isEmpty(value) )
                    acc.displayLabel = value;
            }
            else if( name.equalsIgnoreCase("icon") )
            {
                String value = xml.getAttributeValue(i);
                int resId=-1;
                if( !TextUtils.isEmpty(value) )
                {
                    // The value is a drawable resource name in the app's own package.
                    // getIdentifier returns 0 when it is not found, which leaves the icon null.
                    resId = ctx.getResources().getIdentifier( value, "drawable", ctx.getPackageName() );
                }
                if( resId>0 )
                {
                    acc.icon = ctx.getResources().getDrawable( resId );
                }
                else
                {
                    acc.icon = null;
                }
            }
            else if( name.equalsIgnoreCase("name") )
            {
                acc.name = xml.getAttributeValue(i);
            }
            else if( name.equalsIgnoreCase("issim")){
                // Boolean.parseBoolean yields true only for true in any case; any other text gives
                // false.
                acc.isSim = Boolean.parseBoolean( xml.getAttributeValue( i ) );
            }
            else if( name.equalsIgnoreCase("type") )
            {
                acc.type = xml.getAttributeValue(i);
                // The type sets the contacts authority directly. readOnly stays false from empty()
                // instead of being looked up from sync adapters.
                acc.setContactAuthority();
            }
            else if( name.equalsIgnoreCase("manufacturer") )
            {
                acc._manufacturer = xml.getAttributeValue(i);
            }
            else if( name.equalsIgnoreCase("model") )
            {
                acc._model = xml.getAttributeValue(i);
            }
            else if( name.equalsIgnoreCase("hidden") )
            {
                acc.hidden = Boolean.parseBoolean( xml.getAttributeValue(i) );
            }
            else if( name.equalsIgnoreCase("forcetotarget") )
            {
                // The value is read by isForceToTarget as an SDK level. Non-numeric text makes
                // Integer.parseInt throw NumberFormatException, which neither this method nor the
                // parse loop catches.
                acc.forcetotarget = Integer.parseInt( xml.getAttributeValue(i) );
            }
            else if( name.equalsIgnoreCase("default") )
            {
                // Marks the account as default, which sorts it first in sAccountComparator.
                acc.isDefault = Boolean.parseBoolean( xml.getAttributeValue(i) );
            }
            else if( name.equalsIgnoreCase("excluded") )
            {
                acc.excluded = Boolean.parseBoolean( xml.getAttributeValue(i) );
            }
        }
        return acc;
    }

}
