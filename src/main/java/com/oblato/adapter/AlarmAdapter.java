/*
 * Binds alarm rows for a list from two parallel lists. Each AlarmModel supplies the time, name,
 * repeat days and on/off state. The AlarmEntity at the same position supplies the row's list mode:
 * normal, edit or delete. getView reuses rows through a Component holder and formats the time in
 * 12- or 24-hour style according to the shared settings. It then shows the toggle, the arrow or
 * one of two delete buttons depending on the mode, and forwards every click with its row position
 * to the hosting AlarmActivity, so the context passed in must be that activity.
 */
package com.oblato.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.database.AlarmModel;
import com.oblato.entity.AlarmEntity;
import com.oblato.utils.Constant;
import com.oblato.silentcallclock.AlarmActivity;
import com.oblato.silentcallclock.LogicCenter;
import com.oblato.silentcallclock.NewAlarmActivity;
import com.oblato.silentcallclock.R;

import java.util.List;
import java.util.Locale;

public class AlarmAdapter extends BaseAdapter {

    private Context context;
    private List<AlarmModel> models;
    /**
     * Row modes, indexed in step with models.
     */
    private List<AlarmEntity> entities;
    private LayoutInflater layoutInflater;

    public AlarmAdapter(Context context, List<AlarmModel> models, List<AlarmEntity> entities) {
        this.context = context;
        this.models = models;
        this.entities = entities;

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The row count comes from models alone, so entities must hold an item for every one of
        // these positions or getView fails.
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Component component;
        // A new row is inflated only when the list offers no recycled view; the holder stores the
        // looked-up children in the view's tag so later binds skip findViewById.
        if (view == null) {
            component = new Component();
            view = layoutInflater.inflate(R.layout.item_alarm, null);
            component.time = (TextView)view.findViewById(R.id.alarm_time_text);
            component.desc = (TextView)view.findViewById(R.id.alarm_desc_text);
            component.actionBtn = (Button)view.findViewById(R.id.alarm_action_btn);
            component.leftDeleteBtn = (ImageButton)view.findViewById(R.id.alarm_left_delete_btn);
            component.rightDeleteBtn = (Button)view.findViewById(R.id.alarm_right_delete_btn);
            component.arrow = (ImageView)view.findViewById(R.id.alarm_arrow_imgv);
            view.setTag(component);
        } else {
            component = (Component)view.getTag();
        }

        AlarmModel alarm = models.get(position);
        AlarmEntity entity = entities.get(position);

        // trigger time is stored as minutes since midnight
        int showHour = alarm.getTriggerTime()/60;
        int showMinute = alarm.getTriggerTime()%60;
        Typeface tf = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Helvetica Neue UltraLight.ttf");
        component.time.setTypeface(tf);
        // For 12-hour display, 845 minutes gives hour 14 and minute 5; 14 is past 11, so it
        // becomes 2 with PM and shows as "2:05 PM". Midnight (hour 0) becomes 12 AM, and noon (12,
        // reduced to 0) becomes 12 PM.
        if (LogicCenter.getInstance().getSettings().isTimeFormat12()) {
            String suffixStr = "AM";
            if (showHour > 11) {
                showHour -= 12;
                suffixStr = "PM";
            }
            if (showHour == 0) {
                showHour = 12;
            }

            String timeStr = String.format(Locale.ENGLISH, "%d:%02d %s", showHour, showMinute, suffixStr);
            component.time.setText(timeStr);
            component.time.setTextColor(Color.argb(0, 0, 0, 0));
            SpannableStringBuilder timeStyled = new SpannableStringBuilder(component.time.getText().toString());
            AbsoluteSizeSpan headerSizeSpan = new AbsoluteSizeSpan(36, true);
            AbsoluteSizeSpan suffixSizeSpan = new AbsoluteSizeSpan(14, true);
            // The suffix is two letters, so the last two characters get 14dp and everything before
            // them, including the space, gets 36dp; both sizes are in dip because the second
            // argument is true.
            timeStyled.setSpan(headerSizeSpan, 0, timeStr.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            timeStyled.setSpan(suffixSizeSpan, timeStr.length()-2, timeStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            component.time.setText(timeStyled);
        } else {
            // The 24-hour format pads the hour, so 845 minutes shows as "14:05" and 65 as "01:05".
            String timeStr = String.format(Locale.ENGLISH, "%02d:%02d", showHour, showMinute);
            component.time.setText(timeStr);
        }

        // The name comes first in the description, so bolding from index 0 to its length marks
        // only the name, not the repeat-day text formatted by NewAlarmActivity.
        String descStr = String.format("%s, %s", alarm.getName(), NewAlarmActivity.getFormatedRepeatDays(alarm.getRepeat()));
        SpannableStringBuilder descStyled = new SpannableStringBuilder(descStr);
        StyleSpan fontStyle = new StyleSpan(Typeface.BOLD);
        descStyled.setSpan(fontStyle, 0, alarm.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        component.desc.setText(descStyled);

        component.time.setTextColor(Color.parseColor("#000000"));
        component.desc.setTextColor(Color.parseColor("#000000"));

        // In normal mode only the toggle button shows, and both its icon and the row background
        // show whether the alarm is closed.
        if (entity.state == Constant.ALARM_LIST_STATE_NORMAL) {
            component.actionBtn.setVisibility(View.VISIBLE);
            component.arrow.setVisibility(View.GONE);
            component.leftDeleteBtn.setVisibility(View.GONE);
            component.rightDeleteBtn.setVisibility(View.GONE);

            if (alarm.getState() != Constant.AlarmStateClose) {
                view.setBackgroundResource(R.color.colorWhite);
                component.actionBtn.setBackgroundResource(R.drawable.icon_selected);
            } else {
                // Resource id 0 clears the background, so a closed alarm row is not drawn white.
                view.setBackgroundResource(0);
                component.actionBtn.setBackgroundResource(R.drawable.icon_unselect);
            }
        } else if (entity.state == Constant.ALARM_LIST_STATE_EDIT) {
            component.actionBtn.setVisibility(View.INVISIBLE);
            component.arrow.setVisibility(View.VISIBLE);
            component.leftDeleteBtn.setVisibility(View.VISIBLE);
            component.rightDeleteBtn.setVisibility(View.GONE);
        } else {
            // Any mode other than normal or edit shows only the right-side delete button.
            component.actionBtn.setVisibility(View.INVISIBLE);
            component.arrow.setVisibility(View.GONE);
            component.leftDeleteBtn.setVisibility(View.GONE);
            component.rightDeleteBtn.setVisibility(View.VISIBLE);
        }

        // Listeners are attached again on each bind, because a recycled row would otherwise keep
        // the position captured for the row it showed earlier.
        component.actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlarmActivity)context).alarmToggleEnable(position);
            }
        });

        component.leftDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlarmActivity)context).alarmTurnDelete(position);
            }
        });

        component.rightDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlarmActivity)context).clockDelete(position);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read again at click time instead of using the entity seen at bind
                // time, so a mode change made after binding takes effect; a row tap in normal mode
                // does nothing.
                AlarmEntity entity = entities.get(position);

                if (entity.state == Constant.ALARM_LIST_STATE_EDIT) {
                    ((AlarmActivity)context).alarmSelect(position);
                } else if (entity.state == Constant.ALARM_LIST_STATE_DELETE) {
                    ((AlarmActivity)context).alarmTurnEdit(position);
                }
            }
        });

        // Returning true consumes long presses, so they have no further effect on the row.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        return view;
    }

    /**
     * Holder kept in each row's tag; its fields are filled once at inflation and reused on every
     * later bind.
     */
    public final class Component {
        public TextView time;
        public TextView desc;
        public ImageView arrow;
        public Button actionBtn;
        public ImageButton leftDeleteBtn;
        public Button rightDeleteBtn;
    }
}
