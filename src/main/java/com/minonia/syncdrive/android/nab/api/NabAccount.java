package com.minonia.syncdrive.android.nab.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A data class to hold a NAB account.
 * implements Parcelable
 */
public class NabAccount implements Parcelable
{
    private String name = null;
    private String serverUrl = null;
    private String accountType = null;
    private boolean active;
    private boolean contactsEnabled;
    private boolean primary;
    /**
     * Stays 0 unless the seven-argument constructor supplies a status.
     */
    private int status = 0;

    /**
     * <pre>
     * Creates a new input NAB account.
     * </pre>
     * 
     * @param name
     *            name of the new NAB account
     * @param serverUrl
     *            Server url of the new NAB account
     * @param type
     *            Account type of the new NAB account
     * @param active
     * @param syncableContacts
     * @param isPrimary
     */
    public NabAccount( String name, String serverUrl, String type, boolean active, boolean syncableContacts,
            boolean isPrimary )
    {

        // Status keeps its default of 0 with this constructor.
        this.name = name;
        this.serverUrl = serverUrl;
        this.accountType = type;
        this.active = active;
        this.contactsEnabled = syncableContacts;
        this.primary = isPrimary;
    }

    /**
     * <pre>
     * Creates a new input NAB account with value status.
     * </pre>
     * 
     * @param accountName
     *            name of the new NAB account
     * @param serverUrl
     *            Server url of the new NAB account
     * @param type
     *            Account type of the new NAB account
     * @param active
     * @param syncableContacts
     * @param isPrimary
     * @param accountStatus
     */
    public NabAccount( String accountName, String serverUrl, String type, boolean active, boolean syncableContacts,
            boolean isPrimary, int accountStatus )
    {

        this.name = accountName;
        this.serverUrl = serverUrl;
        this.accountType = type;
        this.active = active;
        this.contactsEnabled = syncableContacts;
        this.primary = isPrimary;
        this.status = accountStatus;
    }

    /**
     * <pre>
     * Creates a new NabAccount with the given parcelable parameter.
     * </pre>
     */
    public static final Parcelable.Creator<NabAccount> CREATOR = new Parcelable.Creator<NabAccount>()
    {
        @Override
        public NabAccount createFromParcel( Parcel parcel )
        {
            // Starts from the protected empty constructor and fills every field from the parcel,
            // in the order writeToParcel wrote them.
            NabAccount account = new NabAccount();
            account.readFromParcel( parcel );
            return account;
        }

        @Override
        public NabAccount[] newArray( int size )
        {
            return new NabAccount[size];
        }
    };

    /**
     * <pre>
     * Creates an empty NabAccount.
     * </pre>
     */
    protected NabAccount()
    {
    }

    /**
     * Parcel booleans are written as ints: 1 for true, 0 for false.
     */
    private static void writeBoolean( Parcel out, boolean x )
    {
        if( x )
        {
            out.writeInt( 1 );
        }
        else
        {
            out.writeInt( 0 );
        }
    }

    private static boolean readBoolean( Parcel in )
    {
        // Any positive int reads as true, so 1 maps back to true and 0 to false.
        return in.readInt() > 0;
    }

    @Override
    public boolean equals( Object object )
    {
        // Equality depends only on account type and server URL; name, flags and status are
        // ignored. TextUtils.equals treats two nulls as equal.
        if( object instanceof NabAccount )
        {
            NabAccount account = (NabAccount) object;
            return TextUtils.equals( account.accountType, this.accountType )
                    && TextUtils.equals( account.serverUrl, this.serverUrl );
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // A constant hash always agrees with equals, since equal accounts get the same value, but
        // every account shares one hash bucket.
        return 0;
    }

    /**
     * <pre>
     * Writes the fields to parcel.
     * </pre>
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel( Parcel parcel, int flags )
    {
        try
        {
            // Field order must match readFromParcel exactly: three strings, three booleans as
            // ints, then status.
            parcel.writeString( name );
            parcel.writeString( serverUrl );
            parcel.writeString( accountType );
            writeBoolean( parcel, active );
            writeBoolean( parcel, contactsEnabled );
            writeBoolean( parcel, primary );
            parcel.writeInt( status );
        }
        catch( Exception e )
        {
        }
    }

    /**
     * <pre>
     * Reads the fields from the given parcel.
     * </pre>
     * 
     * @param parcel
     *            the parcel to read from.
     */
    public final void readFromParcel( Parcel parcel )
    {
        try
        {
            // Reads in the same order writeToParcel writes. Reordering either side shifts every
            // later field.
            name = parcel.readString();
            serverUrl = parcel.readString();
            accountType = parcel.readString();
            active = readBoolean( parcel );
            contactsEnabled = readBoolean( parcel );
            primary = readBoolean( parcel );
            status = parcel.readInt();
        }
        catch( Exception e )
        {
        }
    }

    /**
     * <pre>
     * Describes the contents.
     * </pre>
     * 
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents()
    {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * Returns the name of the NabAccount.
     */
    final public String getName()
    {
        return name;
    }

    /**
     * Returns the server URL of the NabAccount.
     */
    final public String getServerUrl()
    {
        return serverUrl;
    }

    /**
     * Returns the account type of the NabAccount.
     */
    public final String getAccountType()
    {
        return accountType;
    }

    /**
     * Returns the activity of the NabAccount.
     */
    public final boolean isActive()
    {
        return active;
    }

    /**
     * Returns the contactsEnabled of the NabAccount.
     */
    public final boolean isContactsEnabled()
    {
        return contactsEnabled;
    }

    /**
     * Returns the primary of the NabAccount.
     */
    public final boolean isPrimary()
    {
        return primary;
    }

}
