package com.dalrilor.bpen.model;

/**
 * A pen seen by the scan. Two pens are the same pen when their addresses are equal.
 */
public class Pen {
    private final String name;
    private final String address;

    public Pen(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pen && address.equals(((Pen) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
