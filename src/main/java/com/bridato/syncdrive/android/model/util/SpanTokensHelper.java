package com.bridato.syncdrive.android.model.util;

import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.CharacterStyle;
import android.widget.TextView;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper methods that apply <code>CharacterStyle</code> spans to the text enclosed between tokens,
 * removing the tokens themselves.
 */
@Singleton
public class SpanTokensHelper {
    @Inject
    public SpanTokensHelper() {
    }

    /**
    * If necessary, enables hyperlinks support to the given TextView.
    *
    * @param tv The TextView
    */
    public static void enableLinkMovement(TextView tv) {
        if (tv != null) {
            final MovementMethod tvMovementMethod = tv.getMovementMethod();

            // Leaves any existing LinkMovementMethod (or subclass) in place and only replaces
            // other movement methods.
            if (tvMovementMethod == null || !(tvMovementMethod instanceof LinkMovementMethod)) {
               tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Removes the given tokens from the given string and applies the given spans to the content between them.
     *
     * @param str The string that has to be processed
     * @param token The string token that is used to identify the text contents that must receive the spans
     * @param spans One or more styles that will be used to format the contents between the given tokens
     * @return A spannable copy of the string with the tokens removed and the content between them formatted,
     *         or the original string if the tokens were not found
     */
    public static CharSequence applySpansBetweenTokens(CharSequence str, String token, CharacterStyle... spans) {
        final int tokenLenght = token.length();
        int prevTokenPos = -1;
        int nextTokenPos = -1;

        // Finds the first token in the string
        prevTokenPos = str.toString().indexOf(token);

        // Finds the second token in the string
        nextTokenPos = str.toString().indexOf(token, prevTokenPos + tokenLenght);

        if ((prevTokenPos >= 0) && (nextTokenPos >= 0)) {

            // Spannable copy of the string that will be returned
            SpannableStringBuilder ss = new SpannableStringBuilder(str);

            // Flags 0 is the default span behaviour. Every span in the varargs covers the same
            // range, and each must be a distinct object because a span object can be attached only
            // once.
            for (CharacterStyle span : spans) {
                ss.setSpan(span, prevTokenPos + tokenLenght, nextTokenPos, 0);
            }

            // Removes the second token and then the first one from the string
            ss = ss.delete(nextTokenPos, nextTokenPos + tokenLenght);
            ss = ss.delete(prevTokenPos, prevTokenPos + tokenLenght);

            return ss;

        }
        return str;
    }

    /**
     * Returns the String contained between the given tokens.
     *
     * @param str The whole string that has to be processed
     * @param token The token that has to be searched in the string to find the string between them
     * @return A <code>CharSequence</code> containing the characters between the two tokens, or null if not found
     */
    public static CharSequence getTextBetweenTokens(CharSequence str, String token) {

        int prevTokenPos = -1;
        int nextTokenPos = -1;
        int tokenLenght = token.length();

        // Finds the first token in the string
        prevTokenPos = str.toString().indexOf(token);

        // Finds the second token in the string
        nextTokenPos = str.toString().indexOf(token, prevTokenPos + tokenLenght);

        if ((prevTokenPos >= 0) && (nextTokenPos >= 0)) {

            // Excludes both tokens. Returns null rather than an empty sequence when fewer than two
            // tokens are found.
            return str.subSequence(prevTokenPos + tokenLenght, nextTokenPos);
        }
        return null;
    }
}
