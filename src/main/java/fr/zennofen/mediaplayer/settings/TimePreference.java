package fr.zennofen.mediaplayer.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time of the daily automatic update. It stores a long, a timestamp in epoch milliseconds of
 * which UpdaterService.schedule only uses the hour and minute. 0 means not chosen yet.
 */
public class TimePreference extends DialogPreference {

    private TimePicker timePicker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText("Valider");
        setNegativeButtonText("Annuler");
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(true);
        return timePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Calendar calendar = Calendar.getInstance();
        long time = getPersistedLong(0);
        if (time != 0) {
            calendar.setTimeInMillis(time);
        }
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long time = calendar.getTimeInMillis();
            if (callChangeListener(time)) {
                persistLong(time);
                notifyChanged();
            }
        }
    }

    /**
     * The chosen time as hours and minutes, read from the stored value on each call.
     */
    @Override
    public CharSequence getSummary() {
        long time = getPersistedLong(0);
        if (time == 0) {
            return super.getSummary();
        }
        return DateFormat.getTimeFormat(getContext()).format(time);
    }
}
