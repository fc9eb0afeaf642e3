/*
 * Abstract DashboardActivity base whose subclasses must handle AdapterView item clicks.
 */
package com.selvavel.baqarah;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
    implements AdapterView.OnItemClickListener
{
}
