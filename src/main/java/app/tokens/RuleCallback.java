/*
 * Callback given a ServiceUtils and an element string, returning a boolean.
 */
package app.tokens;

import core.ServiceUtils;

public interface RuleCallback {

    boolean onRule(ServiceUtils utils, String element);

}
