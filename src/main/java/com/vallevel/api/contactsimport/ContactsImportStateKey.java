package com.vallevel.api.contactsimport;

/**
 * What an import state carries: the count of contacts to import (Long), the position (Long) and
 * display name of the one sent, and at the end the ERROR_CODE (a ContactsImportRetCode) and the
 * counts (Long) imported, partially imported and not imported.
 */
public enum ContactsImportStateKey
{
    ITEMS_COUNT, ITEM_POSITION, ITEM_DISPLAY_NAME, ERROR_CODE, ITEMS_IMPORTED, ITEMS_PARTIALLY_IMPORTED, ITEMS_NOT_IMPORTED
}
