/*
 * Gson fills the private fields by reflection, so each field name must match its JSON key. The
 * getters only expose what was parsed, with nested objects for items and their image.
 */
package com.selmedor.danawahybride.data;

import java.util.List;

/**
 * The special-price list as Gson reads it from the shop's server, e.g.
 * {"list":[{"productCode":"123","productName":"...","minPrice":"12,300원",
 * "image":{"small":"//host/path.png"}}]}
 */
public class SpecialPriceList {

    private List<Item> list;

    public int size() {
        // list stays null when the JSON has no "list" key, and then both size and get throw
        // NullPointerException.
        return list.size();
    }

    public Item get(int index) {
        // index runs from 0 to size() - 1; outside that range List.get throws
        // IndexOutOfBoundsException.
        return list.get(index);
    }

    public static class Item {
        private String productCode;
        private String productName;
        private String minPrice;
        private Image image;

        public String getProductCode() {
            return productCode;
        }

        public String getProductName() {
            return productName;
        }

        public String getMinPrice() {
            return minPrice;
        }

        public Image getImage() {
            return image;
        }
    }

    public static class Image {
        /** The address without its scheme, "//host/path". */
        private String small;

        /**
         * The value has no scheme, so one must be prefixed before requesting it, e.g. "https:" +
         * "//host/path.png".
         */
        public String getSmall() {
            return small;
        }
    }
}
