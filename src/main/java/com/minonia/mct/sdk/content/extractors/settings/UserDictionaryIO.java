package com.minonia.mct.sdk.content.extractors.settings;

import android.content.Context;
import android.provider.UserDictionary;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Adds received words ("userdictionary" category: objects with "word", and optionally
 * "frequency", "shortcut" and "locale") to the phone's user dictionary.
 */
public class UserDictionaryIO {

    private final Context context;
    private final JSONArray dictionary;

    public UserDictionaryIO(Context context, JSONArray dictionary) {
        this.context = context;
        this.dictionary = dictionary;
    }

    /**
     * Reports each word as progress and the number of words on completion. A word without a
     * locale is added for all locales.
     */
    public final void restore(ContentProgress progress) {
        int count = dictionary.length();
        for (int i = 0; i < count; i++) {
            JSONObject word = dictionary.optJSONObject(i);
            String locale = word.optString("locale", null);
            UserDictionary.Words.addWord(context, word.optString("word"), word.optInt("frequency", 250),
                    word.optString("shortcut", null), locale == null ? null : Locale.forLanguageTag(locale));
            progress.onCategoryProgress("userdictionary", new ProgressInfo(i + 1, count));
        }
        progress.onCategoryComplete("userdictionary", count);
    }
}
