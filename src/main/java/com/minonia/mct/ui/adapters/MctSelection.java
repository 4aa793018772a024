/*
 * Holds one content type's display state: key, name, icon, item and transferred counts, size,
 * checked and scanning flags, and a selection type. The type decides whether the entry is
 * selectable and how getSummaryTitle formats it. The constructors that take counts and size derive
 * the type from those numbers, and the others take it as an argument. setCount ties the checked
 * flag to a positive count.
 */
package com.minonia.mct.ui.adapters;

import android.content.Context;
import android.util.Log;

import com.minonia.mct.sdk.R;

import java.io.Serializable;

/**
 * Represents all data needed by MCT to render a content type.
 */
@SuppressWarnings("serial")
public class MctSelection implements Serializable{

        private String key;
    private String name;
    private int icon;
    private boolean checked;
    /**
     * Added to transferred for the summary total; a count of 0 with a nonzero transferred value
     * makes the entry TRANSFERRED.
     */
    private int count;
    private int transferred;
    private long size;
    /**
     * Set only by the eight-argument constructor or setSizeTime; otherwise null.
     */
    private String sizeTime;
    private MctSelection$SelectionType selectionType;
    private boolean scanning;
    
    /**
     * Creates a {@code MctSelection} instance.
     *
     * @param key is the identifier of the selection.
     * @param name is the human-readable name of the selection.
     * @param count is the number of items.
     * @param icon is the resource id of the selection's icon.
     */
    public MctSelection(final String key, final String name, int count, final int icon, MctSelection$SelectionType sType) {
        // The count passes through setCount, so a count of 0 or less also clears checked, which
        // starts false anyway.
        super();
        
        this.setKey(key);
        this.setName(name);
        this.setCount(count);
        this.setIcon(icon); 
        setSelectionType(sType);
    }

    /**
     * Leaves count at 0 without calling setCount, so checked keeps its default of false.
     */
    public MctSelection(final String key, final String name, final int icon,MctSelection$SelectionType sType) {  
    	super();
    	
        this.setKey(key);
        this.setName(name);

        this.setIcon(icon); 
        setSelectionType(sType);
    }
    
	/**
	 * PENDING, TRANSFERRED and NON_TRANSFERABLE entries format count plus transferred as the
	 * total, except the settings.sync key in any letter case; that key and other types return the
	 * plain name.
	 */
	public String getSummaryTitle(final Context context) {

		String categoryTitle = name;
		if (selectionType == MctSelection$SelectionType.PENDING
				|| selectionType == MctSelection$SelectionType.TRANSFERRED
				|| selectionType == MctSelection$SelectionType.NON_TRANSFERABLE) {
			if (!getKey().equalsIgnoreCase("settings.sync")) {
				// When both parts are positive, the form also shows count alone: count 2 and
				// transferred 3 give G(5, name, 2); otherwise the result is F(5, name).
				if (transferred > 0 && count > 0) {
					categoryTitle = context.getString(R.string.G, count
							+ transferred, name, count);
				} else {
					categoryTitle = context.getString(R.string.F, count
							+ transferred, name);
				}
			}
		}
		return categoryTitle;
	}


    /**
     * setCount runs before setChecked, so the checked argument holds even when count is 0 or less.
     */
    public MctSelection(final String key, final String name, int count, int transferred, final long size, boolean checked,  int icon) {
        super();
        
        this.setKey(key);
        this.setName(name);
        this.setCount(count);
        this.setChecked(checked);
        this.setTransferred(transferred);
        this.setSize(size);
        this.setIcon(icon);
        
        // Count 0 with a nonzero transferred value, e.g. 0 and 4, gives TRANSFERRED and so makes
        // the entry unselectable; every other pair, including 0 and 0, gives PENDING.
        if(getCount() == 0 && getTransferred() != 0){
        	setSelectionType(MctSelection$SelectionType.TRANSFERRED);
        }
        else{
        	setSelectionType(MctSelection$SelectionType.PENDING);
        }
    }
    
    /**
     * Same as the seven-argument constructor, plus the size-time text.
     */
    public MctSelection(final String key, final String name, int count,  int transferred, final long size, boolean checked, int icon, String sizeTime) {
        super();
        
        this.setKey(key);
        this.setName(name);
        this.setCount(count);
        this.setChecked(checked);
        this.setTransferred(transferred);
        this.setSize(size);
        this.setIcon(icon);
        this.setSizeTime(sizeTime);
       
        if(getCount() == 0 && getTransferred() != 0){
        	setSelectionType(MctSelection$SelectionType.TRANSFERRED);
        }
        else{
        	setSelectionType(MctSelection$SelectionType.PENDING);
        }
    }
    
    public String getKey() {
        return key;
    }


    public void setKey(final String key) {
        this.key = key;
    }


    public String getName() {
        return name;
    }


    public void setName(final String name) {
        this.name = name;
    }


    public int getIcon() {
        return icon;
    }


    public void setIcon(final int icon) {
        this.icon = icon;
    }


    public boolean isChecked() {
        return checked;
    }


    public void setChecked(final boolean checked) {
       // Logs every change at error level, including changes made by the constructors and by
       // setCount.
       Log.e("SET_CHECKED",  getName()   + "  " + checked);
        this.checked = checked;
        
    }


    public int getCount() {
        return count;
    }


    /**
     * Sets count of this selection. If the count is {@code 0} or less then marks this selection as not selected.
     *
     * @param count is the number of items.
     */
    public void setCount(final int count) {
        this.count = count;
        if (count <= 0) {
            setChecked(false);
        }
    }

    /**
     * Clears the count.
     */
    public void clearCount() {
        // Unlike setCount(0), this leaves checked unchanged.
        this.count = 0;
    }

    public void setTransferred(int transferred) {
		this.transferred = transferred;
	}


	public int getTransferred() {
		return transferred;
	}


	public void setSize(final long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    
    public String getSizeTime() {
		return sizeTime;
	}


	public void setSizeTime(String sizeTime) {
		this.sizeTime = sizeTime;
	}


	public void setSelectionType(MctSelection$SelectionType selectionType) {
        this.selectionType = selectionType;
    }


    public MctSelection$SelectionType getSelectionType() {
        return selectionType;
    }


    /**
     * Only PENDING entries can be selected; count and checked are not consulted.
     */
    public boolean isSelectable() {
        return selectionType == MctSelection$SelectionType.PENDING;
    }


    public boolean isScanning() {
        return scanning;
    }


    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }
}
