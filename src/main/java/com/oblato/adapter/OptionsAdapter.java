/*
 * Shows a list of selectable option names, where each row has a label and a button that is visible
 * only for selected entries. Rows are reused through a Component holder kept in the view tag. A
 * tap on the row and a tap on its button both call entitySelect on the hosting OptionsActivity
 * with the row position, so the context must be that activity. Selection state lives in the
 * SelectEntity list and is redrawn on the next bind.
 */
package com.oblato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblato.entity.SelectEntity;
import com.oblato.silentcallclock.OptionsActivity;
import com.oblato.silentcallclock.R;

import java.util.List;

public class OptionsAdapter extends BaseAdapter {

    private Context context;
    private List<SelectEntity> selectEntities;
    private LayoutInflater layoutInflater;

    public OptionsAdapter(Context context, List<SelectEntity> selectEntities) {
        this.context = context;
        this.selectEntities = selectEntities;

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return selectEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return selectEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Component component;
        if (view == null) {
            component = new Component();
            view = layoutInflater.inflate(R.layout.item_select, null);
            component.entity = (TextView)view.findViewById(R.id.entity_name_text);
            component.select = (ImageButton)view.findViewById(R.id.entity_select_btn);
            view.setTag(component);
        } else {
            component = (Component)view.getTag();
        }

        SelectEntity entity = selectEntities.get(position);

        component.entity.setText(entity.getEntity());
        // INVISIBLE rather than GONE keeps the button's space, so labels stay aligned whether or
        // not their row is selected.
        component.select.setVisibility(entity.isSelected()?View.VISIBLE:View.INVISIBLE);

        // Set again on every bind, so a recycled row reports its current position and not the one
        // it was first created for.
        component.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OptionsActivity)context).entitySelect(position);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OptionsActivity)context).entitySelect(position);
            }
        });

        // Returning true consumes long presses, so they have no further effect.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        return view;
    }

    public final class Component {
        public TextView entity;
        public ImageButton select;
    }
}
