package de.meltetor.bblib.charts.current.bb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.meltetor.bblib.charts.BaseBarChartFragment;

import app.logging.FileLogger;

public class MixFragment extends BaseBarChartFragment
{
    @Override
    protected String getLogTag()
    {
        return "MixFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
    {
        FileLogger.debugFormat(getLogTag(),
                "onCreateView() - ");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // When Z() yields a view, it is returned as is and no new chart is built.
        view = Z();

        if (view != null) {
            FileLogger.debugFormat(getLogTag(),
                    "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(getLogTag(),
                "createView() - ");

        // MixBarChart reads the booster flag for this device while it builds its bars, labels and
        // colours.
        MixBarChart mixChart = new MixBarChart(w(), device);
        FileLogger.debugFormat(getLogTag(),
                "onCreateView() - finished");

        setChart(mixChart);

        return mixChart;
    }

    @Override
    public CharSequence getTitle()
    {
        return "Mix";
    }

}
