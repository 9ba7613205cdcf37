/*
 * Fills a list view with Experience entries, showing company, location, title, a date range and a
 * description per row, in a layout chosen by the caller. getView inflates the layout once per new
 * row and reuses the tagged holder on recycled rows. Dates are turned into "MMM yyyy" words
 * through DateUtil, an empty end date reads as the present string, and every field is then passed
 * to validateTextView so empty ones take no space. Because rows are recycled, each field's
 * visibility is set again on every bind.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Experience;
import io.tornebex.tornebex.utils.DateUtil;

import java.text.ParseException;
import java.util.List;

public class ExperienceListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Experience> mData;
    /**
     * The layout id given by the caller; it must contain the five tvExp ids looked up in getView.
     */
    private int mResourceLayout;
    /**
     * Reassigned on every getView call, so it only refers to the row being built at that moment.
     */
    private ViewHolder viewHolder;

    public ExperienceListAdapter(Context context, List<Experience> data, int resourceId) {
        mContext = context;
        mData = data;
        mResourceLayout = resourceId;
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
            // holder is stored in the tag for reuse.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResourceLayout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvCompany = (TextView) convertView.findViewById(R.id.tvExpName);
            viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.tvExpLocation);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvExpTitle);
            viewHolder.tvDuration = (TextView) convertView.findViewById(R.id.tvExpDuration);
            viewHolder.tvDesc = (TextView) convertView.findViewById(R.id.tvExpDesc);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Experience exp = mData.get(position);
        if(exp != null) {
            viewHolder.tvCompany.setText(exp.company);
            viewHolder.tvLocation.setText(exp.location);
            viewHolder.tvTitle.setText(exp.title);
            String startDate = exp.start_date;
            // When the start date is not empty, endDate.equals is called on the end date, so it
            // must not be null.
            String endDate = exp.end_date;

            // An empty start date empties tvDuration, so it is hidden below. A start date with an
            // empty end date shows the "present" string, e.g. "Jan 2015 to Present".
            if(!"".equals(startDate)) {
                try {
                    // If parsing fails, the strings keep whatever was converted so far: a bad
                    // start date shows both raw strings, a bad end date shows the converted start
                    // beside the raw end.
                    startDate = DateUtil.getWordDate(startDate, "MMM yyyy");
                    if(!endDate.equals("")) {
                        endDate = DateUtil.getWordDate(endDate, "MMM yyyy");
                    } else {
                        endDate = mContext.getResources().getString(R.string.present);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                viewHolder.tvDuration.setText(startDate + " to " + endDate);
            } else {
                viewHolder.tvDuration.setText("");
            }

            viewHolder.tvDesc.setText(exp.description);

            // These checks read the text back, so they must follow every setText above, or a
            // reused row would be shown or hidden by its previous entry.
            validateTextView(viewHolder.tvCompany);
            validateTextView(viewHolder.tvLocation);
            validateTextView(viewHolder.tvTitle);
            validateTextView(viewHolder.tvDuration);
            validateTextView(viewHolder.tvDesc);
        }
        return convertView;
    }

    /**
     * Hides an empty view and shows one with text, so a reused row shows the new entry's text.
     */
    private void validateTextView(TextView tv) {
        // Only an exactly empty string hides the view; text of spaces still counts and stays
        // visible.
        if("".equals(tv.getText().toString())) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Holds the five text views looked up once per inflated row.
     */
    static class ViewHolder {
        TextView tvCompany, tvLocation, tvTitle, tvDuration, tvDesc;

    }
}
