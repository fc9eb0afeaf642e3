/*
 * Abstract AndromoActivity base whose subclasses must handle AdapterView item clicks.
 */
package com.selvavel.baqarah;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
    implements AdapterView.OnItemClickListener
{
}
