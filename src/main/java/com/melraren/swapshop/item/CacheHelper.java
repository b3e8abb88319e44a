package com.melraren.swapshop.item;

import com.parse.ParseQuery;

/**
 * Cache helper to use cache at Parse objects
 */
public class CacheHelper {

    /**
     * Set cache at current objects before uploading
     */
    public static ParseQuery makeCache(ParseQuery query) {
        try {
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        } catch (NullPointerException exc) {
            // returns query without cache
        } catch (Exception exc) {
            // returns query without cache
        }
        return query;
    }
}
