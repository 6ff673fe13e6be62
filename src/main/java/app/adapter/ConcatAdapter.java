/*
 * Presents several child adapters as one list, laying their items end to end in the order they
 * were added. A global position is mapped to a child by walking the children and subtracting each
 * one's count. The child's index doubles as the view type, so onCreateViewHolder routes holder
 * creation back to the child that owns the position. A full change reported by any child through
 * onChanged is forwarded as a full change of the combined list.
 */
package app.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ConcatAdapter extends RecyclerView.Adapter {

    public ConcatAdapter(RecyclerView.Adapter... adapters) {
        this();
        for (RecyclerView.Adapter adapter : adapters) {
            addAdapter(adapter);
        }
    }

    private ArrayList adapters = new ArrayList();

    public void addAdapter(RecyclerView.Adapter adapter) {
        adapters.add(adapter);
        adapter.registerAdapterDataObserver(observer);
        notifyDataSetChanged();
    }

    /**
     * A single observer instance is registered on every child, so a change in any one of them
     * refreshes the whole list.
     */
    private ChildDataObserver observer = new ChildDataObserver();

    private class ChildDataObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        for (Object object : adapters) {
            RecyclerView.Adapter adapter = (RecyclerView.Adapter) object;
            itemCount += adapter.getItemCount();
        }
        return itemCount;
    }

    // The view type is the index of the child adapter that owns the position.
    public int getItemViewType(int position) {
        for (Object object : adapters) {
            RecyclerView.Adapter adapter = (RecyclerView.Adapter) object;
            int itemCount = adapter.getItemCount();
            if (position < itemCount) {
                // Example: with children of 3 and 2 items, position 4 fails 4 < 3, becomes 1, then
                // 1 < 2 returns index 1.
                return adapters.indexOf(adapter);
            }
            position -= itemCount;
        }
        // Positions past the total fall back to the first child.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // The loop leaves position as the offset inside the owning child: with counts 3 and 2,
        // global 4 ends as local 1.
        int position = pos;
        for (Object object : adapters) {
            RecyclerView.Adapter adapter = (RecyclerView.Adapter) object;
            int itemCount = adapter.getItemCount();
            if (position < itemCount) {
                break;
            }
            position -= itemCount;
        }
        // The owning child is found again through getItemViewType, which repeats the same walk on
        // the untouched global position.
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) adapters.get(
                getItemViewType(pos));
        adapter.onBindViewHolder(holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) adapters.get(viewType);
        // The child receives the combined view type, which is its own index, not a type it would
        // report itself.
        return adapter.onCreateViewHolder(parent, viewType);
    }

    public ConcatAdapter() {

    }
}
