package com.syvitia.crm.model.ticket.bean;

/**
 * An item the player can buy to settle a repayment: its product id and price.
 */
public class PayItem {
    private String id;
    /**
     * A float, so a price such as 0.99 is not exact; format it before showing.
     */
    private float price;

    public String getId() {
        return id;
    }

    public float getPrice() {
        return price;
    }
}
