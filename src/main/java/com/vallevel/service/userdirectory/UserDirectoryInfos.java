package com.vallevel.service.userdirectory;

import android.content.Context;

import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's account as the user information gives it.
 */
public class UserDirectoryInfos
{
    public String etag;
    public int cosId;
    public String userStatus;
    public String email;
    public String firstName;
    public String lastName;
    public String middleName;
    public String locale;
    public boolean blackListed;
    public List<UserDirectoryService> services = new ArrayList<UserDirectoryService>();

    /**
     * The saved account, or a new, empty one while none is saved (a user being provisioned fills it in).
     */
    public static UserDirectoryInfos load(Context context)
    {
        UserDirectoryInfos infos = UserDirectoryTools.getUserInfos(context);
        return infos == null ? new UserDirectoryInfos() : infos;
    }

    /**
     * Writes the account to the users table.
     */
    public boolean save(Context context)
    {
        return UserDirectoryTools.saveUserInfos(context,
                new String[] { "blacklisted", "classofservice", "userstatus", "email", "firstname", "middlename", "lastname", "locate", "etag" },
                new String[] { String.valueOf(blackListed), String.valueOf(cosId), userStatus, email, firstName, middleName, lastName, locale, etag });
    }
}
