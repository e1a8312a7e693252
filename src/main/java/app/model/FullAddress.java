/*
 * Mutable holder for address parts, each null until set; toString builds a one-line label from
 * only the postal code and street.
 */
package app.model;

public class FullAddress {
    private String number;
    private String direction;
    private String postalCode;
    private String street;
    private String unit;

    public String getUnit() {
        return unit;
    }

    public String getDirection() {
        return direction;
    }

    public String getStreet() {
        return street;
    }

    public String getNumber() {
        return number;
    }

    public String getPostalCode() {
        return postalCode;
    }

    @Override
    public String toString() {
        // With a street it gives the postal code, a space and the street, and a null postal code
        // prints as "null"; without a street it returns the postal code itself, which may be null.
        @SuppressWarnings("StringBufferMayBeStringBuilder") StringBuilder name = new StringBuilder();
        if (this.getStreet() != null) {
            name.append(getPostalCode()).append(" ").append(getStreet());
            return name.toString();
        } else {
            return getPostalCode();
        }
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
