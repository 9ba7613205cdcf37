/*
 * Shows a dialog fragment filled from a JSON string resource that Gson parses into Country
 * records. allCountries keeps the full parsed list, while selectedCountries holds the filtered
 * subset that both the list adapter and the tap handler index, so a row position always maps to
 * the country drawn there. Each edit of the search field rebuilds selectedCountries and notifies
 * the adapter. A caller creates the dialog with newInstance and sets the listener before the user
 * taps a row.
 */
package com.evvalor.countrycodepicker;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog listing the countries of the countries_code string, with a search field that narrows
 * the list by name, ISO code or dial code. A tap hands the country to the listener.
 */
public class CountryPicker extends DialogFragment {
    /**
     * Argument key under which newInstance stores the title that onCreateView reads back.
     */
    private static final String DIALOG_TITLE = "dialogTitle";

    /**
     * May stay null, in which case taps on rows are simply ignored.
     */
    private CountryPickerListener listener;
    private List<Country> allCountries;
    /**
     * Final and shared with the adapter; it is cleared and refilled in place, never replaced, so
     * the adapter and the click handler keep reading the same list object.
     */
    private final List<Country> selectedCountries = new ArrayList<>();
    private CountryListAdapter adapter;

    /**
     * The title travels in the fragment arguments, which the framework keeps when it recreates the
     * fragment, instead of in a field.
     */
    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TITLE, dialogTitle);
        picker.setArguments(bundle);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_picker, container, false);
        // getDialog() is null when the fragment is not shown as a dialog, and the arguments are
        // null if the fragment was built without newInstance; either way no title is set.
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString(DIALOG_TITLE));
        }

        // Every new view parses the resource again and resets the filter, so the list starts with
        // all countries shown.
        allCountries = getAllCountries(getActivity());
        selectedCountries.clear();
        selectedCountries.addAll(allCountries);

        EditText searchEditText = (EditText) view.findViewById(R.id.country_code_picker_search);
        ListView countryListView = (ListView) view.findViewById(R.id.country_code_picker_listview);
        adapter = new CountryListAdapter(getActivity());
        countryListView.setAdapter(adapter);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (listener != null) {
                    // Indexes selectedCountries, the same list the adapter draws, so after
                    // filtering position 0 is the first country still visible, not the first of
                    // allCountries.
                    Country country = selectedCountries.get(position);
                    listener.onSelectCountry(country.name, country.code, country.dial_code);
                }
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit with the whole current text, not just the changed part.
                search(s.toString());
            }
        });
        return view;
    }

    private void search(String text) {
        // Example: " 234 " becomes "234", which matches a dial_code of "+234" through the "+" +
        // query test; "ng" matches code "NG" exactly and also any name containing "ng", such as
        // "Angola". An empty query matches every name, so clearing the field shows all countries
        // again.
        String query = text.trim().toLowerCase(Locale.ENGLISH);
        selectedCountries.clear();
        for (Country country : allCountries) {
            // Names match on any substring, ISO codes only as a whole case-insensitive code, and
            // dial codes only as the exact text with or without a leading "+".
            if (country.name.toLowerCase(Locale.ENGLISH).contains(query)
                    || country.code.toLowerCase(Locale.ENGLISH).equals(query)
                    || country.dial_code.equals(query) || country.dial_code.equals("+" + query)) {
                selectedCountries.add(country);
            }
        }
        // The list object is unchanged, so notifying the adapter is enough for it to pick up the
        // new contents.
        adapter.notifyDataSetChanged();
    }

    /**
     * A null result from Gson is turned into an empty list, so search and the adapter never meet
     * null.
     */
    private static List<Country> getAllCountries(Context context) {
        String json = context.getString(R.string.countries_code);
        List<Country> countries = new Gson().fromJson(json, new TypeToken<List<Country>>() {
        }.getType());
        return countries != null ? countries : new ArrayList<Country>();
    }

    /** One entry of countries_code. */
    static class Country {
        String name;
        String code;
        String dial_code;
    }

    private class CountryListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        CountryListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return selectedCountries.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedCountries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position and changes as the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and all of its fields are overwritten below, so nothing
            // from an earlier country remains.
            View row = convertView != null ? convertView : inflater.inflate(R.layout.row, parent, false);
            Country country = selectedCountries.get(position);
            ((TextView) row.findViewById(R.id.row_title)).setText(country.name + " (" + country.dial_code + ")");
            // The flags are named flag_ plus the lower-case ISO code; an unknown one shows none.
            int flag = row.getResources().getIdentifier("flag_" + country.code.toLowerCase(Locale.ENGLISH),
                    "drawable", row.getContext().getPackageName());
            ((ImageView) row.findViewById(R.id.row_icon)).setImageResource(flag);
            return row;
        }
    }
}
