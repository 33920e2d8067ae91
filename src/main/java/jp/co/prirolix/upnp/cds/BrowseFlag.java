/*
 * Names the two Browse modes, and toString gives each one the exact text of the Browse action's
 * BrowseFlag argument.
 */
package jp.co.prirolix.upnp.cds;

/**
 * BrowseMetadata または、 BrowseDirectChildren を扱う。Browse アクションの引数である。
 */
public enum BrowseFlag {
    BROWSE_DIRECT_CHILDREN, BROWSE_METADATA;

    @Override
    public String toString() {
        String result = null;
        switch (this) {
        case BROWSE_DIRECT_CHILDREN:
            result = "BrowseDirectChildren";
            break;
        case BROWSE_METADATA:
            result = "BrowseMetadata";
            break;
        // Reached by neither constant; a constant added without its own case makes toString return
        // null.
        default:
            break;
        }
        return result;
    }
}
