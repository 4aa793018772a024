package com.vallevel.service;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * The parameters of one service component: the name and value of each param element.
 */
public class ServiceParserConfig$TServiceParameters extends HashMap<String, String>
{
    /**
     * The parameter as a decimal int, or defValue when it is missing or empty.
     */
    public int getInt(String name, int defValue)
    {
        String value = get(name);
        return TextUtils.isEmpty(value) ? defValue : Integer.parseInt(value);
    }
}
