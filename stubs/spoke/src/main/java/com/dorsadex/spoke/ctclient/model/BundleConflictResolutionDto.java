/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke.ctclient.model;

/**
 * Holds the strategy for items of an imported bundle that already exist on the server.
 */
public class BundleConflictResolutionDto {

    /**
     * Sent to the server by name.
     */
    public enum ConflictResolutionStrategyEnum {
        REPLACE,
        SKIP
    }
}
