package com.minonia.mct.sdk.content.transfer.utilities;

import android.os.Binder;
import android.os.RemoteException;

/**
 * What the app asks of the bound TransferService: the source's p2p server, the target's client
 * (pairing, inventory, transfer, status messages) and the settings they run with. Its Stub is the
 * service's binder; ServiceStub implements it.
 */
public interface TransferServiceRemoteInterface {

    void startBroadcast(int timeToLiveSeconds, String targetDeviceName, String tempUUID, String localIp, String switchName, int localPort) throws RemoteException;

    void setClientInActivityTimeOut(long timeout) throws RemoteException;

    boolean isFeedbackPending() throws RemoteException;

    void requestFeedbackScore() throws RemoteException;

    /** The source's data collection as JSON, "" when it can't be had. */
    String getDataCollection(int timeout) throws RemoteException;

    void setDataCollection(String json) throws RemoteException;

    boolean isTransferRunning() throws RemoteException;

    void startDiscovery(int timeToLiveSeconds, String targetDeviceName, String tempUUID, String localIp, String switchName, String callbackAction) throws RemoteException;

    void stopDiscovery() throws RemoteException;

    /** Starts the source's server on the port (0 for any); false when it can't listen. */
    boolean startServer(int port, boolean useEncryption) throws RemoteException;

    void stopServer() throws RemoteException;

    /** Prepares the client for the source at the address ("p2p"), or drops it ("cloud"). */
    void prepareTransfer(String engineTypeBasedOnDatasource, String targetIp, int targetPort, boolean useEncryption) throws RemoteException;

    /** Pairs with the prepared source by the PIN it shows: the PIN is the key the source is asked with. */
    void prepareTransfer(int timeout, String pin) throws RemoteException;

    /** The source answered the last PIN pairing. */
    boolean isTransferReady() throws RemoteException;

    /** Asks the source to show a PIN; the answer is broadcast on the action with extra "result". */
    void sendRequest(int timeout, String targetIP, String absoluteUri) throws RemoteException;

    void clearDatabase() throws RemoteException;

    boolean isInventoryComplete() throws RemoteException;

    boolean isTransferInProgress() throws RemoteException;

    void getInventory(int timeout, String targetUri, int targetPort, boolean useEncryption) throws RemoteException;

    void getItemsFromUserInventory(String itemCategoryName, int timeout, String targetIP, int targetPort, boolean encryption) throws RemoteException;

    boolean fetchSettings(int timeout) throws RemoteException;

    void setCategoryPosition(int category, int position) throws RemoteException;

    void sendClientSideDone(int timeout, String targetIP) throws RemoteException;

    boolean isClientSideDone() throws RemoteException;

    int getServerPort() throws RemoteException;

    String getServerIp() throws RemoteException;

    void removeItem(int timeout, String targetIP) throws RemoteException;

    /** The link speed measured before the transfer, bytes per second. */
    void setStatisticsBaseline(long baseline) throws RemoteException;

    long getStatisticsBaseline() throws RemoteException;

    /** Starts (or resumes) the transfer of the selected items into the path. */
    void startTransfer(String path, String remoteStorageType, String mediaType, int bufferLength, boolean encryption, boolean resumeMode) throws RemoteException;

    void cancelTransfer() throws RemoteException;

    void sendCancel() throws RemoteException;

    void sendAppExit() throws RemoteException;

    /** Tells the source the user has finished with the transfer. */
    void sendUserFinished() throws RemoteException;

    void pauseTransfer() throws RemoteException;

    long getTransferredBytes() throws RemoteException;

    /** Downloads size bytes from the source into the file, to time the link. */
    void ping(int size, String filePath) throws RemoteException;

    void setFolder(String folderName) throws RemoteException;

    void setClientName(String browsabilityType) throws RemoteException;

    boolean isClientConnected() throws RemoteException;

    void setLocalPort(int localPort) throws RemoteException;

    String getMySourceInfoJSONString() throws RemoteException;

    String getSourceInfoJSONString(int timeout) throws RemoteException;

    int getContactsCards(int timeout, String filePath) throws RemoteException;

    void setBrowserMode(int index, int browserMode) throws RemoteException;

    void setWifiSsid(String dataValue) throws RemoteException;

    void setWifiP2pId(String dataValue) throws RemoteException;

    String getWifiP2pId() throws RemoteException;

    void setWifiMacAddress(String dataValue) throws RemoteException;

    String getWifiSsid() throws RemoteException;

    String getWifiMacAddress() throws RemoteException;

    void setPeerDeviceName(String dataValue) throws RemoteException;

    String getPeerDeviceName() throws RemoteException;

    void setLocalVersion(String dataValue) throws RemoteException;

    String getLocalVersion() throws RemoteException;

    void setRemoteVersion(String dataValue) throws RemoteException;

    void setRemoteVersionAndOs(String version, String os) throws RemoteException;

    void setSecureMode(boolean value) throws RemoteException;

    boolean isSecureMode() throws RemoteException;

    /** The key agreed at pairing (from the PIN or the QR code). */
    void setEncryptionKey(String key) throws RemoteException;

    void setMaxInventoryAttempts(int value) throws RemoteException;

    void setInventoryRetryDelay(int value) throws RemoteException;

    int getMaxInventoryAttempts() throws RemoteException;

    int getInventoryRetryDelay() throws RemoteException;

    void setResumeEnabled(boolean value) throws RemoteException;

    /**
     * The service's binder; a caller in the same process casts it to the interface.
     */
    abstract class Stub extends Binder implements TransferServiceRemoteInterface {
    }
}
