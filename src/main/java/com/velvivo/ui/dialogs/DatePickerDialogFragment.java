package com.velvivo.ui.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A dialog fragment that shows a {@link android.widget.DatePicker}
 */
public class DatePickerDialogFragment
        extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Receives the picked date together with the dialog id, so one activity can serve several
     * pickers.
     */
    public interface OnDateListener {
        void onDateSet(int dialogId, Date date);
    }

    /**
     * Number of days added to the day initially shown in the picker
     */
    private static final String ARG_DAY_SHIFT = "DAY_SHIFT";
    /**
     * Argument key for the minimum date
     */
    private static final String ARG_MIN_DATE = "ARG_MIN_DATE";
    /**
     * Argument key for the maximum date
     */
    private static final String ARG_MAX_DATE = "ARG_MAX_DATE";
    /**
     * Argument key for the selected date
     */
    private static final String ARG_SELECTED_DATE = "ARG_SELECTED_DATE";

    /**
     * Indicates the unique identifier of the dialog
     */
    private static final String ARG_DIALOG_ID = "DIALOG_ID";


    private Date mSelectedDate;
    private Date mMinDate;
    private Date mMaxDate;

    private Date selectedDate;
    private OnDateListener mOnDateListener;
    private int mDayShift;
    private int mDialogId;

    /**
     * Create a new instance of this fragment
     *
     * @param dialogId     The identifier passed back to the listener
     * @param dayShift     The number of days added to the initially shown day
     * @param selectedDate The current date selected which will be the date that is display when opening this dialog
     * @param minDate      The minimum date allowed or null if no minimum date existed.
     * @param maxDate      The maximum date allowed or null if no maximum date existed.
     *
     * @return A new instance of fragment DatePickerDialogFragment.
     */
    public static DatePickerDialogFragment newInstance(int dialogId, int dayShift, Date selectedDate, Date minDate, Date maxDate) {
        // Everything goes through the arguments bundle so the values survive when the framework
        // recreates the fragment; null dates are left out rather than stored.
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DAY_SHIFT, dayShift);
        args.putInt(ARG_DIALOG_ID, dialogId);

        if (minDate != null) {
            args.putSerializable(ARG_MIN_DATE, minDate);
        }

        if (maxDate != null) {
            args.putSerializable(ARG_MAX_DATE, maxDate);
        }

        if (selectedDate != null) {
            args.putSerializable(ARG_SELECTED_DATE, selectedDate);
        }


        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create a new instance of this fragment
     *
     * @param dialogId     The identifier passed back to the listener
     * @param dayShift     The number of days added to the initially shown day
     * @param selectedDate The current date selected which will be the date that is display when opening this dialog
     * @param minDate      The minimum date allowed or null if no minimum date existed.
     *
     * @return A new instance of fragment DatePickerDialogFragment.
     */
    public static DatePickerDialogFragment newInstance(int dialogId, int dayShift, Date selectedDate, Date minDate) {
        return newInstance(dialogId, dayShift, selectedDate, minDate, null);
    }

    public static DatePickerDialogFragment newInstance(int dialogId, int dayShift, Date selectedDate) {
        return newInstance(dialogId, dayShift, selectedDate, null, null);
    }

    public static DatePickerDialogFragment newInstance(int dialogId, int dayShift) {
        return newInstance(dialogId, dayShift, null, null, null);
    }


    /**
     * The host must be an Activity that implements OnDateListener; any other context fails fast
     * with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            try {
                mOnDateListener = (OnDateListener) context;
            } catch (ClassCastException e) {
                throw (ClassCastException) new ClassCastException(context.toString()
                        + " must implement OnDateListener").initCause(e);
            }

        } else {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so a click arriving after detach is silently dropped by setDate.
        mOnDateListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys fall back to 0 for the shift and id and null for the dates.
        if (getArguments() != null) {
            mDayShift = getArguments().getInt(ARG_DAY_SHIFT);
            mDialogId = getArguments().getInt(ARG_DIALOG_ID);
            mSelectedDate = (Date) getArguments().getSerializable(ARG_SELECTED_DATE);
            mMinDate = (Date) getArguments().getSerializable(ARG_MIN_DATE);
            mMaxDate = (Date) getArguments().getSerializable(ARG_MAX_DATE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // With no selected date the picker opens on today.
        Calendar c = Calendar.getInstance();

        if (mSelectedDate != null) {
            c.setTime(mSelectedDate);
        }

        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        // The shift is added to the day of month only, so the picker's initial day can run past
        // the month's end.
        final int day = c.get(Calendar.DAY_OF_MONTH) + mDayShift;

        // Seeds selectedDate so pressing Ok without touching the picker still returns the initial
        // day.
        setSelectedDate(year, month, day);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), null, year, month, day);

        // Keeps selectedDate in step with every change; the Ok handler on API 21+ also rereads the
        // picker, whose state can be restored without this callback.
        datePickerDialog.getDatePicker().init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                setSelectedDate(year, monthOfYear, dayOfMonth);
            }
        });

        // Shows the spinner-style picker without the calendar view.
        datePickerDialog.getDatePicker().setCalendarViewShown(false);

        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "Ok", this);
        datePickerDialog.setCanceledOnTouchOutside(true);

        // Set Minimum Date if it's avaialble
        if (mMinDate != null) {
            datePickerDialog.getDatePicker().setMinDate(mMinDate.getTime());
        }

        // Set Maximum Date if it's available
        if (mMaxDate != null) {
            datePickerDialog.getDatePicker().setMaxDate(mMaxDate.getTime());
        }

        return datePickerDialog;
    }

    /**
     * Builds midnight UTC of the given day, independent of the device time zone. Calendar is
     * lenient here, so an overflowing day rolls into the next month: January with day 33 becomes 2
     * February 00:00:00.000 UTC.
     */
    private void setSelectedDate(int year, int monthOfYear, int dayOfMonth){
        Calendar c = Calendar.getInstance();
        // The zone must be set before the fields so they are read as UTC.
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);

        selectedDate = c.getTime();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Safe to cast because this listener is only registered on the DatePickerDialog built
        // above.
        DatePickerDialog dpd = (DatePickerDialog) dialog;
        Date date;
        // Before API 21 the date is read from the picker's calendar view rather than the tracked
        // field.
        if (Build.VERSION.SDK_INT < 21) {
            date = new Date(dpd.getDatePicker().getCalendarView().getDate());

            // Reset the picked date to midnight UTC
            if (mSelectedDate != null && mSelectedDate.getMinutes() == 0 && mSelectedDate.getSeconds() == 0) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
                c.clear(Calendar.MILLISECOND);
                c.clear(Calendar.SECOND);
                c.clear(Calendar.MINUTE);
                c.set(Calendar.HOUR_OF_DAY, 0);
                date = c.getTime();


            }
        } else {
            // Already midnight UTC, set by setSelectedDate.
            DatePicker picker = dpd.getDatePicker();
            setSelectedDate(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            date = selectedDate;
        }
        setDate(date);
    }

    /**
     * Pass the picked date to the listener
     *
     * @param date   The date picked
     */
    private void setDate(Date date) {

        if (mOnDateListener != null) {
            mOnDateListener.onDateSet(mDialogId, date);
        }

    }

}
