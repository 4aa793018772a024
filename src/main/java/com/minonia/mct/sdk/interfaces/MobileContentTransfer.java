package com.minonia.mct.sdk.interfaces;

import android.content.Context;
import android.content.ServiceConnection;

import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.util.List;
import java.util.Map;

/**
 * The SDK as the app sees it: content scan, the inventory and category choice on the target, the
 * OTG scan and the transfer service. Implemented by Mct.
 */
public interface MobileContentTransfer {

    /**
     * Told when the transfer service is bound.
     */
    interface ServiceConnectionListener {

        void onServiceConnected(ServiceConnection connection, TransferServiceRemoteInterface service);
    }

    void initialize(Context context, Log log, Map<String, RemoteStorageManager> remoteStorageManagers,
                    FileOutputStreamFactory fileOutputStreamFactory, String basePath, RoutersList routersList,
                    boolean aggregatedContacts, boolean includeLegacy, List<String> excludedCategories);

    void connectService(Context context, ServiceConnectionListener listener);

    /**
     * Scan progress in percent.
     */
    int getProgress();

    /**
     * Whether an OTG device is attached.
     */
    boolean isConnected();

    /**
     * Starts the scan of the OTG device's media.
     */
    void disconnect();

    /**
     * Waits for the OTG media scan; true when media was found.
     */
    boolean isRunning();

    void setUserId(String userId);

    /**
     * The inventory of "p2p" (this phone's content) or "cloud".
     */
    ItemCollection getItemCollection(String tag, ContentProgress contentProgress);

    void reset();

    /**
     * Selects or deselects a category of the inventory on the target.
     */
    void setCategorySelected(String category, boolean selected, int timespan);

    List<TransferableCategory> getTransferableCategories(int timespan, boolean z);

    Map<String, Item> getItems();

    List<ItemCategory> getCategories();

    List<ItemCategory> getSelectedCategories();

    Map<String, List<Item>> getItemsByCategory();

    int getItemCount();

    /**
     * The items whose transfer failed, by category.
     */
    Map<String, List<Item>> getFailedItemLists();

    Map<String, Item> getFailedItemMap();

    int getFailedItemsCount();

    UsageInfo getUsageInfo(String tag) throws RemoteStorageManager.RemoteStorageManagerException;

    DataCollection getDataCollection(ContentProgress contentProgress);

    /**
     * Forgets the configured Wi-Fi networks that are on the white list.
     */
    void cancel();

    /**
     * Removes a category from the target's inventory.
     */
    void setTargetPath(String category);
}
