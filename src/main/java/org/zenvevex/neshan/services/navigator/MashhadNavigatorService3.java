/*
 * Declares a navigator service that adds nothing and inherits all NavigatorService behaviour.
 */
package org.zenvevex.neshan.services.navigator;

import navigation.NavigatorService;

public class MashhadNavigatorService3 extends NavigatorService {
}
