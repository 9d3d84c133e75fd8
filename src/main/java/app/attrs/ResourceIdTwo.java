package app.attrs;

/**
 * Resource ID helper.
 */
public final class ResourceIdTwo {

    /**
     * Fixed resource ID, valid only while the resource table assigns this value.
     */
    public static final int resId = 2131230875;

}
