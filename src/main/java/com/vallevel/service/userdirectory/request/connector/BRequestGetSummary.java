/*
 * Reads a storage summary from the server and rewrites the Storage table of the user directory
 * provider. startElement records which known tag is open in _current, dataElement parses that
 * tag's text into the matching long field, and endElement clears _current again. saveResponse then
 * builds one batch that deletes every Storage row and inserts one row per storage type. Each row
 * holds the server's available space plus a count and an occupied space taken from, or summed
 * from, those fields. The response result is "true" or "false", depending on whether usedSpace is
 * positive.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryProvider;
import com.vallevel.service.userdirectory.UserDirectoryTables;

import java.util.ArrayList;
import java.util.Map;

public class BRequestGetSummary extends BAbstractRequestXmlConnector {

    /**
     * All counters and sizes start at 0, so any tag missing from the response is written as 0.
     */
    private long audioNb; // Audiofile number
    private long audioUsedSpace; // Audiofile Occupied space
    private long videoNb; // Videofile number
    private long videoUsedSpace; // Videofile Occupied space
    private long imageNb; // Photofile number
    private long imageUsedSpace; // Photofile Occupied space
    private long contactNb; // Contacts number
    /**
     * Only the differences between these pairs are stored, in the two contact rows; contactNb is
     * used only in the overall total.
     */
    private long contactCombinedNb;
    private long contactInTrashNb;
    private long contactNoAccountNb;
    private long contactNoAccountInTrashNb;
    private long calllogNb; // Call log number
    private long smsNb; // SMS number
    private long mmsNb;
    private long eventNb; // Calendar entries number
    private long docUsedSpace; // Document Occupied space

    /**
     * Used both for the overall row's occupied space and for the final result.
     */
    private long usedSpace; // Occupied space
    /**
     * Copied unchanged into every row that saveResponse inserts.
     */
    private long availableSpace;
    private long multimediaUsedSpace;
    private long trashUsedSpace;

    @Override
    public String getSuffixUrl() {
        return null;
    }

    @Override
    public void getRequestParameters(Map<String, String> params) {
        // The detail parameter asks to send detailed information.
        params.put("detail", "true");
    }

    @Override
    public void startElement(String a_QName, Map<String, String> a_AttributesMap) {
        if (!TextUtils.isEmpty(a_QName)) {
            // An HTML page instead of the expected XML is flagged as error type 1.
            if (a_QName.equalsIgnoreCase("html")) {
                _errorType = 1;
            } else if ("audioNb".equalsIgnoreCase(a_QName)) {
                _current = "audioNb";
            } else if ("calllogNb".equalsIgnoreCase(a_QName)) {
                _current = "calllogNb";
            } else if ("contactNb".equalsIgnoreCase(a_QName)) {
                _current = "contactNb";
            } else if ("contactCombinedNb".equalsIgnoreCase(a_QName)) {
                _current = "contactCombinedNb";
            } else if ("contactInTrashNb".equalsIgnoreCase(a_QName)) {
                _current = "contactInTrashNb";
            } else if ("contactNoAccountNb".equalsIgnoreCase(a_QName)) {
                _current = "contactNoAccountNb";
            } else if ("contactNoAccountInTrashNb".equalsIgnoreCase(a_QName)) {
                _current = "contactNoAccountInTrashNb";
            } else if ("eventNb".equalsIgnoreCase(a_QName)) {
                _current = "eventNb";
            } else if ("imageNb".equalsIgnoreCase(a_QName)) {
                _current = "imageNb";
            } else if ("mmsNb".equalsIgnoreCase(a_QName)) {
                _current = "mmsNb";
            } else if ("smsNb".equalsIgnoreCase(a_QName)) {
                _current = "smsNb";
            } else if ("videoNb".equalsIgnoreCase(a_QName)) {
                _current = "videoNb";
            } else if ("imageUsedSpace".equalsIgnoreCase(a_QName)) {
                _current = "imageUsedSpace";
            } else if ("audioUsedSpace".equalsIgnoreCase(a_QName)) {
                _current = "audioUsedSpace";
            } else if ("videoUsedSpace".equalsIgnoreCase(a_QName)) {
                _current = "videoUsedSpace";
            } else if ("availableSpace".equalsIgnoreCase(a_QName)) {
                _current = "availableSpace";
            } else if ("usedSpace".equalsIgnoreCase(a_QName)) {
                _current = "usedSpace";
            } else if ("docUsedSpace".equalsIgnoreCase(a_QName)) {
                _current = "docUsedSpace";
            } else if ("multimediaUsedSpace".equalsIgnoreCase(a_QName)) {
                _current = "multimediaUsedSpace";
            } else if ("trashUsedSpace".equalsIgnoreCase(a_QName)) {
                _current = "trashUsedSpace";
            }
        }
    }

    @Override
    public void endElement(String a_QName) {
        // Clearing _current stops the whitespace text between elements from reaching
        // Long.parseLong, which would throw on it.
        _current = null;

        if(LOCAL_DEBUG_ELEMENT)
            Log.d(CoreConfig.LOG_TAG, "BRequestGetSummary - endElement - current: " + a_QName);
    }

    @Override
    public void dataElement(String a_Data) {
        if(LOCAL_DEBUG_ELEMENT)
            Log.d(CoreConfig.LOG_TAG, "BRequestGetSummary - dataElement - current: " + _current + " - a_Data: " + a_Data);

        // The text must be a plain decimal integer; otherwise Long.parseLong throws
        // NumberFormatException, and nothing here catches it.
        if (!TextUtils.isEmpty(a_Data) && !TextUtils.isEmpty(_current)) {
            if (_current.equalsIgnoreCase("audioNb")) {
                audioNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("calllogNb")) {
                calllogNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("contactNb")) {
                contactNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("contactCombinedNb")) {
                contactCombinedNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("contactInTrashNb")) {
                contactInTrashNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("contactNoAccountNb")) {
                contactNoAccountNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("contactNoAccountInTrashNb")) {
                contactNoAccountInTrashNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("eventNb")) {
                eventNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("imageNb")) {
                imageNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("mmsNb")) {
                mmsNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("smsNb")) {
                smsNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("videoNb")) {
                videoNb = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("imageUsedSpace")) {
                imageUsedSpace = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("audioUsedSpace")) {
                audioUsedSpace = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("videoUsedSpace")) {
                videoUsedSpace = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("availableSpace")) {
                availableSpace = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("usedSpace")) {
                usedSpace = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("docUsedSpace")) {
                docUsedSpace = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("multimediaUsedSpace")) {
                multimediaUsedSpace = Long.parseLong(a_Data);
            } else if (_current.equalsIgnoreCase("trashUsedSpace")) {
                trashUsedSpace = Long.parseLong(a_Data);
            } else {
                Log.w(CoreConfig.LOG_TAG, "BRequestGetSummary - dataElement - unknown tag in xml file: " + _current);
            }
        }
    }

    @Override
    public String getServiceUrl() {
        String ret = null;

        // The first string parameter must already hold the complete URL; if it is empty the method
        // returns null.
        if(!TextUtils.isEmpty(_stringParameters[0])) {
            // parameter is the complete url.
            ret = _stringParameters[0];
        } else {
            Log.e(CoreConfig.LOG_TAG, "BRequestGetSummary - getServiceUrl - Error: No deviceagents url");
        }

        Log.d(CoreConfig.LOG_TAG, "BRequestGetSummary - getServiceUrl - url=" + ret);

        return ret;
    }

    @Override
    public void saveResponse() {
        Log.d(CoreConfig.LOG_TAG, "BRequestGetSummary - saveResponse");

        if(!checkError()) {
            Log.d(CoreConfig.LOG_TAG, "BRequestGetSummary - saveInDatabase");

            // let's remove previous data and then insert new one
            // now insert a list of operation
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
            // The delete has no selection, so it removes all Storage rows. Because it sits in the
            // same batch as the inserts, the table is replaced in a single applyBatch call.
            operationList.add(ContentProviderOperation.newDelete(UserDirectoryTables.Storage.CONTENT_URI).build());
            
            ContentValues cv = null;
            
            // The overall count adds eight per-type counts. For example, audio 3, call log 10,
            // contacts 5, events 2, images 4, MMS 1, SMS 20 and video 0 give 45.
            long number = audioNb + calllogNb + contactNb + eventNb + imageNb + mmsNb + smsNb + videoNb;
            
            // 2 => STORAGE_TYPE_ALL
            cv = new ContentValues(4);
            cv.put("type", 2);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", usedSpace);
            cv.put("number", number);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());

            // 16 => STORAGE_TYPE_MUSIC
            cv.clear();
            cv.put("type", 16);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", audioUsedSpace);
            cv.put("number", audioNb);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());
            
            // 32 => STORAGE_TYPE_IMAGE
            cv.clear();
            cv.put("type", 32);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", imageUsedSpace);
            cv.put("number", imageNb);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());

            // 64 => STORAGE_TYPE_VIDEO
            cv.clear();
            cv.put("type", 64);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", videoUsedSpace);
            cv.put("number", videoNb);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());

            // 4 => STORAGE_TYPE_CONTACT_WITH_ACCOUNT
            cv.clear();
            cv.put("type", 4);
            cv.put("availablespace", availableSpace);
            // Count-only types such as contacts, calendar, SMS, MMS and call log store 0 as
            // occupied space.
            cv.put("occupiedspace", 0);
            // Contacts in the trash are subtracted: for example, 120 combined minus 7 in the trash
            // stores 113. Nothing stops the result from going negative if the trash count is
            // larger.
            cv.put("number", contactCombinedNb - contactInTrashNb);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());
            
            // 8192 => STORAGE_TYPE_CONTACT_WITHOUT_ACCOUNT
            cv.clear();
            cv.put("type", 8192);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", 0);
            cv.put("number", contactNoAccountNb - contactNoAccountInTrashNb);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());
            
            // 8 => STORAGE_TYPE_CALENDAR
            cv.clear();
            cv.put("type", 8);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", 0);
            cv.put("number", eventNb);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());
            
            // 1024 => STORAGE_TYPE_SMS
            cv.clear();
            cv.put("type", 1024);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", 0);
            cv.put("number", smsNb);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());

            // 2048 => STORAGE_TYPE_MMS
            cv.clear();
            cv.put("type", 2048);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", 0);
            cv.put("number", mmsNb);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());

            // 4096 => STORAGE_TYPE_CALLLOG
            cv.clear();
            cv.put("type", 4096);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", 0);
            cv.put("number", calllogNb);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());

            // 256 => STORAGE_TYPE_DOCUMENT
            cv.clear();
            cv.put("type", 256);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", docUsedSpace);
            // The document row carries only space, with its count fixed at 0.
            cv.put("number", 0);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());
            
            // 512 => STORAGE_TYPE_MULTIMEDIA
            cv.clear();
            cv.put("type", 512);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", multimediaUsedSpace);
            // The multimedia count is recomputed as images plus videos (for example 4 + 0 = 4),
            // while its space comes straight from multimediaUsedSpace.
            number = imageNb + videoNb;
            cv.put("number", number);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());
            
            // 128 => STORAGE_TYPE_TRASH
            cv.clear();
            cv.put("type", 128);
            cv.put("availablespace", availableSpace);
            cv.put("occupiedspace", trashUsedSpace);
            // The trash row stores -1 instead of a count; only its occupied space comes from the
            // response.
            cv.put("number", -1);
            operationList.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(cv).build());
            
            if(!operationList.isEmpty()) {
                try {
                    // The delete is part of this batch, so a failed batch keeps the old rows; the
                    // failure is only logged.
                    ContentProviderResult[] results = _context.getContentResolver().applyBatch(UserDirectoryProvider.getProviderAuthorities(), operationList);
                    // A null result is reported only in debug builds.
                    if(results == null && CoreConfig.DEBUG) {
                        // an error occurs.
                        Log.d(CoreConfig.LOG_TAG, "BRequestGetSummary - saveInDatabase - Error during insertion in database.");
                    }
                } catch (RemoteException e) {
                    // Remote and operation failures are only logged; the response below is still
                    // set.
                    Log.e(CoreConfig.LOG_TAG, "BRequestGetSummary - saveInDatabase - RemoteException: " + e);
                } catch (OperationApplicationException e) {
                    Log.e(CoreConfig.LOG_TAG, "BRequestGetSummary - saveInDatabase - OperationApplicationException: " + e);
                }
            }

            // The result is the text "true" when usedSpace is above 0, so a usedSpace of 0 gives
            // "false". It is set whatever the batch outcome was.
            setResponse(0, String.valueOf(usedSpace>0), 0);
        }
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        Log.d(CoreConfig.LOG_TAG, "BRequestGetSummary - isBasicAuthenticationRequired return true");
        // Returning true asks the base connector to send basic authentication credentials.
        return true;
    }
}
