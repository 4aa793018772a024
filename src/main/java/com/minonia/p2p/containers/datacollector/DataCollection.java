/*
 * Holds one phone's data collection: its own values fill the columns named in COLUMNS, and one
 * record or list serves each uploaded table. toJson writes everything under fixed keys, from
 * "collection" through "pages", and the JSONObject constructor reads the same set of keys back, so
 * the two must change together. Additional values, errors and pages change through synchronized
 * methods, and toJson holds the same locks while copying them. The received collection of the
 * other phone is kept apart in remoteCollection and is never serialized.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * One phone's data collection: its own values (role, transfer, session) and its tables. The
 * source sends its collection to the target as JSON; the target keeps it as its remote collection
 * and uploads both together (MergedCollection).
 */
public class DataCollection extends Base {

    /**
     * Each name picks a value from this record's own map. role, opco, app_id, target_name and
     * transfer_id come from the setters below, session_id comes from Base.setSessionId, and
     * MergedCollection.prepare copies the source's transfer_id into both halves.
     */
    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("transfer_id", "string"),
            new DcColumnInfo("session_id", "string"),
            new DcColumnInfo("role", "string"),
            new DcColumnInfo("opco", "string"),
            new DcColumnInfo("app_id", "string"),
            new DcColumnInfo("target_name", "string")
    };

    /** Whether the feedback table is uploaded. */
    public static boolean FEEDBACK_ENABLED = true;

    /** Set when the transfer runs over the USB cable; the OTG table is uploaded only then. */
    public static boolean otgTransfer;

    /**
     * These objects are final and are filled in place, both by the JSON constructor and by
     * callers, so references returned by the getters stay valid for the collection's life.
     */
    private final Account account = new Account();
    private final Application application = new Application();
    private final Device device = new Device();
    private final Networking networking = new Networking();
    private final FunctionalDuration functionalDuration = new FunctionalDuration();
    private final Feedback feedback = new Feedback();
    private final OTG otg = new OTG();
    private final NPValues npValues = new NPValues();
    private final Contents contents = new Contents();
    private final Errors errors = new Errors();
    private final Pages pages = new Pages();

    /** The other phone's collection, as received; not part of the JSON form. */
    private DataCollection remoteCollection;

    public DataCollection() {
    }

    /**
     * Every key is read with a get method, so JSON lacking any key written by toJson throws
     * JSONException and no object is returned. remoteCollection stays null, and each page's
     * shownAt stays 0.
     */
    public DataCollection(JSONObject json) throws JSONException {
        read(json.getJSONObject("collection"));
        account.read(json.getJSONObject("account"));
        application.read(json.getJSONObject("application"));
        device.read(json.getJSONObject("device"));
        networking.read(json.getJSONObject("networking"));
        functionalDuration.read(json.getJSONObject("functional_duration"));
        feedback.read(json.getJSONObject("feedback"));
        otg.read(json.getJSONObject("otg"));
        // Goes through putAdditionalValue so the map is filled under the NPValues lock, just as in
        // normal use.
        JSONObject additional = json.getJSONObject("additional");
        for (Iterator<String> names = additional.keys(); names.hasNext(); ) {
            String name = names.next();
            npValues.putAdditionalValue(name, additional.getString(name));
        }
        JSONArray contentArray = json.getJSONArray("contents");
        for (int i = 0; i < contentArray.length(); i++) {
            Content content = new Content();
            content.read(contentArray.getJSONObject(i));
            contents.getContentList().add(content);
        }
        // JSON keys are text, so each code is turned back into an Integer. For example, {"202":3}
        // restores code 202 with a count of 3. A key that is not a decimal number makes
        // Integer.valueOf throw NumberFormatException, not JSONException.
        JSONObject errorCounts = json.getJSONObject("errors");
        for (Iterator<String> codes = errorCounts.keys(); codes.hasNext(); ) {
            String code = codes.next();
            errors.getErrorMap().put(Integer.valueOf(code), errorCounts.getInt(code));
        }
        // toJson nests each page as {"page": record, "interactions": [...]}, so the record and its
        // actions are read separately. pages.page creates the page the first time its name
        // appears.
        JSONObject pageObjects = json.getJSONObject("pages");
        for (Iterator<String> names = pageObjects.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject pageObject = pageObjects.getJSONObject(name);
            Page page = pages.page(name);
            page.read(pageObject.getJSONObject("page"));
            JSONArray interactions = pageObject.getJSONArray("interactions");
            for (int i = 0; i < interactions.length(); i++) {
                PageInteraction interaction = new PageInteraction();
                interaction.read(interactions.getJSONObject(i));
                page.getInteractions().add(interaction);
            }
        }
    }

    /**
     * The synchronized blocks lock the same objects whose synchronized methods change them, so no
     * counter moves while it is copied. The contents list has no such lock. JSONObject(Map) copies
     * the entries as it is built, so holding the lock for that call alone is enough.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("collection", json());
        json.put("account", account.json());
        json.put("application", application.json());
        json.put("device", device.json());
        json.put("networking", networking.json());
        json.put("functional_duration", functionalDuration.json());
        json.put("feedback", feedback.json());
        json.put("otg", otg.json());
        synchronized (npValues) {
            json.put("additional", new JSONObject(npValues.values));
        }
        JSONArray contentArray = new JSONArray();
        for (Content content : contents.getContentList()) {
            contentArray.put(content.json());
        }
        json.put("contents", contentArray);
        JSONObject errorCounts = new JSONObject();
        synchronized (errors) {
            // Integer keys become string keys. For example, code 213 met twice is written as
            // "213": 2.
            for (Map.Entry<Integer, Integer> error : errors.getErrorMap().entrySet()) {
                errorCounts.put(String.valueOf(error.getKey()), error.getValue());
            }
        }
        json.put("errors", errorCounts);
        JSONObject pageObjects = new JSONObject();
        synchronized (pages) {
            for (Map.Entry<String, Page> entry : pages.getPageMap().entrySet()) {
                JSONArray interactions = new JSONArray();
                for (PageInteraction interaction : entry.getValue().getInteractions()) {
                    interactions.put(interaction.json());
                }
                JSONObject pageObject = new JSONObject();
                pageObject.put("page", entry.getValue().json());
                pageObject.put("interactions", interactions);
                pageObjects.put(entry.getKey(), pageObject);
            }
        }
        json.put("pages", pageObjects);
        return json;
    }

    /**
     * Each setter stores its value under the name listed in COLUMNS, and that name is how
     * DcInterpreter.baseToRow finds it for the upload row.
     */
    public void setRole(String role) {
        put("role", role);
    }

    public void setOpco(String opco) {
        put("opco", opco);
    }

    public void setAppId(String appId) {
        put("app_id", appId);
    }

    public void setTargetName(String targetName) {
        put("target_name", targetName);
    }

    public void setTransferId(String transferId) {
        put("transfer_id", transferId);
    }

    public DataCollection getRemoteCollection() {
        return remoteCollection;
    }

    /**
     * Not part of the JSON form: it exists only on the phone that received it, where
     * MergedCollection takes it as the source half.
     */
    public void setRemoteCollection(DataCollection remoteCollection) {
        this.remoteCollection = remoteCollection;
    }

    public Account getAccount() {
        return account;
    }

    public Application getApplication() {
        return application;
    }

    public Device getDevice() {
        return device;
    }

    public Networking getNetworking() {
        return networking;
    }

    public FunctionalDuration getFunctionalDuration() {
        return functionalDuration;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public OTG getOtg() {
        return otg;
    }

    public NPValues getNpValues() {
        return npValues;
    }

    public Contents getContents() {
        return contents;
    }

    public Errors getErrors() {
        return errors;
    }

    public Pages getPages() {
        return pages;
    }
}
