/*
 * Static helpers for org.json data: emptying arrays and objects in place, searching an array of
 * objects for a key/value match and returning the index or the object, converting between JSON
 * arrays, lists and String arrays, and building a copy of an array with one element swapped by its
 * numeric "id". Each method is stateless. Most report unusable input through the return value
 * (null, an empty list or NOT_FOUND_INDEX) rather than by throwing. Problems with a single element
 * are logged through CLogger and the loop moves on. Of the searches, only findObjectByKey writes
 * into the objects it inspects.
 */
package com.evledor.mobile.android.util;

import com.evledor.mobile.android.pref.mgr.DataManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = "JSONUtils";

    public static final boolean DUMP_ARGS = false;

    /**
     * Returned by the index searches when nothing matches or the arguments are unusable; as -1 it
     * cannot collide with a real array index.
     */
    public static final int NOT_FOUND_INDEX = -1;

    /**
     * Key that findObjectByKey adds to an object matched on a numeric value, holding the name of
     * the key that matched.
     */
    public static final String MATCHED_KEY_NAME = "_matchedkey";

    // -- STATIC -- //

    public static void cleanupArray(JSONArray a) {
        // Empties the array in place: a null array counts as zero elements, each element that is a
        // JSONObject is first stripped of all its keys, and then the slot is overwritten with
        // null. Nested arrays are not walked. A failure on one slot is logged and the remaining
        // slots are still cleared.
        final int count = (null != a ? a.length() : 0);

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                try {
                    Object obj = a.get(i);

                    if (obj instanceof JSONObject) {
                        cleanupObject((JSONObject) obj);
                    }

                    a.put(i, null);
                } catch (Exception e) {
                    CLogger.logErrorWithThrowable(TAG, "problem in cleanupJSONArray", e);
                }
            }
        }
    }

    public static void cleanupObject(JSONObject o) {

        final int count = (null != o ? o.length() : 0);

        if (count > 0) {
            try {
                // The key names are snapshotted before any removal, so removing keys does not
                // shift what names.getString(i) returns.
                JSONArray names = o.names();
                for (int i = 0; i < count; i++) {
                    String key = names.getString(i);
                    o.remove(key);
                }
            } catch (Exception e) {
                CLogger.logErrorWithThrowable(TAG, "problem in cleanupJSONObject", e);
            }
        }
    }

    /**
     * Keeps the list order; a null list is logged and gives null, not an empty array.
     */
    public static String[] toStringArray(ArrayList<String> convertFrom) {
        String[] result = null;

        if (null == convertFrom) {
            CLogger.logWarning(TAG, "convertArrayListToStringArray -- convertFrom was null!");
        } else {
            result = convertFrom.toArray(new String[0]);
        }

        return result;
    }

    /**
     * Collects, in array order, the value under keyToUse from each element that is a non-empty
     * JSONObject; other elements are skipped silently. An object lacking the key makes getString
     * throw, which is logged, and that element is skipped. A null array or a null or empty key
     * gives an empty list, never null.
     */
    public static ArrayList<String> convertJSONArrayToArrayList(JSONArray a, String keyToUse) {
        final String LOG_TAG = "convertJSONArrayToArrayList";

        ArrayList<String> result = new ArrayList<String>();
        boolean argsValid = true;
        String whatHappened = "?";

        if ((null == a) || (null == keyToUse) || (0 == keyToUse.length())) {
            argsValid = false;
        }

        if (argsValid) {
            whatHappened = "no match found";
            final int jcal = a.length();
            for (int i = 0; i < jcal; i++) {
                JSONObject nextJObj = a.optJSONObject(i);

                if ((null != nextJObj) && (0 != nextJObj.length())) {
                    try {
                        result.add(nextJObj.getString(keyToUse));
                        whatHappened = "1+ matches found";
                    } catch (JSONException e) {
                        CLogger.logErrorWithThrowable(TAG, LOG_TAG + " -- " + " -- did not find key '"
                                        + keyToUse + "' in item at index: " + i,
                                e);
                    } catch (Exception e) {
                        CLogger.logErrorWithThrowable(TAG, "problem in " + LOG_TAG + " -- " + "",
                                e);
                    }
                }
            }
        } else {
            whatHappened = "invalid args";
        }

        return result;
    }

    /**
     * Elements are checked in order, and within each non-empty object the keys are tried in list
     * order; the first element where any key's value equals searchForValue wins. Example: keys
     * ["id","altId"], value "x", array [{id:"y"}, {altId:"x"}] gives 1. The comparison is equals
     * on the stored value, so it is type-sensitive: Integer 5 does not match a stored Long 5 or
     * the string "5".
     */
    public static int firstIndexForKeys(JSONArray jsonArray,
                                        ArrayList<String> searchKeys,
                                        Object searchForValue) {
        final String LOG_TAG = "firstIndexForKeys";
        boolean argsValid = true;
        String whatHappened = "?";

        if (null == searchForValue) {
            argsValid = false;
        } else if (null == searchKeys) {
            argsValid = false;
        } else if (null == jsonArray) {
            argsValid = false;
        }

        if (argsValid) {
            final int jcal = jsonArray.length();
            final int skal = searchKeys.size();

            for (int i = 0; i < jcal; i++) {
                JSONObject nextJObj = jsonArray.optJSONObject(i);

                if ((null != nextJObj) && (0 != nextJObj.length())) {
                    for (int k = 0; k < skal; k++) {

                        String curSearchKey = searchKeys.get(k);
                        try {
                            Object val = nextJObj.opt(curSearchKey);
                            if (searchForValue.equals(val)) {
                                return i;
                            }

                        } catch (Exception e) {
                            CLogger.logErrorWithThrowable(TAG, "problem in " + LOG_TAG + " -- " + "",
                                e);
                        }
                    }
                }
            }

            whatHappened = "no match found";
        } else {
            whatHappened = "invalid args";
        }

        return NOT_FOUND_INDEX;
    }

    /**
     * Classifies by the first character only, with no trimming or parsing: "[1,2]" gives
     * JSON_ARRAY, "{...}" gives JSON_OBJECT, and anything else, including "" or " [1]" with a
     * leading space, gives STRING. Only null gives UNKNOWN.
     */
    public static DataManager.DMDataType detectDataType(String primitiveAsString) {
        DataManager.DMDataType result = DataManager.DMDataType.UNKNOWN;
        if (null != primitiveAsString) {
            if (primitiveAsString.startsWith("[")) {
                result = DataManager.DMDataType.JSON_ARRAY;
            } else if (primitiveAsString.startsWith("{")) {
                result = DataManager.DMDataType.JSON_OBJECT;
            } else {
                result = DataManager.DMDataType.STRING;
            }
        }

        return result;
    }

    /**
     * Returns the first index whose element getInt reads as value. A value of -1 always gives
     * NOT_FOUND_INDEX, even if the array holds -1. Null or empty arrays also give NOT_FOUND_INDEX,
     * and elements that getInt cannot read are logged and skipped.
     */
    public static int jsonArrayIndexOfInt(JSONArray arr, int value) {
        final String LOG_TAG = "jsonArrayIndexOfInt";
        int result = NOT_FOUND_INDEX;
        if (-1 == value) {
            return NOT_FOUND_INDEX;
        }

        final int len = ((null == arr) ? 0 : arr.length());
        if (0 == len) {
            return NOT_FOUND_INDEX;
        }

        for (int i = 0; i < len; i++) {
            try {
                if (value == arr.getInt(i)) {
                    return i;
                }
            } catch (JSONException e) {
                CLogger.logErrorWithThrowable(TAG, "problem in " + LOG_TAG + "",
                                e);
            }
        }

        return result;
    }

    /**
     * Update element in jsonArray -- find position of an element in jsonArray and replace it
     * with replacement
     *
     * @return copy of {@code original} but with the matching element (based on 'id') equal to
     * {@code replacement}
     */
    public static JSONArray updateElementById(JSONArray original, JSONObject replacement) {
        final String LOG_TAG = "jsonArrayUpdateElementById";
        JSONArray result = original;

        if (null == original) {
            // nothing to update!
            return null;
        }

        if (null == replacement) {
            // nothing to replace with
            return original;
        }

        long identifierToMatch = -1;

        try {
            identifierToMatch = replacement.optLong("id", -1);
        } catch (Exception e) {
            CLogger.logWarningWithThrowable(TAG, "problem getting 'id' in " + LOG_TAG + " [1]",
                                        e);
        }

        if (-1 == identifierToMatch) {
            // nothing to match on
            return original;
        }

        // From here a new array is built; the earlier exits return original itself. Order is kept:
        // elements with no id or another id are carried over as the same instances, and every
        // element whose id equals the replacement's becomes the replacement. Example: ids [1,2,2]
        // with a replacement of id 2 gives [e1, r, r].
        final int len = original.length();
        result = new JSONArray();

        for (int i = 0; i < len; i++) {
            try {
                JSONObject crawlItem = original.getJSONObject(i);
                if (null != crawlItem) {
                    long crawlId = crawlItem.optLong("id", -1);
                    if (-1 == crawlId) {
                        // no id field! (just add the item?)
                        result.put(crawlItem);
                    } else if (crawlId == identifierToMatch) {
                        // replace this item with the replacement!
                        result.put(replacement);
                    } else {
                        // no match, keep original item
                        result.put(crawlItem);
                    }
                }
            } catch (Exception e) {
                // An element that getJSONObject cannot read as an object ends up here and is left
                // out, so the result can be shorter than original.
                CLogger.logWarningWithThrowable(TAG, "problem searching 'original' in " + LOG_TAG + " [2]",
                                                e);
            }
        }

        return result;
    }

    /**
     * Obtain the JSONObject from 'a' for which first object whose key 'key' is set to 'value'
     * Example usage:   JSONObject foundJObj = findObjectByKey(someJArr, "id", 22);
     * For a numeric 'value' the match is made on the string forms, and the matched object gets
     * the key stored under MATCHED_KEY_NAME.
     *
     * @param a   -- JSONArray to search
     * @param key -- look for first object whose field equals key
     * @param value -- value that must match (for the object to be returned)
     *
     * @return first object within 'a' that has a key 'key' with value 'value'; null if none found
     */
    public static JSONObject findObjectByKey(JSONArray a, String key, Object value) {
        // Invalid arguments break out of the do-once block with result still null; a match returns
        // from inside the loop, so result itself is never set.
        final String LOG_TAG = "jsonObjectForKey";

        JSONObject result = null;
        String whatHappened = "?";

        do // once
        {
            if (null == a) {
                whatHappened = "invalid args";
                break;
            } else if ((null == key) || (0 == key.length())) {
                whatHappened = "invalid args";
                break;
            } else if (null == value) {
                whatHappened = "invalid args";
                break;
            }

            whatHappened = "no match found";
            final int jcal = a.length();
            for (int i = 0; i < jcal; i++) {
                JSONObject nextJObj = a.optJSONObject(i);

                if ((null != nextJObj) && (0 != nextJObj.length())) {
                    try {
                        Object val = nextJObj.opt(key);
                        boolean match = false;

                        do {
                            if (null == val) {
                                break;
                            }

                            // A Number value is compared by string form, so 22 matches a stored 22
                            // or "22" but not 22.0, and on such a match the object inside the
                            // caller's array gains MATCHED_KEY_NAME. Any other value type must be
                            // equal to the stored value.
                            if (value instanceof Number) {
                                String svst = value.toString();
                                String vvst = val.toString();
                                if (!svst.equals(vvst)) {
                                    break;
                                }

                                nextJObj.put(MATCHED_KEY_NAME, key);
                            } else if (!value.equals(val)) {
                                break;
                            }

                            match = true;
                        } while (false);

                        if (match) {
                            return nextJObj;
                        }

                    } catch (JSONException e) {
                        CLogger.logErrorWithThrowable(TAG, LOG_TAG + " -- did not find key '"
                                        + key + "' in item at index: " + i,
                                e);
                    } catch (Exception e) {
                        CLogger.logErrorWithThrowable(TAG, "problem in " + LOG_TAG + " -- " + "",
                                e);
                    }
                }
            }
        } while (false);

        return result;
    }

    /**
     * Keeps the non-empty strings in order and drops empty strings and elements getString cannot
     * read: ["a", "", "b"] gives [a, b] and logs "Expected 3; got 2". A null array gives an empty
     * list.
     */
    public static ArrayList<String> toStringList(JSONArray arr) {
        final String LOG_TAG = "toArrayList_String";
        ArrayList<String> rv = new ArrayList<String>();

        if (null == arr) {
            CLogger.logInfo(TAG, LOG_TAG + " -- " + "called with null array!");
        } else {
            int len = arr.length();
            int valid = 0;
            for (int i = 0; i < len; i++) {
                String next = null;
                try {
                    next = arr.getString(i);
                } catch (JSONException e) {
                    CLogger.logInfo(TAG, LOG_TAG + " -- " + " -- can't getString: " + e);
                    next = null;
                } finally {
                    // The finally block runs whether or not getString threw; the catch sets next
                    // to null, so a failed element is not added.
                    if ((null != next) && (next.length() > 0)) {
                        valid++;
                        rv.add(next);
                    }
                }
            }
            if (len != valid) {
                CLogger.logInfo(TAG, LOG_TAG + " -- " + "WARNING: Didn't convert all items to strings. Expected "
                                + len + "; got " + valid);
            }
        }
        return rv;
    }
}
