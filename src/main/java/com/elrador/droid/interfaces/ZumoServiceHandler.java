package com.elrador.droid.interfaces;

import com.elrador.droid.services.IZumoService;

/**
 * Anything that can hand out the bound service. The service is null while it is not connected.
 */
public interface ZumoServiceHandler {
    public IZumoService getZumoService();
}
