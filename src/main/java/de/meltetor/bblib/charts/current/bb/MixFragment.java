/*
 * Fragment that builds a MixBarChart for the fragment's device the first time its view is created
 * and registers it as the fragment's chart.
 */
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
    protected String getFragmentLogTag()
    {
        return "MixFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
    {
        FileLogger.debugFormat(getFragmentLogTag(),
                "onCreateView() - ");

        // When getView() yields a view, it is returned as is and no new chart is built.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // When getView() yields a view, it is returned as is and no new chart is built.
        view = getView();

        if (view != null) {
            FileLogger.debugFormat(getFragmentLogTag(),
                    "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(getFragmentLogTag(),
                "createView() - ");

        // The chart reads the device's model and booster flag to decide how many bars it shows.
        MixBarChart mixChart = new MixBarChart(getContext(), device);
        FileLogger.debugFormat(getFragmentLogTag(),
                "onCreateView() - finished");

        // Registered with the fragment before it is returned as the view.
        setChart(mixChart);

        return mixChart;
    }

    @Override
    public CharSequence getTitle()
    {
        return "Mix";
    }

}
