package com.galvetro.moko;

import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Translatable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters POIs by name. The English name must have a word that starts with one of the query words.
 * A Chinese name may contain a query word anywhere.
 */
public class PoiSearch {
    /**
     * Query words become alternatives, e.g. " coffee  shop " gives "\Qcoffee\E|\Qshop\E". The words
     * are matched as plain text, so "(" or "[" in a query is a character to find.
     */
    private static Pattern buildAnyWordPattern(final String sourceString) {
        final String words = sourceString.trim();
        String patternText = Pattern.quote(words)
                .replaceAll("\\s+", Matcher.quoteReplacement("\\E|\\Q"));
        // A query of only whitespace matches any non-empty name.
        if (words.length() == 0) {
            patternText = ".+";
        }
        return Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);
    }

    /**
     * For example, "coffee shop" gives "\b\Qcoffee\E|\b\Qshop\E", which matches any name word
     * starting with either, the words as plain text. quoteReplacement keeps the backslashes;
     * without it replaceAll would read "\b" as an escaped "b".
     */
    private static Pattern buildWordStartPattern(final String sourceString) {
        final String words = sourceString.trim();
        String patternText = Pattern.quote(words)
                .replaceAll("\\s+", Matcher.quoteReplacement("\\E|\\b\\Q"));
        if (words.length() == 0) {
            patternText = ".+";
        } else {
            patternText = "\\b" + patternText;
        }
        return Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);
    }

    /**
     * An empty constraint returns every group unchanged in a new outer list. Otherwise groups keep
     * their order, and groups with no match are left out.
     */
    public static List<List<Poi>> filterPoiGroups(final CharSequence constraint, final List<List<Poi>> groups) {
        List<List<Poi>> results = new ArrayList<>();

        if (constraint == null || constraint.length() == 0) {
            results.addAll(groups);
            return results;
        }

        Pattern enWordStart = buildWordStartPattern(constraint.toString());
        Pattern anyWord = buildAnyWordPattern(constraint.toString());

        for (final List<Poi> categoryPois : groups) {
            Iterator<Poi> poiIterator = categoryPois.iterator();

            List<Poi> filteredPois = new ArrayList<>();
            while (poiIterator.hasNext()) {
                final Poi poi = poiIterator.next();
                final Translatable name = poi.getName();
                // The English name must be non-null, because contentEquals and matcher both reject
                // null.
                final String en = name.getEn();
                String cn = name.getZhCn();
                String tw = name.getZhTw();

                // Skip zh-Cn and zh-Tw if equal to English value
                if (cn != null && cn.contentEquals(en)) {
                    cn = null;
                }
                if (tw != null && tw.contentEquals(en)) {
                    tw = null;
                }

                // Start with English search
                boolean isMatch = enWordStart.matcher(en).find();

                // Loosen the conditions for Chinese matching - no need for
                // word start pattern, any pattern will do
                if (cn != null) {
                    if (anyWord.matcher(cn).find()) {
                        isMatch = true;
                    }
                }

                if (tw != null) {
                    if (anyWord.matcher(tw).find()) {
                        isMatch = true;
                    }
                }

                if (isMatch) {
                    filteredPois.add(poi);
                }
            }

            if (filteredPois.size() != 0) {
                results.add(filteredPois);
            }
        }

        return results;
    }


    /**
     * Same matching rules as filterPoiGroups, applied to one list. An empty constraint returns a
     * copy of the whole list.
     */
    public static ArrayList<Poi> filterPois(final CharSequence constraint, final List<Poi> categoryPois) {
        ArrayList<Poi> results = new ArrayList<>();

        if (constraint == null || constraint.length() == 0) {
            results.addAll(categoryPois);
            return results;
        }

        Pattern enWordStart = buildWordStartPattern(constraint.toString());
        Pattern anyWord = buildAnyWordPattern(constraint.toString());

        Iterator<Poi> poiIterator = categoryPois.iterator();
        while (poiIterator.hasNext()) {
            final Poi poi = poiIterator.next();
            final Translatable name = poi.getName();
            final String en = name.getEn();
            String cn = name.getZhCn();
            String tw = name.getZhTw();

            // Skip zh-Cn and zh-Tw if equal to English value
            if (cn != null && cn.contentEquals(en)) {
                cn = null;
            }
            if (tw != null && tw.contentEquals(en)) {
                tw = null;
            }

            // Start with English search
            boolean isMatch = enWordStart.matcher(en).find();

            // Loosen the conditions for Chinese matching - no need for
            // word start pattern, any pattern will do
            if (cn != null) {
                if (anyWord.matcher(cn).find()) {
                    isMatch = true;
                }
            }

            if (tw != null) {
                if (anyWord.matcher(tw).find()) {
                    isMatch = true;
                }
            }

            if (isMatch) {
                results.add(poi);
            }
        }

        return results;
    }
}
