// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.components;

/** The chart description; the app only switches it off, so it carries no text. */
public class Description extends ComponentBase {
}
