/*
 * Records the user's answers to the in-app feedback form, with the result, the app and schema
 * versions and an optional comment, uploaded as a row of MCTUserFeedback when
 * DataCollection.FEEDBACK_ENABLED is set.
 */
package com.minonia.p2p.containers.datacollector;

/** The user's answers to the in-app feedback form: table MCTUserFeedback. */
public class Feedback extends Base {

    /**
     * session_id is filled by Base.setSessionId, and survey_app_exit_time by put or read. Each
     * other column has a setter below, and the array order is the order of the row fields.
     */
    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("result", "string"),
            new DcColumnInfo("app_version", "string"),
            new DcColumnInfo("session_id", "string"),
            new DcColumnInfo("app_id", "string"),
            new DcColumnInfo("target", "string"),
            new DcColumnInfo("schema_version", "string"),
            new DcColumnInfo("answers", "string"),
            new DcColumnInfo("comment", "string"),
            new DcColumnInfo("survey_app_exit_time", "long")
    };

    /**
     * Like the other setters, this stores the value under its column name. A repeated call
     * replaces the value, since Base keeps one value per key.
     */
    public void setResult(String result) {
        put("result", result);
    }

    public void setAppVersion(String appVersion) {
        put("app_version", appVersion);
    }

    public void setAppId(String appId) {
        put("app_id", appId);
    }

    public void setTarget(String target) {
        put("target", target);
    }

    public void setSchemaVersion(String schemaVersion) {
        put("schema_version", schemaVersion);
    }

    public void setAnswers(String answers) {
        put("answers", answers);
    }

    public void setComment(String comment) {
        put("comment", comment);
    }
}
