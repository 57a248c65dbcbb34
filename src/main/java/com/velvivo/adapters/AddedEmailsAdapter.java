package com.velvivo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler list of the recipients added to an action's email: name, address and a delete control
 * that reports the row through IOnRowDeleted. The owner removes the row from its list and calls
 * updateData again.
 */
public class AddedEmailsAdapter extends RecyclerView.Adapter<AddedEmailsAdapter.ViewHolder> {

    private final List<EmailListAdapter.UserEmailWrapper> mItems = new ArrayList<>();
    private IOnRowDeleted mOnRowDeleted;

    public AddedEmailsAdapter() {
    }

    public void setOnRowDeleted(IOnRowDeleted onRowDeleted) {
        mOnRowDeleted = onRowDeleted;
    }

    /**
     * Copies the rows, so later changes to the caller's list show only after the next call.
     */
    public void updateData(List<EmailListAdapter.UserEmailWrapper> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_added_email_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final EmailListAdapter.UserEmailWrapper item = mItems.get(position);
        holder.name.setText(item.getName());
        holder.email.setText(item.getEmail());
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so the right row is reported after changes.
                int adapterPosition = holder.getAdapterPosition();
                if (mOnRowDeleted != null && adapterPosition != RecyclerView.NO_POSITION) {
                    mOnRowDeleted.onRowDeleted(mItems.get(adapterPosition));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface IOnRowDeleted {
        void onRowDeleted(EmailListAdapter.UserEmailWrapper row);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView email;
        private final View delete;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.added_email_name);
            email = itemView.findViewById(R.id.added_email_address);
            delete = itemView.findViewById(R.id.added_email_delete);
        }
    }
}
