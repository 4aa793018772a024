package com.vallevel.api.userdirectory;

/**
 * A user-directory call that could not be made.
 */
public class UserDirectoryException extends Exception
{
    public UserDirectoryException(String message)
    {
        super(message);
    }
}
