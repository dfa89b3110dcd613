/*
 * holds one server's name and address with two flags: whether it is picked and whether the user
 * may delete it.
 */
package com.valrevan.dnsapp.model;

/**
 * one dns server of the list: a default one or one added by the user.
 */
public class DnsItem {

    private final String name;
    private final String address;
    /**
     * the only field that changes after construction, through setSelected; the other three are
     * final.
     */
    private boolean selected;
    private final boolean deletable;

    public DnsItem(String name, String address, boolean selected, boolean deletable) {
        this.name = name;
        this.address = address;
        this.selected = selected;
        this.deletable = deletable;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDeletable() {
        return deletable;
    }
}
