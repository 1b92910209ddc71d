/*
 * Sets the recycler_activity layout, finds its recyclerView and gives it a
 * ColumnGridLayoutManager, so a subclass only has to set an adapter after calling super.onCreate.
 */
package com.DorvoNex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that show tiles in a grid whose number of columns follows the screen.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /**
     * Set in onCreate and null before it.
     */
    protected DetachingRecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    }

    /** Class names, relative to the package, of the activities of the dashboard. */
    protected String[] getActivityNames() {
        return getResources().getStringArray(R.array.dashboard_activities);
    }
}
