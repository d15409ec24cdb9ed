package org.zenvevex.neshan.services.navigator;

import shared.app.core.service.navigator.base.BaseNavigatorService;

public class MashhadNavigatorService3 extends BaseNavigatorService {
}
