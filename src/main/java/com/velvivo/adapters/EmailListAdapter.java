/*
 * RecyclerView adapter that lists users by name and email, each with a checkbox, and keeps the
 * selection in UserEmailWrapper objects. updateData rebuilds the list and pre-checks users whose
 * id appears in the given set of id strings. A click on a checkbox writes the new state back to
 * its wrapper, and getSelected collects the checked wrappers in list order.
 */
package com.velvivo.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.db.model.user.detail.UsersTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class EmailListAdapter extends RecyclerView.Adapter<EmailListAdapter.ViewHolder> {

    /**
     * Rows shown by the adapter; updateData clears and rebuilds the list each time.
     */
    List<UserEmailWrapper> mListItemsAdapterWrapper = new ArrayList<>();
    /**
     * Set to the size of the incoming selection when that selection is non-empty, then moved up or
     * down by one on each checkbox click.
     */
    int mSelectedCounter;

    public EmailListAdapter() {
    }

    public void updateData(final List<UsersTable> users, Set<String> selectedMails) {

        mListItemsAdapterWrapper.clear();
        if (selectedMails != null && !selectedMails.isEmpty()) {
            mSelectedCounter = selectedMails.size();
            for (UsersTable usersTable : users) {
                // selectedMails holds user ids as strings, so the user with id 42 is pre-checked
                // when the set contains "42".
                mListItemsAdapterWrapper.add(new UserEmailWrapper(usersTable.getId(), usersTable.getName(), usersTable.getEmail(), selectedMails.contains(String.valueOf(usersTable.getId()))));
            }
            notifyDataSetChanged();
        } else {
            for (UsersTable usersTable : users) {
                mListItemsAdapterWrapper.add(new UserEmailWrapper(usersTable.getId(), usersTable.getName(), usersTable.getEmail()));
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_email_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bindData(mListItemsAdapterWrapper.get(position));

        // Any change listener is removed, and the selection is updated from clicks instead.
        // Because of this, the setChecked call in bindData never writes back to a wrapper.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isOptionSelected = holder.checkbox.isChecked();
                // The position is read when the click happens rather than captured at bind time,
                // because the holder may be showing a different position by then. isChecked
                // already reflects the toggled state.
                mListItemsAdapterWrapper.get(holder.getAdapterPosition()).setSelected(isOptionSelected);
                if (isOptionSelected) {
                    mSelectedCounter += 1;
                } else {
                    mSelectedCounter -= 1;
                }
            }
        });
    }

    /**
     * Returns a new list that holds the same wrapper objects for every checked row.
     */
    public List<UserEmailWrapper> getSelected() {
        List<UserEmailWrapper> selectedItems = new ArrayList<>();
        for (UserEmailWrapper userEmailWrapper : mListItemsAdapterWrapper) {
            if (userEmailWrapper.isOptionSelected()) {
                selectedItems.add(userEmailWrapper);
            }
        }
        return selectedItems;
    }

    @Override
    public int getItemCount() {
        return mListItemsAdapterWrapper.size();
    }

    /**
     * One user row: its id, name and email, plus whether its checkbox is checked.
     */
    public static class UserEmailWrapper {
        private final long mEmailId;
        private final String mName;
        private final String mEmailAddress;
        private boolean mIsOptionSelected;

        public UserEmailWrapper(long mEmailId, String mName, String mEmailAddress) {
            this.mEmailId = mEmailId;
            this.mName = mName;
            this.mEmailAddress = mEmailAddress;
        }

        public UserEmailWrapper(long mEmailId, String mName, String mEmailAddress, boolean isOptionSelected) {
            this.mEmailId = mEmailId;
            this.mName = mName;
            this.mEmailAddress = mEmailAddress;
            this.mIsOptionSelected = isOptionSelected;
        }

        public long getId() {
            return mEmailId;
        }

        public String getName() {
            return mName;
        }

        public String getEmail() {
            return mEmailAddress;

        }

        public boolean isOptionSelected() {
            return mIsOptionSelected;
        }

        public void setSelected(boolean selected) {
            mIsOptionSelected = selected;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UserEmailWrapper)) {
                return false;
            }
            if (o == this) {
                return true;
            }

            final UserEmailWrapper reference = (UserEmailWrapper) o;
            return (reference.getId() == this.getId() &&
                    reference.getEmail().equals(this.getEmail()) &&
                    reference.getName().equals(this.getName()));

        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares. On KitKat and later it uses
            // Arrays.hashCode; otherwise it folds the truncated id, name and email with a
            // multiplier of 31, starting from 17.
            int result = 17;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                result = Arrays.hashCode(new Object[]{mEmailId, mName, mEmailAddress});
            } else {
                result = 31 * result + (int) mEmailId;
                result = 31 * result + mName.hashCode();
                result = 31 * result + mEmailAddress.hashCode();
            }
            return result;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView email;

        CheckBox checkbox;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            email = itemView.findViewById(R.id.email);
            checkbox = itemView.findViewById(R.id.checkbox);

        }

        /**
         * Fills the name, email and checkbox from the wrapper. bindData runs before
         * onBindViewHolder detaches the listener.
         */
        void bindData(UserEmailWrapper userEmailWrapper) {
            email.setText(userEmailWrapper.getEmail());
            name.setText(userEmailWrapper.getName());
            setCheckBox(userEmailWrapper.isOptionSelected());
        }

        void setCheckBox(boolean isSelected) {
            checkbox.setChecked(isSelected);
        }
    }
}
