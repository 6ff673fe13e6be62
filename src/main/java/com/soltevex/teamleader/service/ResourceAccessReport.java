package com.soltevex.teamleader.service;

import app.events.Action;

public class ResourceAccessReport {

    private long resourceId;

    public ResourceAccessReport(long resourceId) {
        this.resourceId = resourceId;
    }

    public long getResourceId() {
        return resourceId;
    }

    /**
     * Creates a new Action.
     *
     * @return The action carrying the resource ID.
     */
    public Action toReportResourceAccessEvent() {
        return new Action("com.soltevex.teamleader.ACTION_REPORT_RESOURCE_ACCESS", Long.toString(resourceId));
    }

    /**
     * Creates a new instance of {@link ResourceAccessReport}.
     *
     * @param action The action to extract the values from.
     */
    ResourceAccessReport(Action action) {
        String[] extras = action.getExtras();
        // The single extra is the decimal ID written by toReportResourceAccessEvent().
        // Long.valueOf throws NumberFormatException on any other text.
        resourceId = Long.valueOf(extras[0]);
    }
}
