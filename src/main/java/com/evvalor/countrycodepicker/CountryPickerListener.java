package com.evvalor.countrycodepicker;

/**
 * Told which country was picked in a {@link CountryPicker}: its name, ISO code (e.g. "NG") and
 * dial code (e.g. "+234").
 */
public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode);
}
