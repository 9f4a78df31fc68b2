package com.dalnebex.androidtv.apimodel;

/**
 * A page of the customer's invoices.
 */
public class Invoices {
    public Invoice[] Items;
}
