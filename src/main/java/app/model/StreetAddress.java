/*
 * Mutable street address parts, each null until set; unit is stored but toString leaves it out.
 */
package app.model;

public class StreetAddress {
    private String number;
    private String street;
    private String unit;

    public String getStreet() {
        return street;
    }

    public String getUnit() {
        return unit;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Gives the number, a space and the street; without a street it returns the number alone,
        // which may be null.
        @SuppressWarnings("StringBufferMayBeStringBuilder") StringBuilder name = new StringBuilder();
        if (this.getStreet() != null) {
            name.append(getNumber()).append(" ").append(getStreet());
            return name.toString();
        } else {
            return getNumber();
        }
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
