/*
 * Groups four fixed integer resource ID constants as public static fields for other code.
 */
package app.attrs;

/**
 * Resource ID helper.
 */
public final class ResourceIdGroup {

    public static final int firstResId = 2131492919;
    public static final int secondResId = 2131492978;
    public static final int thirdResId = 2131492990;
    public static final int fourthResId = 2131492992;

}
