/*
 * Adds an overdue flag and a due date string to the shared item fields.
 */
package com.pritetor.ctaccountsmanager;

public class CTCheckoutItem extends CTAccountItem{
    public boolean isOverdue;
    public String dueDate;
}
