/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

/**
 * How one platform describes a column: its native type name and size.
 */
public class PlatformColumn implements Cloneable {

    private String name;

    private String type;

    private int size;

    private int decimalDigits;

    public PlatformColumn() {
    }

    public PlatformColumn(String name, String type, int size, int decimalDigits) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.decimalDigits = decimalDigits;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    @Override
    public PlatformColumn clone() {
        try {
            return (PlatformColumn) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
