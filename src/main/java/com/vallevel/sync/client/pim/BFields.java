package com.vallevel.sync.client.pim;

/**
 * The vObject fields an encoder supports. A field id is the index of its name; an attribute id is
 * the index of the field's attribute names ("HOME,VOICE", or null for a line without TYPE).
 */
public class BFields
{
    private final String[] fieldNames;
    private final String[][] attributesNames;

    public BFields(String[] fieldNames, String[][] attributesNames)
    {
        this.fieldNames = fieldNames;
        this.attributesNames = attributesNames;
    }

    public boolean isSupported(int field, int value)
    {
        return field >= 0 && field < fieldNames.length && value >= 0 && value < attributesNames[field].length;
    }

    /**
     * Null for an unknown field.
     */
    public String getFieldName(int field)
    {
        return field >= 0 && field < fieldNames.length ? fieldNames[field] : null;
    }

    public String getAttributesName(int field, int value)
    {
        return isSupported(field, value) ? attributesNames[field][value] : null;
    }

    /**
     * The id of the field name (ignoring case), or -1.
     */
    public int getFieldId(String name)
    {
        for (int i = 0; i < fieldNames.length; i++)
        {
            if (fieldNames[i].equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    /**
     * The id of the field's attributes (ignoring case; null or empty matches the entry without
     * TYPE), or -1.
     */
    public int getAttributesId(String field, String name)
    {
        int fieldId = getFieldId(field);
        if (fieldId == -1)
            return -1;
        for (int i = 0; i < attributesNames[fieldId].length; i++)
        {
            String attributes = attributesNames[fieldId][i];
            if (attributes == null ? (name == null || name.length() == 0) : attributes.equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }
}
