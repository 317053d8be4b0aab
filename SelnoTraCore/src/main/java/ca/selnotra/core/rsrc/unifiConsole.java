/*
 * Never enables: enable returns false, test returns 0, and parameters, status and reads are all
 * null. Only disable succeeds, returning true.
 */
package ca.selnotra.core.rsrc;

import ca.selnotra.core.Resource;
import ca.selnotra.data.Node;

/** Placeholder resource for a Unifi Session
 **/
public class unifiConsole extends Resource {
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
    public boolean disable() {
        return true;
    }

    @Override
    public int test() {
        return 0;
    }

    @Override
    public byte[] readBinary(String Rsr) {
        return null;
    }
}
