package app.validation;

import android.util.Patterns;

/**
 * Checks one mail address as typed or as taken from a mailto link: anything from the first "?"
 * on (mailto parameters) and surrounding blanks are dropped, so "a@b.de?subject=Hi" checks and
 * gives "a@b.de".
 */
public class AddressValidator {

    private final String address;

    public AddressValidator(String input) {
        String value = input == null ? "" : input;
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        this.address = value.trim();
    }

    public String getAddress() {
        return address;
    }

    public boolean isValid() {
        return !address.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }
}
