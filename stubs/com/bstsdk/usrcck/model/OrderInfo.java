// Stand-in for the channel SDK's order model (the SDK can't be had here): the setters and getters called.
package com.bstsdk.usrcck.model;

public class OrderInfo {
    private String cpOrderID, goodsID, goodsName, goodsDesc, extrasParams;
    private double amount;
    private int count;

    public void setCpOrderID(String v) { cpOrderID = v; }
    public void setAmount(double v) { amount = v; }
    public void setCount(int v) { count = v; }
    public void setGoodsID(String v) { goodsID = v; }
    public void setGoodsName(String v) { goodsName = v; }
    public void setGoodsDesc(String v) { goodsDesc = v; }
    public void setExtrasParams(String v) { extrasParams = v; }

    public String getCpOrderID() { return cpOrderID; }
    public double getAmount() { return amount; }
    public int getCount() { return count; }
    public String getGoodsID() { return goodsID; }
}
