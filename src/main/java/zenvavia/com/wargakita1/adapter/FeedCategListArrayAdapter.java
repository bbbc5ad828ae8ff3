/*
 * Adapts a list of DlgDataChooser.FeedCateg entries to rows showing each entry's name and
 * drawable, inflated from activity_dlgdatachooser_row and reused through a ViewHolder kept in the
 * row's tag.
 */
package zenvavia.com.wargakita1.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zenvavia.com.wargakita1.DlgDataChooser;
import zenvavia.com.wargakita1.R;

import java.util.List;

public class FeedCategListArrayAdapter extends ArrayAdapter<DlgDataChooser.FeedCateg>
{
    private final List<DlgDataChooser.FeedCateg> list;
    private final Activity context;

    public FeedCategListArrayAdapter(Activity context, List<DlgDataChooser.FeedCateg> list)
    {
        super(context,R.layout.activity_dlgdatachooser_row, list);
        this.context = context;
        this.list = list;
    }

    /**
     * Caches both child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        protected TextView name;
        protected ImageView flag;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        ViewHolder viewHolder;
        // A null view means there is nothing to recycle, so a row is inflated and its holder
        // stored in the tag. Otherwise the holder saved at the earlier inflation is read back.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.activity_dlgdatachooser_row, null);

            viewHolder = new ViewHolder();
            viewHolder.name = rowView.findViewById(R.id.name);
            viewHolder.flag = rowView.findViewById(R.id.flag);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.name.setText(list.get(position).getName());
        viewHolder.flag.setImageDrawable(list.get(position).getFlag());

        return rowView;
    }

}
