/*
 * Lists PlaceRecord spots, each with a name, a type, a logo loaded by Picasso and one label that
 * shows either a distance or a point total. setSpots replaces the list, addSpots extends it, and
 * getSpots returns a copy of it. setSpotPoints and addSpotPoints update one spot's total in place,
 * found by id, and redraw only that row. Rows are inflated in onCreateViewHolder and filled by
 * bindItem, which attaches a click listener that reports the spot to OnSpotClickListener.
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

public class SpotAdapter extends RecyclerView.Adapter {

    private OnSpotClickListener itemClickListener;
    private List<PlaceRecord> spots;

    /**
     * The context is only checked for null and is not kept. Passing null to setSpots starts the
     * adapter with an empty list.
     */
    public SpotAdapter(Context context) {
        if (context == null) throw new NullPointerException("Argument [context] cannot be NULL.");
        this.setSpots(null);
        // Stable ids come from getItemId, which returns the position itself.
        this.setHasStableIds(true);
    }

    private PlaceRecord getSpot(int position) {
        return this.spots.get(position);
    }

    @Override
    public int getItemCount() {
        return this.spots.size();
    }

    public SpotViewHolder createItemHolder(ViewGroup parent, int itemType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_spot, parent, false);
        return new SpotViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindItem((SpotViewHolder)viewHolder, position );
    }

    /**
     * The scan stops at the first spot with a matching id, so with duplicate ids only that one
     * changes. A null record or an unmatched id leaves the list and the views as they are.
     */
    public void setSpotPoints(PlaceRecord record, int points){

        if(record != null) {
            for(int index = 0; index < this.spots.size(); index ++){

            /* Check if the record already exists. */
                PlaceRecord item = this.spots.get(index);

                if(record.getId() == item.getId()){
                    item.setTotal(points);
                    this.notifyItemChanged( index);
                    break;
                }
            }

        }
    }

    public void setOnItemClickListener(OnSpotClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void bindItem(SpotViewHolder holder, int position) {
        final PlaceRecord record = this.getSpot(position);
        // Each bind attaches a new listener for this position, replacing the one left on a reused
        // view.
        holder.getView().setOnClickListener(new ItemClickListener(position));

        holder.getNameLabel().setText(record.getName());
        holder.getTypeLabel().setText(record.getType());

        // When a distance is present its value is shown with a "km" suffix and the icon is
        // cleared; otherwise the total is shown as points with a coin icon.
        if(record.getDistance() != null){
            // The icon is cleared because a reused label may still carry the coin icon from an
            // earlier points row. A distance of 2.5 shows as "2.5km".
            holder.getDistanceLabel().setCompoundDrawables(null,null,null,null);
            holder.getDistanceLabel().setText(record.getDistance() + "km");

        }else {

            Drawable coinIcon = holder.getView().getContext().getResources()
                    .getDrawable(R.drawable.ic_coin);

            // The coin icon goes on the left, sized from its own intrinsic bounds. A null total
            // shows as "0p".
            holder.getDistanceLabel().setCompoundDrawablesWithIntrinsicBounds(coinIcon, null, null, null);
            holder.getDistanceLabel().setText((record.getTotal() != null ? record.getTotal() : 0) + "p");
        }

        // The same drawable serves as the loading placeholder, as the error image and as the image
        // when there is no URL.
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

    public void setSpots(List<PlaceRecord> spots) {
        if (spots == null) {
            this.spots = new ArrayList<>();
        } else {
            // A non-null list is held as the same object, so addSpots later appends to the
            // caller's list.
            this.spots = spots;
        }

        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so a spot's id shifts when spots before it are added or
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
            for(int index = 0; index < this.spots.size(); index ++){
            /* Check if the record already exists. */
                PlaceRecord item = this.spots.get(index);

                if(record.getId() == item.getId()){
                    item.addTotal(points);
                    this.notifyItemChanged( index);
                    break;
                }
            }

        }
    }

    public void addSpots(List<PlaceRecord> spots) {
        if (spots != null) {
            // The whole list is redrawn, not only the appended range.
            this.spots.addAll(spots);
            this.notifyDataSetChanged();
        }
    }

    public List<PlaceRecord> getSpots() {
        // A new list is returned, so adding or removing entries in it leaves the adapter's list
        // unchanged. The PlaceRecord objects inside are the same ones the adapter shows.
        return new ArrayList<>(this.spots);
    }

    public interface OnSpotClickListener {
        void onSpotClick(PlaceRecord record);
    }

    static class SpotViewHolder extends RecyclerView.ViewHolder {

        private CircularImageView logoImage;
        private TextView nameLabel;
        private TextView typeLabel;
        private TextView distanceLabel;
        private View itemView;

        public SpotViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.logoImage = itemView.findViewById(R.id.img_logo);
            this.nameLabel = itemView.findViewById(R.id.lbl_name);
            this.typeLabel = itemView.findViewById(R.id.lbl_type);
            this.distanceLabel = itemView.findViewById(R.id.lbl_distance);
        }

        public TextView getNameLabel() {
            return nameLabel;
        }

        public TextView getTypeLabel() {
            return typeLabel;
        }

        public TextView getDistanceLabel() {
            return distanceLabel;
        }

        public View getView() {
            return this.itemView;
        }

        public CircularImageView getLogoImage() {
            return this.logoImage;
        }
    }

    /**
     * Looks the spot up by the stored position when the click happens, so it reports whatever the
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
                itemClickListener.onSpotClick(getSpot(this.position));
            }
        }
    }


}
