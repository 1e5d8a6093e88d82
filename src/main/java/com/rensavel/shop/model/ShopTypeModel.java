package com.rensavel.shop.model;

/**
 * A goods category: a row of the table shinn_shoptype, plus the number of goods filed under it.
 */
public class ShopTypeModel {

    private int id;
    private String name;
    private int sort;
    /** Goods in this category, counted in shinn_shopdec by cate. */
    private int nums;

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

    public int getNums() {
        return nums;
    }

    public void setNums(int nums) {
        this.nums = nums;
    }
}
