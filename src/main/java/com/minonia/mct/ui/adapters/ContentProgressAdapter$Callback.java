/*
 * Supplies icons and labels, keyed by category name, that ContentProgressAdapter draws for each
 * row.
 */
package com.minonia.mct.ui.adapters;

public abstract interface ContentProgressAdapter$Callback
{
  public abstract int getIcon(String categoryName);

  public abstract int getErrorIcon();

  public abstract int getCompletedIcon();

  public abstract String getLabel(String categoryName);
}
