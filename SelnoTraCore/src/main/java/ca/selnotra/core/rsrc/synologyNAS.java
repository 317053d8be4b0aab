/*
 * Never enables: its overrides return null, false or 0, so it offers no parameters, no status and
 * no data, and its test and isAvailable report it as unavailable.
 */
package ca.selnotra.core.rsrc;

import ca.selnotra.core.Resource;
import ca.selnotra.data.Node;

/** Placeholder resource for a NAS Session
**/
public class synologyNAS extends Resource {
    @Override
    public byte[] readBinary(String Rsr) {
        return null;
    }

    @Override
    public Node coreParams() {
        return null;
    }

    @Override
    public Node coreStatus() {
        return null;
    }

    @Override
    public boolean enable(Node Setup) {
        return false;
    }

    @Override
    public int test() {
        return 0;
    }

    public boolean isAvailable() {
        return false;
    }
}
