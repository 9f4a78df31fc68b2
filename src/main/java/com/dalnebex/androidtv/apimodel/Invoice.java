/*
 * A plain data record of one customer invoice: public fields only, with no behaviour or checks.
 */
package com.dalnebex.androidtv.apimodel;

/**
 * An invoice; dates are "yyyy-MM-dd'T'HH:mm:ss".
 */
public class Invoice {
    public Integer ID;
    public String Date;
    public String ExpireDate;
    public String Number;
    public String SumText;
    public String PaidText;
    public boolean Viewed;
}
