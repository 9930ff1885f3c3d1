/*
 * Lists Promotion entries with a title, a type and a day/month date, and supports a selection mode
 * with a checkbox on each row. Selection is kept as a SparseBooleanArray keyed by position.
 * toggleSelection adds or removes a position, isSelected and getSelectedCount read it,
 * getSelectedPromotions maps positions back to promotions, and clearSelection and disableSelection
 * empty it. enableSelection and disableSelection show or hide every checkbox by a full refresh.
 * Row taps and checkbox changes both go to OnItemCheckListener with the position and the
 * promotion, while long presses go to OnItemLongPressListener, and the listeners decide what to
 * toggle.
 */
package gr.valmevex.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import gr.valmevex.R;
import gr.valmevex.model.Promotion;
import gr.valmevex.utils.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InboxAdapter extends RecyclerView.Adapter {

    private static final String TAG = InboxAdapter.class.getSimpleName();

    private Context context;
    private OnItemCheckListener checkListener;
    private OnItemLongPressListener longPressListener;
    private List<Promotion> promotions;
    private SparseBooleanArray selectedPositions;
    private boolean selectionMode;

    /**
     * Starts outside selection mode, with no selected positions and an empty list.
     */
    public InboxAdapter(Context context) {
        if (context == null) throw new NullPointerException("Argument [context] cannot be NULL.");

        this.context = context;
        this.selectionMode = false;
        this.selectedPositions = new SparseBooleanArray();
        this.setPromotions(null);
        this.setHasStableIds(true);
    }

    /**
     * The pattern gives day and month only, so 5 March becomes "05/03". Any exception thrown while
     * formatting is logged and shown as "-" instead of breaking the bind.
     */
    private String formatDate(Date date) {
        String result;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM", Locale.US);
            result = formatter.format(date);
        } catch (Exception e) {
            DebugLog.logError(TAG, "Could not format Promotion date.", e);
            result = "-";
        }

        return result;
    }

    private Promotion getPromotion(int position) {
        return this.promotions.get(position);
    }

    @Override
    public int getItemCount() {
        return this.promotions.size();
    }

    public InboxViewHolder createItemHolder(ViewGroup parent, int itemType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_inbox, parent, false);
        return new InboxViewHolder(v);
    }

    /**
     * A selected position is deleted rather than stored as false. This keeps
     * selectedPositions.size() equal to the number of selected rows. Only the toggled row is
     * redrawn.
     */
    public void toggleSelection(int position) {
        if (this.selectedPositions.get(position, false)) {
            this.selectedPositions.delete(position);
        } else {
            this.selectedPositions.put(position, true);
        }

        this.notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindItem((InboxViewHolder)viewHolder, position );
    }

    public void setOnItemCheckListener(OnItemCheckListener onItemCheckListener) {
        this.checkListener = onItemCheckListener;
    }

    public void setOnItemLongPressListener(OnItemLongPressListener onItemLongPressListener) {
        this.longPressListener = onItemLongPressListener;
    }

    public void bindItem(InboxViewHolder holder, int position) {
        final Promotion promotion = this.getPromotion(position);
        // Each bind attaches new listeners carrying this position, replacing those left on a
        // reused view.
        holder.getView().setOnClickListener(new ItemClickListener(position));
        holder.getView().setOnLongClickListener(new ItemLongClickListener(position));

        holder.getTitleLabel().setText(promotion.getTitle());
        holder.getSubtitleLabel().setText(promotion.getType());
        holder.getDateLabel().setText(this.formatDate(promotion.getDate()));

        // The old listener is detached before setChecked restores this row's state. Otherwise the
        // previous row's CheckChangeListener would fire and report a check the user never made.
        holder.getCheckBox().setOnCheckedChangeListener(null);

        // In selection mode the checkbox mirrors the stored selection. Otherwise it is hidden, and
        // its checked state is left untouched.
        if (this.selectionMode) {
            holder.getCheckBox().setVisibility(View.VISIBLE);
            holder.getCheckBox().setChecked(this.isSelected(position));
        } else {
            holder.getCheckBox().setVisibility(View.GONE);
        }

        // The listener is attached only after the state is set, so from now on only user changes
        // reach it.
        holder.getCheckBox().setOnCheckedChangeListener(new CheckChangeListener(position));
    }

    public void setPromotions(List<Promotion> promotions) {
        if (promotions == null) {
            this.promotions = new ArrayList<>();
        } else {
            // A non-null list is held as the same object, so addPromotions and removePromotions
            // change the caller's list.
            this.promotions = promotions;
        }

        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup par, int itemType) {
        return this.createItemHolder(par, itemType);
    }

    public void addPromotions(List<Promotion> promotions) {
        if (promotions != null) {
            this.promotions.addAll(promotions);
            this.notifyDataSetChanged();
        }
    }

    /**
     * For each promotion to remove, only the first entry with the same id is deleted, and ids that
     * are not found are skipped. The list is refreshed even when the argument is null.
     */
    public void removePromotions(List<Promotion> promotions) {
        if (promotions != null) {
            for (Promotion toRemove : promotions) {
                for (int i = 0; i < this.promotions.size(); i++) {
                    Promotion promotion = this.promotions.get(i);
                    if (promotion.getId() == toRemove.getId()) {
                        this.promotions.remove(i);
                        break;
                    }
                }
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Redraws every row so that all checkboxes become visible.
     */
    public void enableSelection() {
        this.selectionMode = true;
        this.notifyDataSetChanged();
    }

    /**
     * Leaving selection mode also empties the selection, so re-entering starts with nothing
     * checked.
     */
    public void disableSelection() {
        this.selectionMode = false;
        this.clearSelection();
        this.notifyDataSetChanged();
    }

    public void clearSelection() {
        this.selectedPositions.clear();
        this.notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return this.selectedPositions.get(position, false);
    }

    /**
     * This equals the number of selected rows, because toggleSelection never stores false entries.
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<Promotion> getSelectedPromotions() {
        // SparseBooleanArray keeps its keys sorted, so promotions come back in list order. For
        // example, selecting positions 4 and then 1 returns the promotions at 1 and 4, in that
        // order.
        List<Promotion> promotions = new ArrayList<>(this.selectedPositions.size());
        for (int i = 0; i < this.selectedPositions.size(); i++) {
            promotions.add(this.getPromotion(this.selectedPositions.keyAt(i)));
        }

        return promotions;
    }

    private class ItemClickListener implements View.OnClickListener {

        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (checkListener != null) {
                checkListener.onItemCheck(this.position, getPromotion(this.position));
            }
        }
    }

    private class ItemLongClickListener implements View.OnLongClickListener {

        private int position;

        public ItemLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            if (longPressListener != null) {
                longPressListener.onItemLongPress(this.position, getPromotion(this.position));
            }

            // Returning true consumes the long press, so a click is not also delivered for the
            // same touch.
            return true;
        }
    }

    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        private int position;

        public CheckChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // isChecked is not passed on, so the listener receives the same call as for a row tap.
            if (checkListener != null) {
                checkListener.onItemCheck(this.position, getPromotion(this.position));
            }
        }
    }

    public interface OnItemCheckListener {
        void onItemCheck(int position, Promotion promotion);
    }

    public interface OnItemLongPressListener {
        void onItemLongPress(int position, Promotion promotion);
    }

    static class InboxViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private TextView titleLabel;
        private TextView subtitleLabel;
        private TextView dateLabel;
        private View itemView;

        public InboxViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.checkBox = itemView.findViewById(R.id.check_box);
            this.titleLabel = itemView.findViewById(R.id.lbl_title);
            this.subtitleLabel = itemView.findViewById(R.id.lbl_subtitle);
            this.dateLabel = itemView.findViewById(R.id.lbl_date);
        }

        public TextView getTitleLabel() {
            return titleLabel;
        }

        public TextView getSubtitleLabel() {
            return subtitleLabel;
        }

        public TextView getDateLabel() {
            return dateLabel;
        }

        public View getView() {
            return this.itemView;
        }

        public CheckBox getCheckBox() {
            return this.checkBox;
        }
    }
}
