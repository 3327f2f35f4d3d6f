/*
 * Guice module that binds the two support service interfaces to their default implementations.
 */
package com.zalvono.support.service.guice;

import com.google.inject.AbstractModule;
import com.zalvono.support.service.DefaultSupportAuthorizationCodeService;
import com.zalvono.support.service.DefaultSupportService;
import com.zalvono.support.service.SupportAuthorizationCodeService;
import com.zalvono.support.service.SupportService;

public class SupportModule extends AbstractModule {
  protected void configure() {
    bind(SupportService.class).to(DefaultSupportService.class);
    // One eager singleton is needed because issued codes live only in this object's map, so a
    // separate instance could not exchange them.
    bind(SupportAuthorizationCodeService.class).to(DefaultSupportAuthorizationCodeService.class).asEagerSingleton();
  }
}
