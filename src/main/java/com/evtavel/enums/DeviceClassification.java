/*
 * Two device classes, each tied to an integer code that getEnum maps back to the constant.
 */
package com.evtavel.enums;

public enum DeviceClassification {
    DEVICE_PHONE(0),
    DEVICE_TABLET(1);

    private final int value;

    private DeviceClassification(int value){
        this.value = value;
    }

    public static DeviceClassification getEnum(int value){
        if(value == DEVICE_PHONE.value) return DEVICE_PHONE;
        else if(value == DEVICE_TABLET.value) return DEVICE_TABLET;
        else return null;
    }
}
