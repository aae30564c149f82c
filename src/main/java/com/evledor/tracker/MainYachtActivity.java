/*
 * Extends MainActivity, adding only a tag string read from an overridable method.
 */
package com.evledor.tracker;

public class MainYachtActivity extends MainActivity {

    @SuppressWarnings("FieldCanBeLocal")
    private final String yachtTag = getYachtTag();

    protected String getYachtTag() {
        return "MainYacht";
    }
}
