package com.vallevel.transfer;

import java.util.List;

/**
 * A contact that a vCard import could write only in part: its name and the fields left out.
 */
public interface IPIMPartiallyTransferredItem
{
    String getDisplayName();

    List<IPIMNotTransferredField> getNotTransferredFields();
}
