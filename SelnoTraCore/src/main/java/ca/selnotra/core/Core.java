/*
 * Lets each core component report its current status and its accepted configuration parameters as
 * Node trees.
 */
package ca.selnotra.core;

import ca.selnotra.data.Node;

public interface Core
{ // #############################################################
  public Node coreStatus();
  public Node coreParams();
} // ########################################################
