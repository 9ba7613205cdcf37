/*
 * Edits a single multiline text value and returns it to the caller through the event bus. The
 * factory stores the hint label, the initial text and a caller-defined integer tag, and
 * onCreateView applies them and sets a special title for one tag. Saving posts a
 * CallbackFragmentEvent carrying the text under "value" together with the tag, then goes back.
 */
package io.tornebex.tornebex.main.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;

/**
 * multiline text field
 */
public class MultilineTextFragment extends Fragment {

    final static String LABEL = "label";
    final static String VALUE = "value";
    final static String TAG = "tag";

    private EditText edtValue;
    /**
     * Echoed back unchanged in the callback event so the receiver can tell which field was edited.
     */
    private int tag;

    public static MultilineTextFragment newInstance(String strLabel, String initValue, int tag) {
        Bundle bdl = new Bundle();
        bdl.putString(LABEL, strLabel);
        bdl.putString(VALUE, initValue);
        bdl.putInt(TAG, tag);
        MultilineTextFragment frag = new MultilineTextFragment();

        frag.setArguments(bdl);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiline, container, false);

        // 301: decline reason
        if(getArguments() != null && 301 == getArguments().getInt(TAG)) {
            EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_reason)));
        }

        setHasOptionsMenu(true);

        edtValue = (EditText) view.findViewById(R.id.edtValue);

        if(getArguments() != null) {
            // A null label or value leaves the layout's own hint or text untouched.
            if(getArguments().getString(LABEL) != null) edtValue.setHint(getArguments().getString(LABEL));
            if(getArguments().getString(VALUE) != null) edtValue.setText(getArguments().getString(VALUE));
            this.tag = getArguments().getInt(TAG);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // Clearing before inflating leaves only the save action in the menu.
        inflater.inflate(R.menu.save, menu);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_save:
                save();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // Empty text does nothing, so the screen stays open and no event is sent; whitespace-only
        // text still passes this check.
        if(edtValue.getText().toString().length() != 0){
            Bundle bdl = new Bundle();
            bdl.putString("value", edtValue.getText().toString());
            // The event is posted before navigating back, and its bundle key is the same string as
            // the VALUE constant.
            EventBus.getDefault().post(new CallbackFragmentEvent(bdl, this.tag));
            getActivity().onBackPressed();
        }
    }
}
