package com.soltevex.teamleader.service;

import java.util.ArrayList;

import app.events.Action;

import app.model.DispatchLocation;

import util.ValueParser;

public class DispatchRequest {

    private DispatchLocation request;

    public DispatchRequest(DispatchLocation request) {
        this.request = request;
    }

    public DispatchLocation getRequest() {
        return request;
    }

    /**
     * Creates a new Action.
     *
     * @return The action carrying the address and coordinates.
     */
    public Action toSendDispatchEvent() {
        // The layout is address, latitude, longitude. The Action constructor reads it back by
        // index, so both orders must change together.
        ArrayList<String> extras = new ArrayList<>();
        extras.add(request.address);
        // Double.toString keeps enough digits to read back the same value, e.g. 38.8951 stays
        // "38.8951".
        extras.add(Double.toString(request.latitude));
        extras.add(Double.toString(request.longitude));
        return new Action("com.soltevex.teamleader.ACTION_SEND_DISPATCH_REQUEST", extras.toArray(new String[0]));
    }

    /**
     * Creates a new instance of {@link DispatchRequest}.
     *
     * @param action The action to extract the values from.
     */
    DispatchRequest(Action action) {
        String[] extras = action.getExtras();
        request = new DispatchLocation();
        request.address = extras[0];
        request.latitude = ValueParser.parseDouble(extras[1]);
        request.longitude = ValueParser.parseDouble(extras[2]);
    }
}
