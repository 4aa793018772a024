package com.vallevel.sync.client.pim;

/**
 * A grouped property line waiting for the other line of its group.
 */
public class TGroupingField
{
    public int fieldId;
    public int attributeId;
    public String[] values;
}
