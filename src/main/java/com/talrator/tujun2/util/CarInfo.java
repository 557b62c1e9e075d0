package com.talrator.tujun2.util;

/**
 * One row of the car list: a display name and the display text of its state.
 */
public class CarInfo {

    private final String carName;
    private final String carStatus;

    public CarInfo(String carName, String carStatus) {
        this.carName = carName;
        this.carStatus = carStatus;
    }

    public String getCarName() {
        return carName;
    }

    public String getCarStatus() {
        return carStatus;
    }
}
