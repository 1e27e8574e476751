/*
 * Shows the blacklist as a header switch, one row per rule, and a bottom hint. Rule rows exist
 * only while the switch is on, so rule n sits at adapter position n + 1. The adapter holds its own
 * copy of the rules, loaded from RuleStore. Toggling the switch and removing a row write to the
 * store directly and report through OnRuleChangeListener. addRule and setRules change only the
 * shown list, so the caller must persist.
 */
package com.pelririo.main.baiduyundownload.home.feed.filter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;

import java.util.ArrayList;
import java.util.List;

public class RuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<FilterRule> rules = new ArrayList<>();
    private RuleStore store;
    private OnRuleChangeListener listener;
    /**
     * getItemCount depends on this flag, so it must be updated before any notify call.
     */
    private boolean enabled;

    public RuleAdapter(Context context, OnRuleChangeListener listener) {
        this.context = context;
        this.listener = listener;
        this.store = new RuleStore(context);
        this.rules = store.loadRules();
        this.enabled = store.isEnabled();
    }

    // 1 = header switch, 2 = rule item, 3 = bottom hint
    @Override
    public int getItemViewType(int position) {
        // When disabled or with no rules, the count is 2: header at 0 and bottom hint at 1.
        if (position == 0)
            return 1;
        if (position == getItemCount() - 1)
            return 3;
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only types 1 to 3 come from getItemViewType, so the null branch is not reached for valid
        // positions.
        switch (viewType) {
            case 1:
                return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_dynamic_black_header, parent, false));
            case 2:
                return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_dynamic_black_item, parent, false));
            case 3:
                return new BottomViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_dynamic_black_bottom, parent, false));
            default:return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            header.switchView.setChecked(enabled);
            header.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enabled = isChecked;
                    store.setEnabled(enabled);
                    try {
                        // getItemCount already reflects the new flag, so the rule rows at 1..size
                        // are inserted or removed as one block. Example: with 3 rules, turning off
                        // drops the count from 5 to 2, removes positions 1 to 3, then refreshes
                        // the bottom hint, now at position 1.
                        if (rules.size() != 0) {
                            if (enabled)
                                notifyItemRangeInserted(1, rules.size());
                            else
                                notifyItemRangeRemoved(1, rules.size());
                        }
                        notifyItemChanged(getItemCount() - 1);
                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }
                    if (listener != null) {
                        listener.onEnabledChanged(enabled);
                        // A toggle also counts as a rule change, so the activity reports an update
                        // on Back.
                        listener.onRulesChanged();
                    }
                }
            });
        } else if (holder instanceof ItemViewHolder) {
            // The header takes position 0, hence the offset; the shown number is 1-based.
            int realPosition = position - 1;
            FilterRule rule = rules.get(realPosition);
            final ItemViewHolder item = (ItemViewHolder) holder;
            item.numberView.setText("" + (realPosition + 1));
            item.typeView.setText(rule.getTypeName());
            item.textView.setText(rule.getParam());
            item.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than captured at bind time, because earlier
                    // removals shift rows. Example: a row now at adapter position 2 removes
                    // rules[1].
                    int pos = item.getAdapterPosition() - 1;
                    rules.remove(pos);
                    store.saveRules(rules);
                    try {
                        notifyItemRemoved(pos + 1);
                        // Renumbers the remaining rows and refreshes the hint. Example: 3 rules
                        // minus one leaves 2, so positions 1 to 3 cover two rows plus the bottom.
                        notifyItemRangeChanged(1, rules.size() + 1);
                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }
                    if (listener != null)
                        listener.onRulesChanged();
                }
            });
        } else if (holder instanceof BottomViewHolder) {
            BottomViewHolder bottom = (BottomViewHolder) holder;
            // The hint depends on the switch state first, then on the rule count (zero, one,
            // several).
            if (!enabled)
                bottom.hintView.setText("当前未开启黑名单");
            else if (rules.size() == 0)
                bottom.hintView.setText("暂无任何规则，请点击下方添加规则");
            else if (rules.size() == 1)
                bottom.hintView.setText("满足条件的文件将被过滤");
            else
                bottom.hintView.setText("满足以上任意条件的文件将被过滤");
        }
    }

    // rules are only listed while the blacklist is enabled
    @Override
    public int getItemCount() {
        return enabled ? (rules.size() + 2) : 2;
    }

    public void setRules(List<FilterRule> list) {
        // Replaces the list reference and redraws; nothing is written to the store here.
        this.rules = list;
        notifyDataSetChanged();
    }

    /**
     * After the add, the new rule's adapter position equals rules.size(). Example: adding a third
     * rule inserts at position 3 and refreshes the bottom hint, now at 4.
     */
    public void addRule(FilterRule rule) {
        rules.add(rule);
        try {
            notifyItemInserted(rules.size());
            notifyItemChanged(getItemCount() - 1);
        }catch (Exception e){
            notifyDataSetChanged();
        }
    }

    public interface OnRuleChangeListener {
        void onEnabledChanged(boolean enabled);
        void onRulesChanged();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        SwitchCompat switchView;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            switchView = itemView.findViewById(R.id.dynamic_black_header_switch);
        }
    }

    static class BottomViewHolder extends RecyclerView.ViewHolder
    {
        TextView hintView;
        public BottomViewHolder(View itemView) {
            super(itemView);
            hintView = itemView.findViewById(R.id.dynamic_black_bottom_hint);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        TextView numberView, typeView, textView;
        View removeButton;
        public ItemViewHolder(View itemView) {
            super(itemView);
            removeButton = itemView.findViewById(R.id.dynamic_black_item_remove);
            numberView = itemView.findViewById(R.id.dynamic_black_item_num);
            typeView = itemView.findViewById(R.id.dynamic_black_item_type);
            textView = itemView.findViewById(R.id.dynamic_black_item_text);
        }
    }
}
