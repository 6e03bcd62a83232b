/*
 * Adds pickup location, freeze id and hold state flags to the shared item fields.
 */
package com.pritetor.ctaccountsmanager;

public class CTHoldItem extends CTAccountItem{
    public String pickupLocation;
    public boolean isReady;
    public boolean isFrozen;
    public boolean isFreezable;
    public boolean isCancellable;
    public String freezeId;
}
