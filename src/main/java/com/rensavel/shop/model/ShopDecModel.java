package com.rensavel.shop.model;

/**
 * A goods item: a row of the table shinn_shopdec.
 */
public class ShopDecModel {

    private int id;
    private String name;
    private int sort;
    /** Sales count. */
    private int num;
    /** Price as stored, e.g. "12.5". */
    private String price;
    /** Image path, relative to the storage host. */
    private String url;
    /** Details text. */
    private String dec;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDec() {
        return dec;
    }

    public void setDec(String dec) {
        this.dec = dec;
    }
}
