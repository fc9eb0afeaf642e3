package com.selvavel.baqarah;

/**
 * Base for screens reached from the dashboard.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
