/*
 * Contract for a layer that can be reset and exposes a ServiceUtils result.
 */
package map.layers;

import service.ServiceUtils;

public interface Layer2 {

    void reset();

    ServiceUtils getResult();
}
