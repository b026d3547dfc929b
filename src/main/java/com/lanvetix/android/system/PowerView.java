/*
 * Horizontal list that offers two power choices, power off then reboot, rendered by
 * PowerViewAdapter. Each choice is a GridDefinition with an id, a label and a button drawable, and
 * the list is filled once in the constructor, so ids 0 and 1 match positions 0 and 1.
 */
package com.lanvetix.android.system;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvetix.android.grid.GridDefinition;
import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;

import java.util.ArrayList;
import java.util.List;

public class PowerView extends RecyclerView
{
    List<GridDefinition> mList = new ArrayList<>();
    private PowerViewAdapter mAdapter;

    public PowerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutManager(new LinearLayoutManager(App.getContext(),LinearLayoutManager.HORIZONTAL,false));

        mList.add(new GridDefinition(0,R.string.power_off,R.drawable.power_off_button));
        mList.add(new GridDefinition(1,R.string.power_reboot,R.drawable.power_reboot_button));

        mAdapter = new PowerViewAdapter(context, mList);
        setAdapter(mAdapter);
    }

}
