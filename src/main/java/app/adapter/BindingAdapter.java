/*
 * Serves items from either an array or a List to a RecyclerView. Holders come from the abstract
 * createItemViewHolder, and each position is bound by handing its item and the shared click
 * listener to an ItemViewHolder. When both sources are set, the array takes priority for counting
 * and lookup. Changing the list or the listener triggers a full rebind.
 */
package app.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BindingAdapter extends RecyclerView.Adapter {

    public BindingAdapter() {
    }

    private Object[] items;
    private List itemList;
    private SparseBooleanArray checkedStates = new SparseBooleanArray();

    public interface OnItemClickListener {

        void onItemClick(Object item, int position);
    }

    private OnItemClickListener clickListener;

    /**
     * With neither source set, the holder is bound with a null item. The listener is reattached on
     * every bind, so holders created before setOnItemClickListener still pick up the current one.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        Object item = null;
        if (items != null) {
            item = items[position];
        } else if (itemList != null) {
            item = itemList.get(position);
        }
        holder.bind(item, position, this);
        holder.setOnItemClickListener(clickListener);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType, LayoutInflater.from(parent.getContext()));
    }

    public abstract ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater);

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
        // A full refresh rebinds every visible holder, and bindItem hands each one the new
        // listener.
        notifyDataSetChanged();
    }

    public void setItems(List list) {
        this.itemList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.length;
        }
        // With no source yet, the list counts as empty instead of failing.
        return itemList != null ? itemList.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only returns what createItemViewHolder builds,
        // which is typed ItemViewHolder.
        bindItem((ItemViewHolder) viewHolder, position);
    }
}
