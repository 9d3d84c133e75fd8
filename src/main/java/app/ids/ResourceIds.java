/*
 * Three fixed integer ids kept as compile-time constants, with consecutive values.
 */
package app.ids;

public final class ResourceIds {
    public static final int themeBorderColorFirstId = 2131166090;

    public static final int themeBorderColorSecondId = 2131166091;

    public static final int themeBorderColorThirdId = 2131166092;
}
