/*
 * A plain mutable holder for one row of the asset table. The constructor sets all six fields. The
 * fields are package-private, so code in this package can also read or change them directly,
 * including barcode and status, which have no setter.
 */
package ru.zalvadex.arc.barcode1c;

/**
 * One asset of the responsible person: its name and 1C quantity from the spreadsheet, and what
 * was counted for it on the phone (scanned quantity, status, time of the last scan).
 */
public class Product {
    String name;
    String barcode;
    int quantity1c;
    int quantityScanned;
    String status;
    long ts;

    public Product(String name, String barcode, int quantity1c, int quantityScanned, String status, long ts) {
        this.name = name;
        this.barcode = barcode;
        this.quantity1c = quantity1c;
        this.quantityScanned = quantityScanned;
        this.status = status;
        this.ts = ts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public int getQuantity1c() {
        return quantity1c;
    }

    public void setQuantity1c(int quantity1c) {
        this.quantity1c = quantity1c;
    }

    public int getQuantityScanned() {
        return quantityScanned;
    }

    public void setQuantityScanned(int quantityScanned) {
        this.quantityScanned = quantityScanned;
    }

    public String getStatus() {
        return status;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    @Override
    public String toString() {
        // Joins the six fields in declaration order with commas. A table with 2 in 1C and 0
        // counted prints as Стол,4600000000015,2,0,норм,0, and a null name or status prints as
        // null.
        return name + "," + barcode + "," + quantity1c + "," + quantityScanned + "," + status + "," + ts;
    }
}
