/*
 * Subclass of NavigatorService that adds no members, so it behaves exactly as its parent.
 */
package org.zenvevex.neshan.services.navigator;

import navigation.NavigatorService;

public class MashhadNavigatorService extends NavigatorService {
}
