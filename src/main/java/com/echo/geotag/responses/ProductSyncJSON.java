/*
 * Holds the product sync reply that AddSaleLineActivity parses with Gson; that code reads only
 * success, message and products, not plans.
 */
package com.echo.geotag.responses;

import com.echo.geotag.objects.PayPlan;
import com.echo.geotag.objects.Product;

import java.util.List;

public class ProductSyncJSON {
    public boolean success;
    public String message;
    public String eid;
    public List<Product> products;
    public List<PayPlan> plans;
}
