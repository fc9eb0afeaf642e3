/*
 * Stand-in for the leak watcher library the application keeps a reference to (not the real one):
 * one shared instance that watches nothing.
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
