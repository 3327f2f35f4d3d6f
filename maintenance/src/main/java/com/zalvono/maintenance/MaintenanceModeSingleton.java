package com.zalvono.maintenance;

import com.google.inject.Singleton;

/**
 * The one lock that stage computations take, so that one runs at a time.
 */
@Singleton
public class MaintenanceModeSingleton {
}
