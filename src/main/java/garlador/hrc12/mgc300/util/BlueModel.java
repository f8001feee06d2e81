package garlador.hrc12.mgc300.util;

/**
 * A saved device, stored by Gson in MainActivity's preferences. Two models are equal when their
 * addresses are.
 */
public class BlueModel {
    private String name;
    private String address;

    public BlueModel(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlueModel && address.equals(((BlueModel) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    /** The text of the device lists. */
    @Override
    public String toString() {
        return name + "\n" + address;
    }
}
