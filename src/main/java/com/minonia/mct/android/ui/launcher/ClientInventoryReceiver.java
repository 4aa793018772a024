/*
 * Runs an inventory scan of the device's content categories and feeds the results into
 * ClientInventoryDataSet. startInventory seeds a placeholder selection for each category, starts a
 * watchdog timer and registers two broadcast receivers. Partial progress arrives as an encoded
 * string, and full-inventory events arrive as numbered events in a Bundle. Both receivers set the
 * volatile progressReceived flag, which the timer thread polls, and the timer broadcasts a CANCEL
 * user action if no progress arrives in time. stopInventory cancels the timer and unregisters both
 * receivers, so it expects startInventory to have registered them on the same context.
 */
package com.minonia.mct.android.ui.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.ui.adapters.MctSelection$SelectionType;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single shared instance created lazily by getInstance; the Context from the first call is kept
 * and used for every receiver registration, broadcast, permission check and label lookup.
 */
public class ClientInventoryReceiver
{
    static String logTag = "ClientInventoryReceiver";
    static Log log = new LogImpl();
    
    private static ClientInventoryReceiver instance = null;
    
    private boolean inventoryComplete = false;
    Context context = null;
    
    /**
     * The watchdog timer currently running, or null; it is cleared either by stopProgressTimer or
     * by the timer's own task through stopTimer.
     */
    private volatile Timer progressTimer;
    /**
     * Handles content-progress broadcasts; an intent counts as progress only if it carries the
     * percentage extra, while the data itself is read from the separate "partial-inventory" extra,
     * which may be absent and then yields null.
     */
    private BroadcastReceiver partialInventoryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            log.debug(logTag, "mPartialInventoryDataReceiver.onReceive()");
            
            if (intent != null && intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA"))
            {
                progressReceived = true;
                String encodedCSVPartialInventory = intent.getStringExtra("partial-inventory");
                populatePartialInventory(encodedCSVPartialInventory);
            }
        }
    };
    
    /**
     * Dispatches on MCT_EVENT_ID: 22 and 23 go to handleFullInventoryEvent, and 30 passes the
     * out-of-space description to the data set. Any other ID, including a missing one (getInt then
     * returns 0), is ignored and does not count as progress, so the watchdog keeps running.
     */
    private BroadcastReceiver fullInventoryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            log.debug(logTag, "mFullInventoryDataReceiver.onReceive()");
            if(intent != null)
            {
                Bundle inventoryBundle = intent.getExtras();
                if(inventoryBundle != null)
                {
                    int eventID = inventoryBundle.getInt("MCT_EVENT_ID");
                    switch(eventID)
                    {
                        case 22:
                        case 23:
                            progressReceived = true;
                            handleFullInventoryEvent(eventID, inventoryBundle);
                            break;
                        case 30:
                            progressReceived = true;
                            log.debug(logTag, "Received MCT_EVENT_ID_NOT_ENOUGH_SPACE");
                            String extraInfo = inventoryBundle.getString("MCT_EVENT_ID_DSC");
                            ClientInventoryDataSet.getInstance().onNotEnoughSpace(extraInfo);
                            break;
                    }
                }
            }
        }
    };
    /**
     * Polling period of the watchdog; with 1000 ms polling and a 30000 ms timeout, the cancel
     * fires on the first tick after 30 seconds have elapsed, roughly 30 to 31 seconds after start.
     */
    private int timerIntervalMillis = 1000;
    int progressTimeoutMillis = 30000;
    /**
     * Written on the thread delivering broadcasts and read on the Timer thread, hence volatile.
     */
    volatile boolean progressReceived = false;

    /**
     * Parses entries such as "sms.sync:3:1;mms.sync:2:0;photos.sync:10:1". In that example, the
     * message parts are summed into messages.sync with count 5, and it stays scanning because sms
     * reports state 1. photos.sync gets count 10 and stays scanning. Only keys already present in
     * the data set's selections are updated; unknown names are dropped.
     */
    private void populatePartialInventory(String encodedPartialInventory)
    {
        log.debug(logTag, "populatePartialInventory(): " + encodedPartialInventory);
        
        try
        {
            // Selections are fetched first and mutated in place, then handed back through
            // updateSelections so the data set sees the changed objects.
            HashMap<String, MctSelection> mctSelections = ClientInventoryDataSet.getInstance().getSelections();
            
            if (encodedPartialInventory != null && !encodedPartialInventory.isEmpty())
            {
                HashMap<String, MctSelection> tempMap = new HashMap<String, MctSelection>();
               
                // Splits on ';' and trims surrounding whitespace; trailing empty pieces are
                // discarded by split.
                String[] parsedData = encodedPartialInventory.split("\\s*;\\s*");
                List<String> parsedPartialInventory = Arrays.asList(parsedData);
                
                int count = 0;
                if (parsedPartialInventory != null)
                {
                    count = parsedPartialInventory.size();
                }
                
                /**
                 * The partial inventory data consists of entries separated by ';',
                 * each entry being category name, item count and scan state separated by ':'
                 */
                boolean smsState = false;
                boolean mmsState = false;
                boolean mmsAttachmentState = false;
                int messagesTotalCount = 0;
                for (int i = 0; i < count; i++)
                {
                    String[] parsedCategory = parsedPartialInventory.get(i).split("\\s*:\\s*");
                    List<String> categoryInfo = Arrays.asList(parsedCategory);
                    
                    // Entries without exactly three fields are skipped silently.
                    if (categoryInfo.size() == 3)
                    {
                        String categoryName = categoryInfo.get(0);
                        String countStr = categoryInfo.get(1); 
                        // A non-numeric count throws here, and the outer catch then abandons the
                        // whole update, including entries already collected in tempMap.
                        Integer categoryCount = Integer.parseInt(countStr);
                        
                        String stateStr = categoryInfo.get(2);
                        // The value from split is never null, so scanning is true only when the
                        // third field is exactly "1"; any other value means the category has
                        // finished.
                        boolean scanState = true;
                        if(stateStr != null)
                        {
                            scanState = stateStr.contentEquals("1");
                        }
                        log.debug(logTag, "Category Name: " + categoryName + "; Count: " + categoryCount + "; Scan State: " + scanState);
                        // The three message sub-categories never get selections of their own;
                        // their counts are summed and their scanning flags OR-ed into
                        // messages.sync below.
                        if(categoryName.equals("sms.sync"))
                        {
                            messagesTotalCount += categoryCount;
                            if (scanState)
                            {
                                smsState = true;
                            }
                        }
                        else if(categoryName.equals("mms.sync"))
                        {
                            messagesTotalCount += categoryCount;
                            if (scanState)
                            {
                                mmsState = true;
                            }
                        } 
                        else if(categoryName.equals("mms.sync.attachments"))
                        {
                            messagesTotalCount += categoryCount;
                            if (scanState)
                            {
                                mmsAttachmentState = true;
                            }
                        }
                        if(!categoryName.equals("sms.sync") && !categoryName.equals("mms.sync") && !categoryName.equals("mms.sync.attachments") )
                        {
                            // Categories not seeded by startInventory have no selection and are
                            // ignored.
                            MctSelection selection = mctSelections.get(categoryName);
                            
                            if (selection != null)
                            {
                                // Filter out contacts.sync.nonTransferrable from partial inventory and handle permissions
                                if (!categoryName.equals("contacts.sync.nonTransferrable") &&
                                   hasPermission(categoryName))
                                {
                                    selection.setCount(Integer.parseInt(countStr));
                                    if(scanState)
                                    {
                                        selection.setScanning(true);
                                    }
                                    else
                                    {
                                        selection.setScanning(false);
                                        // A finished category is marked PENDING until the complete
                                        // event (23) sets its checked state.
                                        selection.setSelectionType(MctSelection$SelectionType.PENDING);
                                    }
                                    tempMap.put(categoryName, selection);
                                }
                                
                            }
                        }
                    }
                }
                // messages.sync is updated on every parsed string, even one with no message
                // entries. For example, "photos.sync:10:1" sets its count to 0, stops its scanning
                // and marks it PENDING.
                if(hasPermission("messages.sync"))
                {
                    MctSelection selection = mctSelections.get("messages.sync");
                    if (selection != null)
                    {
                        
                        selection.setCount(messagesTotalCount);
                        if(smsState || mmsState || mmsAttachmentState)
                        {
                            selection.setScanning(true);
                        }
                        else
                        {
                            selection.setScanning(false);
                            selection.setSelectionType(MctSelection$SelectionType.PENDING);
                        }
                        tempMap.put("messages.sync", selection);
                    }
                }
                // The data set is only notified when at least one selection changed.
                if(tempMap.size() > 0)
                {
                    ClientInventoryDataSet.getInstance().updateSelections(tempMap);
                }
                tempMap.clear();
            }
        }
        catch (Exception e)
        {
            // Any failure is logged at debug level and swallowed, so the receiver never sees it.
            log.debug(logTag, "Exception in populatePartialInventory(): " + e.toString());
        }
    }

    private ClientInventoryReceiver(Context context)
    {
        this.context = context;
        // Enables the shared static logger for every user of this class.
        log.setEnabled(true);
    }
    
    /**
     * The context argument is ignored once the instance exists.
     */
    public static ClientInventoryReceiver getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ClientInventoryReceiver(context);
        }
        return instance;
    }
    
    /**
     * Zero-count NOT_FOUND selection marked as scanning; callers switch its state where a category
     * needs something else.
     */
    private MctSelection createScanningSelection(final String categoryName)
    {
        MctSelection selection = new MctSelection(
            categoryName,
            getCategoryLabel(categoryName),
            0,
            0,
            MctSelection$SelectionType.NOT_FOUND);
        selection.setScanning(true);
        
        return selection;
    }
    
    /**
     * Order matters: the watchdog starts first, then placeholders are pushed, then the receivers
     * are registered, so any incoming progress finds the seeded keys that populatePartialInventory
     * requires.
     */
    public final void startInventory()
    {
        try
        {
            log.debug(logTag, "startInventoryProgressTimer()");
            
            // Setup timer to check progress on inventory scan
            // In case we don't receive any status updates in a certain amount of
            // time, broadcast a cancel user action
            stopProgressTimer();
            progressReceived = false;
            // Kept in a local so that the task cancels its own timer rather than whatever
            // progressTimer holds later.
            final Timer timer = new Timer();
            progressTimer = timer;
            timer.schedule(new TimerTask()
            {  
                // Captured when the task is built, just before scheduling with zero delay, so the
                // timeout counts from the start call.
                long startTime = System.currentTimeMillis();
                @Override
                public void run()
                {  
                    // The first progress of any kind ends the watchdog for good; later silence no
                    // longer triggers a cancel.
                    if(progressReceived) 
                    {
                        log.debug(logTag, "isInventoryStarted stop timer");
                        stopTimer(timer);
                    }
                    else if(System.currentTimeMillis() - startTime > progressTimeoutMillis)
                    {
                        log.debug(logTag, "Inventory progress is not received");
                        // Asks for the operation to be cancelled; the timer is then stopped, so
                        // this broadcast is sent at most once per run.
                        Intent intent = new Intent("com.minonia.mct.sntUserAction");
                        intent.putExtra("USER_ACTION", "CANCEL");
                        context.sendBroadcast(intent);
                        stopTimer(timer);
                    }
                }  
            }, 0, timerIntervalMillis ); 
        }
        catch (Exception e)
        {
            log.error(logTag, "startWifiConnectionTimer: " + e.toString());
        }
        
        // Every category is seeded so that it shows up, usually as scanning, before any broadcast
        // arrives.
        HashMap<String, MctSelection> tempInventoryData = new HashMap<>();
        MctSelection contactsSelection;
        if (hasPermission("contacts.sync"))
        {
            contactsSelection = createScanningSelection("contacts.sync");
        }
        else
        {
            // Without permission, the category is shown as NON_TRANSFERABLE and not scanning, and
            // later updates skip it because hasPermission still fails.
            contactsSelection = new MctSelection(
                "contacts.sync",
                getCategoryLabel("contacts.sync"),
                0,
                0,
                MctSelection$SelectionType.NON_TRANSFERABLE);
            contactsSelection.setScanning(false);
        }
        tempInventoryData.put("contacts.sync", contactsSelection);
        
        // Built through the scanning helper, then switched to a non-scanning INFO entry.
        MctSelection nonTransferrableContactsSelection = createScanningSelection("contacts.sync.nonTransferrable");
        nonTransferrableContactsSelection.setScanning(false);
        nonTransferrableContactsSelection.setSelectionType(MctSelection$SelectionType.INFO);
        tempInventoryData.put("contacts.sync.nonTransferrable", nonTransferrableContactsSelection);
        
        MctSelection messagesSelection;
        if (hasPermission("messages.sync"))
        {
            messagesSelection = createScanningSelection("messages.sync");
        }
        else
        {
            messagesSelection = new MctSelection(
                "messages.sync",
                getCategoryLabel("messages.sync"),
                0,
                0,
                MctSelection$SelectionType.NON_TRANSFERABLE);
            messagesSelection.setScanning(false);
        }
        tempInventoryData.put("messages.sync", messagesSelection);
        
        MctSelection callLogsSelection;
        if (hasPermission("calllogs.sync"))
        {
            callLogsSelection = createScanningSelection("calllogs.sync");
        }
        else
        {
            callLogsSelection = new MctSelection(
                "calllogs.sync",
                getCategoryLabel("calllogs.sync"),
                0,
                0,
                MctSelection$SelectionType.NON_TRANSFERABLE);
            callLogsSelection.setScanning(false);
        }
        tempInventoryData.put("calllogs.sync", callLogsSelection);

        // No permission checking is required for photos, videos, music and documents
        MctSelection photosSelection = createScanningSelection("photos.sync");
        tempInventoryData.put("photos.sync", photosSelection);
        
        MctSelection videosSelection = createScanningSelection("videos.sync");
        tempInventoryData.put("videos.sync", videosSelection);
        
        MctSelection musicSelection = createScanningSelection("music.sync");
        tempInventoryData.put("music.sync", musicSelection);
        
        MctSelection documentSelection = createScanningSelection("document.sync");
        tempInventoryData.put("document.sync", documentSelection);
        
        // Pushed before the receivers are registered; see the ordering note on startInventory.
        ClientInventoryDataSet.getInstance().updateSelections(tempInventoryData);

        context.registerReceiver(partialInventoryReceiver, new IntentFilter("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS"));
        context.registerReceiver(fullInventoryReceiver, new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
    }
    
    /**
     * Unregistering receivers that were never registered makes Android throw, so this should only
     * follow startInventory.
     */
    public final void stopInventory()
    {
        stopProgressTimer();
        context.unregisterReceiver(partialInventoryReceiver);
        context.unregisterReceiver(fullInventoryReceiver);
    }
    
    /**
     * Event 22 replaces one category's selection with a fresh one built from the bundle, and event
     * 23 finalises all selections. Absent bundle keys leave the defaults: name "", count 0, size 0
     * and eta "". Other event values do nothing.
     */
    public final void handleFullInventoryEvent(int event, Bundle inventoryBundle)
    {
        log.debug(logTag, "populateFullInventory()");
        
        try
        {
           if(event == 22)
            {
                log.debug(logTag, "populateFullInventory." + "MCT_EVENT_ID_INVENTORY_PROGRESS");
                
                int count = 0;
                String name = "";
                String eta = "";
                long size = 0;
                
                if (inventoryBundle.containsKey("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY"))
                {
                    count = inventoryBundle.getInt("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY");
                }
                
                if (inventoryBundle.containsKey("MCT_EVENT_CURRENT_CATEGORY"))
                {
                    name = inventoryBundle.getString("MCT_EVENT_CURRENT_CATEGORY");
                }
                
                if (inventoryBundle.containsKey("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY"))
                {
                    size = inventoryBundle.getLong("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY");
                    log.debug(logTag, "Total Bytes: " + size);
                }
                
                if (inventoryBundle.containsKey("MCT_EVENT_ETA"))
                {
                    eta = inventoryBundle.getString("MCT_EVENT_ETA");
                    log.debug(logTag, "ETA: " + eta);
                }
                MctSelection selectionItems;
                // The non-transferable contacts entry is rebuilt as NON_TRANSFERABLE with a zero
                // count, whatever the bundle carries.
                if(name.equalsIgnoreCase("contacts.sync.nonTransferrable"))
                {
                    selectionItems = new MctSelection(
                        name, 
                        getCategoryLabel(name), 
                        0,
                        MctSelection$SelectionType.NON_TRANSFERABLE);
                }
                else
                {
                    selectionItems = new MctSelection(name,
                                                getCategoryLabel(name),
                                                count,
                                                0,
                                                size,
                                                true,
                                                0,
                                                eta);
                }
                // Categories outside the three checked in hasPermission, including the empty name,
                // always pass here.
                if(hasPermission(name))
                {
                    ClientInventoryDataSet.getInstance().updateSelection(name, selectionItems);
                }
                log.debug(logTag, "MCT_EVENT_ID_INVENTORY_PROGRESS - " + "Name: " + name + "; Total Files: " + count + "; Total Size: " + size);
            }
            else if(event == 23)
            {
                log.debug(logTag, "populateFullInventory." + "MCT_EVENT_ID_INVENTORY_COMPLETE");
                HashMap<String, MctSelection> finalSelections = new HashMap<String, MctSelection>();
                // Every permitted selection other than the non-transferable contacts entry stops
                // scanning and is checked only if it found items. For example, photos with count
                // 10 become checked and music with count 0 stays unchecked; denied categories are
                // left untouched.
                inventoryComplete = true;
                
                HashMap<String, MctSelection> mctSelections = ClientInventoryDataSet.getInstance().getSelections();
                for (Map.Entry<String, MctSelection> mapEntry : mctSelections.entrySet())
                {
                    MctSelection selection = mapEntry.getValue();
                    if(!selection.getKey().equalsIgnoreCase("contacts.sync.nonTransferrable") && hasPermission(selection.getKey()) )
                    {
                        boolean isChecked = selection.getCount() > 0;
                        selection.setChecked(isChecked);
                        selection.setScanning(false);
                        finalSelections.put(mapEntry.getKey(), selection);
                    }
                }
                if(finalSelections.size() > 0)
                {
                    ClientInventoryDataSet.getInstance().updateSelections(finalSelections); 
                }
                finalSelections.clear();
            }
        }
        catch (Exception e)
        {
            log.debug(logTag, "Exception in populateFullInventory(): " + e.toString());
        }
    }
    
    /*
     * Below API level 23 permissions are granted at install time.
     */
    final boolean hasPermission(String category)
    {
        // Only contacts, messages and call logs are checked; every other string, including unknown
        // ones, is permitted. Messages need both SEND_SMS and RECEIVE_SMS, and any exception
        // counts as denied.
        log.debug(logTag, "hasPermission() - " + category);
        boolean isPermitted = true;
        try 
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
              return isPermitted;
            }
            switch (category)
            {
                case "contacts.sync":
                    if (context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                    {
                        isPermitted = false;
                    }
                    break;
                case "messages.sync":
                    if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
                    {
                        isPermitted = false;
                    }
                    break;
                case "calllogs.sync":
                    if (context.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                    {
                        isPermitted = false;
                    }
                    break;
                default:
                    break;
            }
          
        }
        catch (Exception e)
        {
            log.debug(logTag, "Exception in hasPermission(): " + e.toString());
            isPermitted = false;
        }
        
        log.debug(logTag, "hasPermission() - " + category + "Permission Granted: " + isPermitted);
        return isPermitted;
    }
    
    private String getCategoryLabel(String key)
    {
        // Unknown keys return the literal "INVALID_KEY"; the message sub-keys all share the
        // messages label, and a null key throws.
        String label = "INVALID_KEY";
        if (key.equals("messages.sync") || key.equals("sms.sync") || key.equals("mms.sync") || key.equals("mms.sync.attachments"))
        {
            label = context.getString(R.string.category_messages);
        } 
        else if (key.equals("contacts.sync"))
        {
            label = context.getString(R.string.category_contacts);
        }
        else if (key.equals("calllogs.sync"))
        {
            label = context.getString(R.string.category_call_logs);
        }
        else if (key.equals("photos.sync"))
        {
            label = context.getString(R.string.category_photos);
        }
        else if (key.equals("videos.sync"))
        {
            label = context.getString(R.string.category_videos);
        }
        else if (key.equals("music.sync"))
        {
            label = context.getString(R.string.category_music);
        }
        else if (key.equals("document.sync"))
        {
            label = context.getString(R.string.category_documents);
        }
        else if (key.equals("contacts.sync.nonTransferrable"))
        {
            label = context.getString(R.string.category_contacts_non_transferable);
        }

        return label;
    }
    
    /**
     * Synchronized with stopTimer so that clearing the field cannot interleave between the
     * caller's thread and the Timer thread.
     */
    final synchronized void stopProgressTimer()
    {
        try
        {
            log.debug(logTag, "stopInventoryProgressTimer()");
            if(progressTimer != null)
            {
                progressTimer.cancel();
                progressTimer = null;  
            }
        }
        catch(Exception e)
        {
            log.error(logTag, "stopInventoryProgressTimer: " + e.toString() );
        }
    }

    /**
     * Clears the field only if it still refers to this timer, so a newer watchdog started by
     * startInventory is not lost when an old task stops itself.
     */
    private synchronized void stopTimer(Timer timer)
    {
        timer.cancel();
        if(progressTimer == timer)
        {
            progressTimer = null;
        }
    }
}
