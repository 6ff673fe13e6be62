/*
 * Holder that remembers the item and position from its last bind and reports taps on its root view
 * to a BindingAdapter click listener. bind stores both values before delegating to the subclass's
 * onBind.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {

    public ItemViewHolder(View view) {
        super(view);
        // The holder handles its own root view's clicks and forwards them only while a listener is
        // set.
        view.setOnClickListener(this);
    }

    public abstract void onBind(Object item, int position, BindingAdapter adapter);

    private BindingAdapter.OnItemClickListener clickListener;
    private Object item;
    private int position;

    public void bind(Object item, int position, BindingAdapter adapter) {
        this.item = item;
        this.position = position;
        onBind(item, position, adapter);
    }

    public void setOnItemClickListener(BindingAdapter.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The values reported are the ones stored by the most recent bind call.
            clickListener.onItemClick(item, position);
        }
    }
}
