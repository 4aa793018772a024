package com.minonia.mct.sdk.content.transfer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minonia.mct.sdk.otg.OTGMtpObjectInfo;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.settings.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SQLite store of an inventory, its settings and the transfer state of its items. This class
 * opens the target side's file (the inventory received from the source, its selection and
 * progress); DB_SOURCE_SIDE opens the source side's own inventory in a separate file.
 * <p>
 * An item is a row of its category: a standard item (contacts.sync, sms.sync, ...; folder "")
 * or a media item (folder = its media category). Items come in selected, with the status they
 * carry ("pending"); the transfer marks them "transferred", or "failed" after the last try.
 */
public class DB extends SQLiteOpenHelper {

    static final String TARGET_FILE = "mct_target.db";
    static final String SOURCE_FILE = "mct_source.db";

    private static final String PENDING = "pending";
    private static final String TRANSFERRED = "transferred";
    private static final String FAILED = "failed";

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final boolean writable;
    /** Save stamp of this instance's last save; flush drops the rows of earlier saves. */
    private long lastSave;
    /** Row id of the item getNextItem returned last. */
    private long cursor;

    public DB(Context context) {
        this(context, TARGET_FILE, true);
    }

    DB(Context context, String file, boolean writable) {
        super(context, file, null, 1);
        this.writable = writable;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT NOT NULL,"
                + " media INTEGER NOT NULL, item_id TEXT, name TEXT, path TEXT, type TEXT, status TEXT,"
                + " size INTEGER, count INTEGER, date INTEGER, error_count INTEGER,"
                + " selected INTEGER NOT NULL, saved INTEGER, UNIQUE (category, item_id))");
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private SQLiteDatabase database() {
        return writable ? getWritableDatabase() : getReadableDatabase();
    }

    /** The settings saved in the target side's file, or null. */
    public static Settings loadSettings(Context context) {
        DB db = new DB(context);
        try {
            return db.getSettings();
        } finally {
            db.close();
        }
    }

    /** Removes the items and the settings. */
    public void clear() {
        SQLiteDatabase db = database();
        db.delete("items", null, null);
        db.delete("settings", null, null);
    }

    /** Removes the items, keeping the settings. */
    public void resetItems() {
        database().delete("items", null, null);
    }

    /**
     * Writes the collection's items, replacing stored items of the same category and id (which
     * comes back selected, with the status it carries; one that the other side lists as
     * transferred, as the cloud copy's inventory does, is still to fetch here and comes back
     * pending).
     */
    public void saveItems(ItemCollection items) {
        SQLiteDatabase db = database();
        lastSave = System.currentTimeMillis();
        db.beginTransaction();
        try {
            for (Map.Entry<String, Item> entry : items.getItems().entrySet()) {
                write(db, entry.getKey(), false, entry.getValue(), received(entry.getValue()));
            }
            for (String category : items.getMediaCategories()) {
                for (Item item : items.getItems(category).values()) {
                    write(db, category, true, item, received(item));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String received(Item item) {
        return TRANSFERRED.equals(item.getStatus()) ? PENDING : item.getStatus();
    }

    /** Drops the items that this instance's last save did not write. */
    public void flush() {
        database().delete("items", "saved <> ?", new String[] {String.valueOf(lastSave)});
    }

    /** Adds a standard item to the category. */
    public void insertItem(String category, Item item) {
        write(database(), category, false, item, item.getStatus());
    }

    /**
     * Adds the result of a settings restore (a key of TransferConstants.SETTINGS_CATEGORIES) as a
     * standard item of that category: the result is applied on this phone, so it is stored as
     * transferred.
     */
    public void insertSettingsItem(String category, Item item) {
        write(database(), category, false, item, TRANSFERRED);
    }

    /** Adds a standard item to the category, as failed. */
    public void insertFailedItem(String category, Item item) {
        write(database(), category, false, item, FAILED);
    }

    /**
     * Adds the media found on an OTG device, each under its category, as pending items whose id is
     * the MTP object handle and whose path is the object's path on the device.
     */
    public void addMediaItems(List<OTGMtpObjectInfo> photos, List<OTGMtpObjectInfo> music,
            List<OTGMtpObjectInfo> videos, List<OTGMtpObjectInfo> documents) {
        SQLiteDatabase db = database();
        db.beginTransaction();
        try {
            for (List<OTGMtpObjectInfo> list : Arrays.asList(photos, music, videos, documents)) {
                for (OTGMtpObjectInfo info : list) {
                    Item item = new Item(String.valueOf(info.getObjectInfo().getObjectHandle()),
                            info.getPath() + info.getObjectInfo().getName(), "", PENDING,
                            info.getObjectInfo().getCompressedSizeLong(),
                            new Date(info.getObjectInfo().getDateModified()));
                    write(db, info.getCategory(), true, item, PENDING);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the category files found in the responder folder of an OTG device as pending standard
     * items; the path is where the file is copied to on this phone (the object's name in the
     * item's local folder).
     */
    public void addStandardItems(List<OTGMtpObjectInfo> items) {
        SQLiteDatabase db = database();
        db.beginTransaction();
        try {
            for (OTGMtpObjectInfo info : items) {
                Item item = new Item(info.getCategory(), info.getPath() + info.getObjectInfo().getName(), PENDING,
                        info.getObjectInfo().getCompressedSizeLong(), info.getCount());
                write(db, info.getCategory(), false, item, PENDING);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void write(SQLiteDatabase db, String category, boolean media, Item item, String status) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("media", media ? 1 : 0);
        values.put("item_id", item.getId());
        values.put("name", item.getName());
        values.put("path", item.getPath());
        values.put("type", item.getType());
        values.put("status", status);
        values.put("size", item.getSize());
        values.put("count", item.getCount());
        values.put("error_count", item.getErrorCount());
        values.put("selected", 1);
        values.put("saved", lastSave);
        if (media && item.getDate() != null) {
            values.put("date", item.getDate().getTime());
        }
        db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveSettings(Settings settings) {
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        try {
            values.put("json", settings.toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        database().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The saved settings, or null. */
    public Settings getSettings() {
        Cursor c = database().query("settings", new String[] {"json"}, "_id = 1", null, null, null, null);
        try {
            return c.moveToFirst() ? new Settings(new JSONObject(c.getString(0))) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
    }

    /**
     * Selects or deselects the items of a category. With a time span of some days, only the media
     * items dated within the last that many days are selected; undated items follow the flag.
     */
    public void startTransfer(String category, boolean selected, int timespan) {
        String[] args = {category};
        if (selected && timespan > 0) {
            long since = System.currentTimeMillis() - timespan * DAY_MS;
            database().execSQL("UPDATE items SET selected = (date IS NULL OR date >= ?) WHERE category = ?",
                    new Object[] {since, category});
        } else {
            ContentValues values = new ContentValues();
            values.put("selected", selected ? 1 : 0);
            database().update("items", values, "category = ?", args);
        }
    }

    /** Removes a category. */
    public void setTargetPath(String category) {
        database().delete("items", "category = ?", new String[] {category});
    }

    public Item getItemByName(String name) {
        return findItem("name = ?", name);
    }

    Item findItem(String where, String arg) {
        Cursor c = database().query("items", null, where, new String[] {arg}, null, null, "_id", "1");
        try {
            return c.moveToFirst() ? readItem(c) : null;
        } finally {
            c.close();
        }
    }

    private static Item readItem(Cursor c) {
        String status = c.getString(c.getColumnIndexOrThrow("status"));
        String path = c.getString(c.getColumnIndexOrThrow("path"));
        long size = c.getLong(c.getColumnIndexOrThrow("size"));
        Item item;
        if (c.getInt(c.getColumnIndexOrThrow("media")) == 1) {
            int date = c.getColumnIndexOrThrow("date");
            item = new Item(c.getString(c.getColumnIndexOrThrow("item_id")), path,
                    c.getString(c.getColumnIndexOrThrow("type")), status, size,
                    c.isNull(date) ? null : new Date(c.getLong(date)));
        } else {
            item = new Item(c.getString(c.getColumnIndexOrThrow("name")), path, status, size,
                    c.getInt(c.getColumnIndexOrThrow("count")));
            item.setType(c.getString(c.getColumnIndexOrThrow("type")));
        }
        item.setErrorCount(c.getInt(c.getColumnIndexOrThrow("error_count")));
        return item;
    }

    private static String category(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("category"));
    }

    private static String key(Cursor c) {
        boolean media = c.getInt(c.getColumnIndexOrThrow("media")) == 1;
        return media ? c.getString(c.getColumnIndexOrThrow("item_id")) : category(c);
    }

    /**
     * The items of a folder ("" for the standard items, else a media category; null for all) with
     * a status (null or "" for any).
     */
    public ItemCollection getItemCollection(String folder, String status) {
        List<String> args = new ArrayList<String>();
        String where = folderWhere(folder, args);
        if (status != null && status.length() > 0) {
            where += " AND status = ?";
            args.add(status);
        }
        ItemCollection items = new ItemCollection();
        Cursor c = database().query("items", null, where, args.toArray(new String[args.size()]), null, null, "_id");
        try {
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndexOrThrow("media")) == 1) {
                    items.addMediaItem(readItem(c), category(c));
                } else {
                    items.putStandardItem(category(c), readItem(c));
                }
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** The items of a folder (see getItemCollection), standard ones by category, media ones by id. */
    public Map<String, Item> getItemMap(String folder) {
        List<String> args = new ArrayList<String>();
        String where = folderWhere(folder, args);
        Map<String, Item> items = new LinkedHashMap<String, Item>();
        Cursor c = database().query("items", null, where, args.toArray(new String[args.size()]), null, null, "_id");
        try {
            while (c.moveToNext()) {
                items.put(key(c), readItem(c));
            }
        } finally {
            c.close();
        }
        return items;
    }

    private static String folderWhere(String folder, List<String> args) {
        if (folder == null) {
            return "1";
        } else if (folder.length() == 0) {
            return "media = 0";
        }
        args.add(folder);
        return "media = 1 AND category = ?";
    }

    public Map<String, List<Item>> getItemsByCategory() {
        Map<String, List<Item>> items = new LinkedHashMap<String, List<Item>>();
        Cursor c = database().query("items", null, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                List<Item> list = items.get(category(c));
                if (list == null) {
                    list = new ArrayList<Item>();
                    items.put(category(c), list);
                }
                list.add(readItem(c));
            }
        } finally {
            c.close();
        }
        return items;
    }

    public int getItemCount() {
        return (int) DatabaseUtils.queryNumEntries(database(), "items");
    }

    /** Selected items with the status, one per category (the last one of each). */
    public Map<String, Item> getItemsByStatus(String status) {
        Map<String, Item> items = new LinkedHashMap<String, Item>();
        Cursor c = database().query("items", null, "selected = 1 AND status = ?", new String[] {status},
                null, null, "_id");
        try {
            while (c.moveToNext()) {
                items.put(category(c), readItem(c));
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** The next selected pending item after the last one returned, or null at the end. */
    public ItemInfo getNextItem() {
        Cursor c = database().query("items", null, "selected = 1 AND status = ? AND _id > ?",
                new String[] {PENDING, String.valueOf(cursor)}, null, null, "_id", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            cursor = c.getLong(c.getColumnIndexOrThrow("_id"));
            return new ItemInfo(readItem(c), category(c));
        } finally {
            c.close();
        }
    }

    /** Makes getNextItem start again from the first item. */
    public void resetCursor() {
        cursor = 0;
    }

    public void markItemTransferred(String category, Item item) {
        ContentValues values = new ContentValues();
        values.put("status", TRANSFERRED);
        database().update("items", values, "category = ? AND item_id = ?", new String[] {category, item.getId()});
    }

    /** Stores the item's error count; after the last try (retry) the item is failed. */
    public void updateItem(String category, Item item, boolean retry) {
        ContentValues values = new ContentValues();
        values.put("error_count", item.getErrorCount());
        if (retry) {
            values.put("status", FAILED);
        }
        database().update("items", values, "category = ? AND item_id = ?", new String[] {category, item.getId()});
    }

    /** Whether the category is a standard one, restored on this phone (not a media folder). */
    public boolean isLocalCategory(String category) {
        return DatabaseUtils.queryNumEntries(database(), "items", "category = ? AND media = 0",
                new String[] {category}) > 0;
    }

    /** Per category, the files and bytes of the selected items: all, transferred and failed. */
    public List<ItemCategory> getCategories() {
        List<ItemCategory> categories = new ArrayList<ItemCategory>();
        for (Tally t : tally("selected = 1", "1", new String[0])) {
            categories.add(new ItemCategory(t.name, t.files, t.transferred, t.failed, t.bytes, t.transferredBytes));
        }
        return categories;
    }

    /** getCategories, for the categories with selected items. */
    public List<ItemCategory> getSelectedCategories() {
        List<ItemCategory> categories = new ArrayList<ItemCategory>();
        for (ItemCategory category : getCategories()) {
            if (category.getTotalFiles() > 0) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * The transfer's tallies: the categories with selected items, less the failed ones (which
     * will not come, so that a transfer with failed items still completes).
     */
    public AllTransferableCategories getTallies() {
        AllTransferableCategories tallies = new AllTransferableCategories();
        for (Tally t : tally("selected = 1 AND status IS NOT ?", "1", new String[] {FAILED})) {
            if (t.files > 0) {
                tallies.add(t.toTransferable());
            }
        }
        return tallies;
    }

    /**
     * The media categories, counting the items dated within the last timespan days (all when
     * timespan is not positive), and only selected ones if selectedOnly.
     */
    public List<TransferableCategory> getTransferableCategories(int timespan, boolean selectedOnly) {
        String counted = selectedOnly ? "selected = 1" : "1";
        String[] args = new String[0];
        if (timespan > 0) {
            counted += " AND date >= ?";
            args = new String[] {String.valueOf(System.currentTimeMillis() - timespan * DAY_MS)};
        }
        List<TransferableCategory> categories = new ArrayList<TransferableCategory>();
        for (Tally t : tally(counted, "media = 1", args)) {
            categories.add(t.toTransferable());
        }
        return categories;
    }

    /** Files and bytes of a category: all counted, transferred and failed. */
    private static class Tally {
        String name;
        int files;
        int transferred;
        int failed;
        long bytes;
        long transferredBytes;

        TransferableCategory toTransferable() {
            TransferableCategory category = new TransferableCategory(name, files, bytes, bytes - transferredBytes);
            category.setTransferredFiles(transferred);
            return category;
        }
    }

    /**
     * The tallies of the categories of the rows matching where, in first-stored order, over their
     * rows matching counted (args fill the ? of counted).
     */
    private List<Tally> tally(String counted, String where, String[] args) {
        List<Tally> tallies = new ArrayList<Tally>();
        Cursor c = database().rawQuery("SELECT category, SUM(c), SUM(c AND status = '" + TRANSFERRED + "'),"
                + " SUM(c AND status = '" + FAILED + "'), SUM(c * size),"
                + " SUM(CASE WHEN c AND status = '" + TRANSFERRED + "' THEN size ELSE 0 END)"
                + " FROM (SELECT *, (" + counted + ") AS c FROM items WHERE " + where + ")"
                + " GROUP BY category ORDER BY MIN(_id)", args);
        try {
            while (c.moveToNext()) {
                Tally t = new Tally();
                t.name = c.getString(0);
                t.files = c.getInt(1);
                t.transferred = c.getInt(2);
                t.failed = c.getInt(3);
                t.bytes = c.getLong(4);
                t.transferredBytes = c.getLong(5);
                tallies.add(t);
            }
        } finally {
            c.close();
        }
        return tallies;
    }

    /** The paths of the transferred items, as uploaded to the cloud for its purge. */
    public JSONArray getPurgeTracking() {
        JSONArray paths = new JSONArray();
        Cursor c = database().query("items", new String[] {"path"}, "status = ?", new String[] {TRANSFERRED},
                null, null, "_id");
        try {
            while (c.moveToNext()) {
                paths.put(c.getString(0));
            }
        } finally {
            c.close();
        }
        return paths;
    }
}
