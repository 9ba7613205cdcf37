/*
 * Fills a list view with Education entries, one row per entry, using a layout id chosen by the
 * caller. That layout must contain tvEducSchool and tvEducDesc; getView inflates it once per new
 * row and reuses the tagged holder when the list recycles a row.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Education;

import java.util.List;

public class EducationListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Education> mData;
    /**
     * Reassigned on every getView call, so it only ever refers to the row being built at that
     * moment.
     */
    private ViewHolder viewHolder;
    private int mResourceId;

    public EducationListAdapter(Context context, List<Education> data, int resourceId) {
        mContext = context;
        mData = data;
        mResourceId = resourceId;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the entries
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ViewHolder Pattern
        if (convertView == null) {
            // A new row is inflated without attaching it, its views are looked up once, and the
            // holder is stored in the tag so later reuse skips findViewById.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvEducSchool = (TextView) convertView.findViewById(R.id.tvEducSchool);
            viewHolder.tvEducDesc = (TextView) convertView.findViewById(R.id.tvEducDesc);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Education educ = mData.get(position);
        // A null entry skips binding, so a recycled row keeps the text it showed before.
        if(educ != null) {
            viewHolder.tvEducSchool.setText(educ.name);
            // Builds text such as "BS Nursing, 2010 to 2014"; a null field prints as "null"
            // through string concatenation.
            viewHolder.tvEducDesc.setText(educ.degree + ", " + educ.start_year + " to " + educ.end_year);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tvEducSchool, tvEducDesc;
    }
}
