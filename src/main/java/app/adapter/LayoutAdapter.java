/*
 * Shows one fixed layout as a single-row list: each holder inflates layoutResId and the subclass
 * fills the view in bindView. The row count is one while visible is true and zero otherwise, and
 * the constructor starts it visible.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class LayoutAdapter extends RecyclerView.Adapter {

    public LayoutAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
        this.visible = true;
    }

    protected abstract void bindView(View view);

    private int layoutResId;
    private boolean visible;

    @NonNull
    @Override
    public LayoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the view itself; parent is still
        // passed so the layout's params resolve against it.
        return new LayoutViewHolder(inflater.inflate(layoutResId, parent, false));
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates LayoutViewHolder instances.
        bindLayoutHolder((LayoutViewHolder) viewHolder, position);
    }

    public class LayoutViewHolder extends RecyclerView.ViewHolder {

        private View itemView;

        public LayoutViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public View getView() {
            return itemView;
        }
    }

    public void bindLayoutHolder(LayoutViewHolder holder, int position) {
        // Position is ignored because there is at most one row.
        bindView(holder.getView());
    }
}
