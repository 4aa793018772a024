/*
 * Backs an expandable status list in which each group is a transfer category and its children are
 * a summary row, the category's items and, for contacts outside restore mode, partially
 * transferred contacts. getChildrenCount and getChildView share one positional layout. Position 0
 * is the summary, positions 1 through the item count are items, and later positions index into
 * RestoreManager's partially transferred list. Group rows take titles from the callback and pick a
 * status icon from file counts, errors and status categories. Outside restore mode the constructor
 * registers a local broadcast receiver that must be removed with release.
 */
package com.minonia.mct.ui.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallevel.transfer.IPIMNotTransferredField;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.storage.factory.FileFactory;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * 
 * Adapter for Content Summary in a status screen.
 * 
 */
public class ContentSummaryAdapter extends BaseExpandableListAdapter {
	/**
	 * Reassigned to the RESTORE_DETAILS preferences on every getChildView call and read there for
	 * the stored transfer stop reason.
	 */
	public SharedPreferences preferences;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Supplies icons, titles and status messages for both group and child rows.
     */
    private ContentSummaryAdapter$Callback callback;
    /**
     * Item lists keyed by category name; a missing or empty list leaves only the summary row for
     * that group.
     */
    private final Map<String,List<Item>> itemsByCategory;
    /**
     * Group order; a group position indexes this list directly.
     */
    private List<ItemCategory> categories;
    private final FileFactory fileFactory;
    /**
     * True when showing a restore; it enables error sub-text and status messages in children and
     * turns off the contacts receiver and the partially transferred rows.
     */
    private final boolean restoreMode;
    /**
     * Summary text for the custom_restore_settings group; stays null until setCustomSettingsText
     * is called.
     */
    private String customSettingscategoryTitle;
    /**
     * Categories that show a callback status message in restore mode; the presence of a key also
     * forces the pending icon.
     */
    final Map<String, ItemCategory> statusCategories;
    /**
     * Held so release can unregister it; stays null in restore mode.
     */
    private BroadcastReceiver partiallyTransferredReceiver;
    
    /**
     * Registers a local receiver only outside restore mode; each partially-transferred-contacts
     * broadcast refreshes the list if a "contacts.sync" group is shown, until release.
     */
    public ContentSummaryAdapter(final Context context, List<ItemCategory> categories, Map<String, List<Item>> itemsByCategory, ContentSummaryAdapter$Callback callback, final FileFactory fileFactory, final boolean restoreMode, 
                                 final Map<String, ItemCategory> statusCategories) {
        this.context = context;
        this.callback = callback;
        this.inflater = LayoutInflater.from(this.context);
        this.categories = categories;
        this.itemsByCategory = itemsByCategory;
        this.fileFactory = fileFactory;
        this.restoreMode = restoreMode;
        this.statusCategories = statusCategories;
        
        if (!restoreMode) {
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    partiallyTransferredReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            int categoryCount = getGroupCount();

                            // Scans the captured categories list up to the current group count;
                            // the first match is enough because one notify redraws every group and
                            // recounts all children.
                            for (int i = 0; i < categoryCount; i++) {
                                if (categories.get(i).getName().equals("contacts.sync")) {
                                    ContentSummaryAdapter.this.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    },
                    new IntentFilter("com.minonia.mct.sdk.content.restore.partiallyTransferredContacts"));
        }
    }

    /**
     * Children have no backing objects; getChildView builds each row straight from categories and
     * itemsByCategory, so getChild returns null and ids are constant.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }
    
    /**
     * Shared by getChildrenCount, getChildView and getGroupView so all three agree on whether
     * partially transferred contact rows exist.
     */
    private boolean isContactsSyncPending(final String category) {
        return "contacts.sync".equals(category) && !restoreMode;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A fresh child view is inflated for every call without a parent, so convertView is not
        // reused here.
        View childView = inflater.inflate(R.layout.e, null);
        preferences = context.getSharedPreferences("RESTORE_DETAILS",0);
        
        String childTitle = "";
        
        final ItemCategory category = categories.get(groupPosition);
		String categoryKey = category.getName();
		
        // Position 0 is the category summary row: settings categories name the setting, and others
        // show file and byte progress.
        if (childPosition == 0) {
        	if (TransferConstants.SETTINGS_CATEGORIES.containsKey(categoryKey)) {
        		final ItemCategory itemCategory = (ItemCategory) getGroup(groupPosition);
        		if(itemCategory.getName().equals("settings_restore_failed")) {
        			childTitle = context.getString(R.string.I);

        		} else if(itemCategory.getName().equals("custom_restore_settings")) {
        			childTitle = customSettingscategoryTitle;
            		
        		} else {
        			String categoryName = callback.getCategoryTitle(itemCategory.getName());
        			
        			// A title containing Set loses its last four characters before formatting,
        			// e.g. "Contacts Set" (12 characters) becomes "Contacts".
        			if (categoryName != null && categoryName.contains("Set")) {
        				categoryName = categoryName.substring(0, categoryName.length() - 4);
        			}
        			
        			// Other settings categories format the trimmed callback title into R.string.H.
        			childTitle = context.getString(R.string.H, categoryName);
        		}
            } else {
	            final ItemCategory itemCategory = (ItemCategory) getGroup(groupPosition);
	            
	            // Completed and total file counts plus both byte totals run through formatSize,
	            // e.g. 1536 completed bytes show as 1.5 KB.
	            childTitle = context.getString(R.string.c,
	                    itemCategory.getCompletedFiles(),
	                    itemCategory.getTotalFiles(),
	                    formatSize(itemCategory.getCompletedBytes()),
	                    formatSize(itemCategory.getTotalBytes()));
            }
	        
            // In restore mode only the first item's error code decides the sub-text; a recognised
            // code overrides the stored TRANSFER_STOP_REASON, which defaults to 0.
            if (restoreMode && itemsByCategory.get(categoryKey) != null && itemsByCategory.get(categoryKey).size() > 0) {
                final int errorCode = itemsByCategory.get(categoryKey).get(0).getErrorCode();
                final int genericCode = preferences.getInt("TRANSFER_STOP_REASON",0);
                
				Log.d("ITEM_CODE","parseStatusCode(): itemReason="+errorCode+", genericReason="+genericCode);
                
                final int httpReason;
                // NOT_FOUND, GONE and INTERNAL_ERROR all collapse to 209 and UNAUTHORIZED to 207;
                // any other item code falls back to the stored generic reason.
                if (HttpStatus.NOT_FOUND.getRequestStatus() == errorCode) {
                	httpReason = 209;
                } else if (HttpStatus.GONE.getRequestStatus() == errorCode) {
                	httpReason = 209;
                } else if (HttpStatus.INTERNAL_ERROR.getRequestStatus() == errorCode) {
                	httpReason = 209;
                } else if (HttpStatus.UNAUTHORIZED.getRequestStatus() == errorCode) {
                	httpReason = 207;
                } else {
                	httpReason = genericCode;
                }
                
                // Only a negative reason skips the sub-text; 207, an unset reason of 0 and any
                // other unlisted code all take the default message.
                if (httpReason >= 0) {         
                    String message;
                    switch (httpReason) {
                        case 200:
                        case 201:
                        case 202:
                        case 203:
                        case 206:
                        	message = context.getString(R.string.b);
                            break;
                        case 205:
                            message = context.getString(R.string.j);
                            break;
                        case 209:
                            message = context.getString(R.string.f);
                            break;
                        default:
                            message = context.getString(R.string.e);
                            break;
                    }

                    TextView itemSubText = (TextView) childView.findViewById(R.id.w);
                    itemSubText.setVisibility(View.VISIBLE);
                    itemSubText.setText(message);
                }
	        
            } else if (restoreMode && statusCategories.get(categoryKey) != null) {
	            final String text = callback.getStatusMessage(categoryKey);
	            
	            if (!TextUtils.isEmpty(text)) {
	                final TextView itemSubText = (TextView) childView.findViewById(R.id.w);
	                itemSubText.setVisibility(View.VISIBLE);
	                itemSubText.setText(text);
	            }
            }
        } else {
            // After the summary, positions 1 through the item count map to items and higher
            // positions map to partially transferred contacts.
            int itemCountInCategory = 0;
            
            final List<Item> list = itemsByCategory.get(categoryKey);
            if (list != null) {
                itemCountInCategory = list.size();
            }
            
            // With 3 items, position 4 maps to partially transferred index 0 (4 - 1 - 3); outside
            // the contacts.sync pending case the title stays empty.
            if (childPosition > itemCountInCategory) {
                if (isContactsSyncPending(categoryKey)) {
                    // Indexes the same partially transferred list whose size getChildrenCount adds
                    // through getPartiallyTransferredCount.
                    final List<?> partiallyTransferredisplayList = RestoreManager.getPartiallyTransferred();
                    final IPIMPartiallyTransferredItem pimPartiallyTransferredItem = (IPIMPartiallyTransferredItem) partiallyTransferredisplayList.get(childPosition - 1 - itemCountInCategory);
                    
                    final String contactName = pimPartiallyTransferredItem.getDisplayName();
                    childTitle = parent.getResources().getString(R.string.h, contactName);
    
                    // Each not-transferred field appends one formatted line built from the field's
                    // enum name and its cause name, lower-cased with underscores turned into
                    // spaces.
                    for (final IPIMNotTransferredField pimNotTransferredField : pimPartiallyTransferredItem.getNotTransferredFields()) {
                        final String fieldName = pimNotTransferredField.getField().name();
                        final String errorCause = pimNotTransferredField.getCause().name().toLowerCase().replace("_", " ");
                        childTitle += parent.getResources().getString(R.string.g, fieldName, errorCause);
                    }
                }
            } else {
                // Reached only when the position is within a non-zero item count, so list is
                // non-null; the row shows just the file name of the item's path.
                final Item item = list.get(childPosition - 1);
                childTitle = fileFactory.createFile(item.getPath()).getName();
            }
        }
        
        TextView childText = (TextView) childView.findViewById(R.id.x);
        childText.setText(childTitle);
        
        // Only the spoken description changes: each slash becomes the R.string.d text, while the
        // visible title keeps its slashes.
        if (childTitle != null && childTitle.contains("/")) {
            childText.setContentDescription(childTitle.replaceAll("/", context.getString(R.string.d)));
        }
        
        // color error children in red
        if (childPosition > 0) {
            childText.setTextColor(0xFFFF0000);
        }
        
        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is one summary row, plus one per item, plus the partially transferred contact
        // count for contacts.sync outside restore mode; e.g. 3 items and 2 partial contacts give
        // 6.
        final ItemCategory category = categories.get(groupPosition);
        
        final List<Item> items = itemsByCategory.get(category.getName());
        int itemCountInCategory = 1;
        if (items != null && !items.isEmpty()) {
            itemCountInCategory = items.size() + 1;
        }
        
        if (isContactsSyncPending(category.getName())) {
            itemCountInCategory += RestoreManager.getPartiallyTransferredCount();
        }

        return itemCountInCategory;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group views, unlike child views, reuse convertView when one is given.
        View groupView = convertView;
        
        if (groupView == null) {
        	groupView = inflater.inflate(R.layout.d, null);
        }

        final ItemCategory category = (ItemCategory) getGroup(groupPosition);
        String categoryTitle;

        // Settings categories show the bare callback title; others prefix the completed file
        // count, e.g. "5 " before the title when 5 files completed.
        if (TransferConstants.SETTINGS_CATEGORIES.containsKey(category.getName())) {
        	categoryTitle = callback.getCategoryTitle(category.getName());
        } else {
        	categoryTitle = String.valueOf(category.getCompletedFiles()) + " " + callback.getCategoryTitle(category.getName());
        }

        if (isContactsSyncPending(category.getName())) {
            // extra text on contacts with the number of partially transferred items
            final int count = RestoreManager.getPartiallyTransferredCount();
            if (count > 0) {
                categoryTitle += context.getString(R.string.i, count);
            }
        }

        final TextView groupText = (TextView) groupView.findViewById(R.id.v);
        groupText.setText(categoryTitle);
        
        final ImageView groupStatusIcon = (ImageView) groupView.findViewById(R.id.u);
        int iconResource;
        
        // The pending icon is used if any file errored, if nothing in a non-empty category
        // completed, or if restore mode lists the category in statusCategories.
        if (category.getErrorFiles() > 0 
        		|| (category.getCompletedFiles() == 0 && category.getTotalFiles() > 0)
        		|| (restoreMode && statusCategories != null && statusCategories.get(category.getName()) != null)) {
            iconResource = callback.getPendingIcon();
        } else {
            // Equal totals, including 0 of 0, show the completed icon; partial progress without
            // errors shows the category's own icon.
            if (category.getTotalFiles() == category.getCompletedFiles()) {
            	iconResource = callback.getCompletedIcon();
            } else {
            	iconResource = callback.getCategoryIcon(category.getName());
            }
        }
        
        // A resource id of 0 from the callback hides the icon.
        if (iconResource == 0) {
        	groupStatusIcon.setVisibility(View.GONE);
        } else {
        	groupStatusIcon.setVisibility(View.VISIBLE);
        }
        
        groupStatusIcon.setImageResource(iconResource);

        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    
    /**
     * Helper method that creates a String describing a memory size.
     */
    private static String formatSize(long size) {
        // Zero and negative sizes print as a bare 0 with no unit.
        if (size <= 0) {
            return "0";
        }

        final String[] suffixes = new String[] {"B","KB","MB","GB","TB"};
        final double base = 1024.0;
        // The unit index is the whole part of log base 1024: 1536 gives about 1.06, so i is 1 and
        // the result is 1536/1024 = "1.5 KB"; 1023 gives i 0 and "1,023 B".
        int i = (int) (Math.log10(size) / Math.log10(base));
        
        // Uses grouping separators and at most one decimal place.
        final DecimalFormat formatter = new DecimalFormat("#,##0.#");
        final String result = formatter.format(size / Math.pow(base, i));
        
        return result + " " + suffixes[i];
    }

    /**
     * @param customSettingscategoryTitle the customSettingscategoryTitle to set
     */
    public final void setCustomSettingsText(String customSettingscategoryTitle) {
        this.customSettingscategoryTitle = customSettingscategoryTitle;
    }

    /**
     * Unregisters the partially-transferred-contacts receiver; the status screen calls it when it
     * is destroyed.
     */
    public final void release() {
        // Does nothing in restore mode, where no receiver was registered.
        if (partiallyTransferredReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(partiallyTransferredReceiver);
        }
    }
}
