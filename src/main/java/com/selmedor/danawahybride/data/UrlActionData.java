package com.selmedor.danawahybride.data;

/**
 * Addresses the app's pages open, as Gson reads them from JSON.
 */
public class UrlActionData {

    private String search;

    public String getSearch() {
        return search;
    }
}
