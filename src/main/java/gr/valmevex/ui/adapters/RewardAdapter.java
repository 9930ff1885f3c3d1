/*
 * Lists RedeemProduct rewards and enables or disables each row according to whether the user's
 * points cover its cost. setUserPoints stores the balance and redraws every row, so rows only
 * reflect a new balance once it is set here. setRewards replaces the list and addRewards extends
 * it. bindItem uses canRedeem to turn the card, the labels and the redeem button on or off, and
 * attaches a click listener only when the row is enabled. That listener passes the reward to
 * OnRewardRedeemListener.
 */
package gr.valmevex.ui.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import gr.valmevex.R;
import gr.valmevex.model.RedeemProduct;

import java.util.ArrayList;
import java.util.List;

public class RewardAdapter extends RecyclerView.Adapter {

    private OnRewardRedeemListener redeemListener;
    private List<RedeemProduct> rewards;
    private int userPoints;

    public RewardAdapter(Context context) {
        // The context is only checked for null and is not kept.
        if (context == null) throw new NullPointerException("Argument [context] cannot be NULL.");

        this.setRewards(null);
        this.setHasStableIds(true);
        // The balance starts at 0, so until setUserPoints is called only rewards costing 0 or null
        // are redeemable.
        this.setUserPoints(0);
    }

    /**
     * A reward with null points costs 0, as bindItem shows it.
     */
    private boolean canRedeem (RedeemProduct reward){
        // The comparison is inclusive: with 150 points, a reward costing 150 is redeemable and one
        // costing 200 is not.
        return this.userPoints >= (reward.getPoints() != null ? reward.getPoints() : 0);
    }

    private RedeemProduct getReward(int position) {
        return this.rewards.get(position);
    }

    @Override
    public int getItemCount() {
        return this.rewards.size();
    }

    public RewardViewHolder createItemHolder(ViewGroup parent, int itemType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_product, parent, false);
        return new RewardViewHolder(v);
    }

    public void setUserPoints(int points){
        this.userPoints = points;
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindItem((RewardViewHolder)viewHolder, position );
    }

    public void setOnRedeemListener(OnRewardRedeemListener onRedeemListener) {
        this.redeemListener = onRedeemListener;
    }

    public void bindItem(RewardViewHolder holder, int position) {
        final RedeemProduct reward = this.getReward(position);

        // Both branches set every view's state, because a reused view would otherwise keep the
        // enabled state or the listener from the row it showed before.
        if(this.canRedeem(reward)){
            holder.getCardView().setEnabled(true);
            holder.getNameLabel().setEnabled(true);
            holder.getTypeLabel().setEnabled(true);

            holder.getRedeemButton().setOnClickListener(new ItemClickListener(position));
            holder.getRedeemButton().setEnabled(true);

        }else{
            holder.getCardView().setEnabled(false);
            holder.getNameLabel().setEnabled(false);
            holder.getTypeLabel().setEnabled(false);

            // The listener is removed as well as the button disabled, so a reused button carries
            // no redeem action from an earlier redeemable row.
            holder.getRedeemButton().setOnClickListener(null);
            holder.getRedeemButton().setEnabled(false);

        }

        // Uses the same null-to-0 rule as canRedeem, so the cost shown on the button matches the
        // cost checked.
        int points = reward.getPoints() != null ?
                reward.getPoints() : 0;

        holder.getNameLabel().setText(reward.getName());
        // The type label always shows the same string resource, not data from the reward.
        holder.getTypeLabel().setText(holder.getView().getContext().getString(R.string.spot_details_redeem_type));
        // The points are passed as the format argument of the action string resource.
        holder.getRedeemButton().setText(holder.getView().getContext().getString(R.string.spot_details_redeem_action, points));

    }

    public void setRewards(List<RedeemProduct> rewards) {
        if (rewards == null) {
            this.rewards = new ArrayList<>();
        } else {
            // A non-null list is held as the same object, so addRewards appends to the caller's
            // list.
            this.rewards = rewards;
        }

        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, as in the other list adapters.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup par, int itemType) {
        return this.createItemHolder(par, itemType);
    }

    public void addRewards(List<RedeemProduct> rewards) {
        if (rewards != null) {
            // The whole list is redrawn, not only the appended range.
            this.rewards.addAll(rewards);
            this.notifyDataSetChanged();
        }
    }

    public interface OnRewardRedeemListener {
        void onRewardRedeem(RedeemProduct record);
    }

    static class RewardViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private TextView nameLabel;
        private TextView typeLabel;
        private Button redeemButton;
        private View itemView;

        public RewardViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.cardView = itemView.findViewById(R.id.container);
            this.nameLabel = itemView.findViewById(R.id.lbl_name);
            this.typeLabel = itemView.findViewById(R.id.lbl_type);
            this.redeemButton = itemView.findViewById(R.id.btn_redeem);
        }

        public TextView getNameLabel() {
            return nameLabel;
        }

        public TextView getTypeLabel() {
            return typeLabel;
        }

        public Button getRedeemButton() {
            return redeemButton;
        }

        public View getView() {
            return this.itemView;
        }

        public CardView getCardView() {
            return this.cardView;
        }
    }
    /**
     * Only redeemable rows get this listener. It looks the reward up by position when the click
     * happens.
     */
    private class ItemClickListener implements View.OnClickListener {

        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (redeemListener != null) {
                redeemListener.onRewardRedeem(getReward(this.position));
            }
        }
    }


}
