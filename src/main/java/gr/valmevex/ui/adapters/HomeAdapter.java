/*
 * Shows a list of PlaceRecord entries in a RecyclerView, each row with a name, a type, a point
 * total and a logo that Picasso loads. setItems replaces the list and addItems extends it.
 * setSpotPoints and addSpotPoints change one entry's total in place, found by id, and redraw only
 * that row. onCreateViewHolder inflates rows and onBindViewHolder fills them through bindItem,
 * which also attaches a click listener that hands the row's PlaceRecord to the registered
 * OnHomeItemClickListener.
 */
package gr.valmevex.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mikhaellopez.circularimageview.CircularImageView;

import gr.valmevex.R;
import gr.valmevex.model.PlaceRecord;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter {

    private OnHomeItemClickListener itemClickListener;
    private List<PlaceRecord> items;

    /**
     * The context is only checked for null and is not kept, because rows take their context from
     * their own views.
     */
    public HomeAdapter(Context context) {
        if (context == null) throw new NullPointerException("Argument [context] cannot be NULL.");
        // Passing null starts the adapter with an empty list, so getItemCount and getItem never
        // meet a null list.
        this.setItems(null);
        // With stable ids on, RecyclerView uses getItemId, which here returns the position itself.
        this.setHasStableIds(true);
    }

    private PlaceRecord getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public HomeViewHolder createItemHolder(ViewGroup parent, int itemType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_home, parent, false);
        return new HomeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindItem((HomeViewHolder)viewHolder, position );
    }

    /**
     * This is a linear scan that stops at the first id match, so with duplicate ids only the first
     * entry changes. A null record or an unmatched id changes nothing and redraws nothing.
     */
    public void setSpotPoints(PlaceRecord record, int points){

        if(record != null) {
            for(int index = 0; index < this.items.size(); index ++){
                PlaceRecord item = this.items.get(index);

                if(record.getId() == item.getId()){
                    item.setTotal(points);
                    this.notifyItemChanged( index);
                    break;
                }
            }

        }
    }

    public void setOnItemClickListener(OnHomeItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void bindItem(HomeViewHolder holder, int position) {
        final PlaceRecord record = this.getItem(position);
        // Views are reused, so a new listener bound to this position replaces the one from the row
        // the view showed before.
        holder.getView().setOnClickListener(new ItemClickListener(position));
        holder.getNameLabel().setText(record.getName());
        holder.getTypeLabel().setText(record.getType());
        // A null total shows as "0p", and a total of 12 shows as "12p".
        holder.getPointsLabel().setText((record.getTotal() != null ? record.getTotal() : 0) + "p");

        // The same drawable serves as the placeholder while loading, as the error image and as the
        // image when there is no URL.
        Drawable logoPlaceHolder = AppCompatResources.getDrawable(holder.getView().getContext(), R.drawable.ic_spot_placeholder);

        if (!TextUtils.isEmpty(record.getLogoUrl())) {
            Picasso.with(holder.getView().getContext()).load(record.getLogoUrl())
                .placeholder(logoPlaceHolder)
                .error(logoPlaceHolder)
                .into(holder.getLogoImage());
        } else {
            // A request still loading for the item this view showed before must not land here.
            Picasso.with(holder.getView().getContext()).cancelRequest(holder.getLogoImage());
            holder.getLogoImage().setImageDrawable(logoPlaceHolder);
        }

    }

    /**
     * A non-null list is held as the same object, so addItems later appends to the caller's list.
     */
    public void setItems(List<PlaceRecord> items) {
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }

        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup par, int itemType) {
        return this.createItemHolder(par, itemType);
    }

    /**
     * Same lookup as setSpotPoints but adds the points to the item's total.
     */
    public void addSpotPoints(PlaceRecord record, int points){

        if(record != null) {
            // Uses the same first-match-by-id scan as setSpotPoints, with the same handling of
            // null and unmatched records.
            for(int index = 0; index < this.items.size(); index ++){
                PlaceRecord item = this.items.get(index);

                if(record.getId() == item.getId()){
                    item.addTotal(points);
                    this.notifyItemChanged( index);
                    break;
                }
            }

        }
    }

    public void addItems(List<PlaceRecord> items) {
        if (items != null) {
            // The whole list is redrawn, not only the appended range.
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }
    }

    public interface OnHomeItemClickListener {
        void onItemClick(PlaceRecord record);
    }

    static class HomeViewHolder extends RecyclerView.ViewHolder {

        private CircularImageView logoImage;
        private TextView nameLabel;
        private TextView typeLabel;
        private TextView pointsLabel;
        private View itemView;

        public HomeViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.logoImage = itemView.findViewById(R.id.img_logo);
            this.nameLabel = itemView.findViewById(R.id.lbl_name);
            this.typeLabel = itemView.findViewById(R.id.lbl_type);
            this.pointsLabel = itemView.findViewById(R.id.lbl_points);
        }

        public TextView getNameLabel() {
            return nameLabel;
        }

        public TextView getTypeLabel() {
            return typeLabel;
        }

        public TextView getPointsLabel() {
            return pointsLabel;
        }

        public View getView() {
            return this.itemView;
        }

        public CircularImageView getLogoImage() {
            return this.logoImage;
        }
    }

    /**
     * Looks the item up by the stored position when the click happens, so it reports whatever the
     * list holds at that position at that moment.
     */
    private class ItemClickListener implements View.OnClickListener {

        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getItem(this.position));
            }
        }
    }
}
