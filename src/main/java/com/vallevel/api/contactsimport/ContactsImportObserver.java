package com.vallevel.api.contactsimport;

import java.util.Map;

/**
 * Hears an import: its start, each contact sent and its end.
 */
public interface ContactsImportObserver
{
    void onImportState(ContactsImportState state, Map<ContactsImportStateKey, Object> stateInformations);
}
